/*
 * Feeds a media decoder from a FileItem read through the helper's getInputStream. One buffered
 * stream is kept along with the file offset it has reached. A read just ahead of that offset is
 * served by skipping, and a read behind it by resetting to the buffer's mark; any other read
 * reopens the stream at the wanted offset. A read after the CancelCheck reports cancellation
 * closes the stream and fails.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.media.MediaDataSource;

import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class RemoteMediaDataSource extends MediaDataSource {

	private static Logger logger = Logger.getLogger("FileManager.RemoteMediaDataSource");

	/**
	 * Exposes BufferedInputStream's protected markpos and pos. markIfUnmarked marks the start of
	 * the current buffer and returns the read position within it, or -1 if a mark already exists.
	 */
	static class MarkableInputStream extends BufferedInputStream {

		public MarkableInputStream(InputStream in, int capacity) {
			super(in, capacity);
		}

		boolean isMarked() {
			return markpos >= 0;
		}

		int markIfUnmarked() {
			if (markpos < 0) {
				markpos = 0;
				return pos;
			}
			return -1;
		}
	}

	private CancelCheck cancelCheck;

	private long position;

	private long markOffset;

	private MarkableInputStream input;

	private FileItem item;

	private FileHelperBase helper;

	private int openCount = 0;
	
	public RemoteMediaDataSource(FileHelperBase helper, FileItem item,
			CancelCheck cancelCheck) {
		super();
		this.helper = helper;
		this.item = item;
		this.cancelCheck = cancelCheck;
	}

	/**
	 * Buffer and mark limit are both 147456 bytes (9 * 1024 * 16), so reset can return to offset
	 * until that many bytes have been read past the mark.
	 */
	private void reopenAt(long offset) throws IOException, FileSystemException {
		if (input != null) {
			input.close();
			input = null;
		}
		openCount++;
		input = new MarkableInputStream(helper.getInputStream(item,
				offset), 9 * 1024 * 16);
		input.mark(9 * 1024 * 16);
		position = offset;
		markOffset = offset;
	}

	/**
	 * BufferedInputStream drops its mark once reading passes the limit. Re-marking at the buffer
	 * start keeps markOffset as the file offset of that start: with position 200000 and pos 52544,
	 * markOffset becomes 147456.
	 */
	private void syncMark() {
		if (input == null)
			return;
		if (input.isMarked())
			return;

		int mp = input.markIfUnmarked();
		if (mp < 0) {
			return;
		}

		markOffset = position - mp;
	}

	/**
	 * skip may move less than asked, so it is repeated. More than 10 zero-length skips in a row
	 * throw, and position advances only by what was actually skipped.
	 */
	private long skipForward(long n) throws IOException {
		if (input == null)
			return 0;
		long answer = 0;
		int zerocount = 0;
		while (true) {
			long m = input.skip(n - answer);
			if (m < 0) {
				break;
			}
			if (m == 0) {
				zerocount++;
				if (zerocount > 10) {
					throw new IOException("Too many skip zero");
				}
			} else {
				zerocount = 0;
			}
			answer += m;
			if (answer >= n) {
				break;
			}
		}

		position += answer;
		return answer;
	}

	@Override
	public void close() throws IOException {
		if (input != null) {
			try {
				input.close();				
			} catch (Exception e) {
				// failures on close are ignored
			}
			input = null;
		}
	}

	@Override
	public long getSize() throws IOException {
		return item.getSize();
	}

	@Override
	public int readAt(long offset, byte[] buffer, int start, int size) throws IOException {
		
		if (cancelCheck != null) {
			if (cancelCheck.isCancelled()) {
				// if we had input, wreck it.
				if (input != null) {
					input.close();
					input = null;
				}
				throw new IOException("cancelled");
			}
		}

		try {
			final MarkableInputStream current = input;
			// Forward seeks shorter than the buffer size are cheaper to skip than to reopen; a
			// short skip means end of stream, so the stream is reopened instead.
			if (current != null && offset > position
					&& offset - position < 9 * 1024 * 16) {
				long skipCount = offset - position;
				if (skipForward(skipCount) == skipCount) {
					syncMark();
				} else {
					reopenAt(offset);
				}
			} else if (current != null && offset < position
					&& offset >= markOffset && current.isMarked()) {
				// rewind to the mark and skip forward from there
				input.reset();
				// For example, with markOffset 100000, position 120000 and offset 110000, reset
				// goes back to 100000 and 10000 bytes are skipped.
				position = markOffset;
				skipForward(offset - position);
			} else if (position != offset || input == null) {
				reopenAt(offset);
			}
			int totalRead = 0;
			int bytesRead;
			// Keeps reading until size bytes are in or end of stream, because a single read may
			// return fewer.
			do {
				bytesRead = input.read(buffer, start + totalRead, size - totalRead);
				if (bytesRead < 0)
					break;
				totalRead += bytesRead;
				if (totalRead >= size)
					break;
			} while (true);

			if (totalRead > 0) {
				position += totalRead;
				syncMark();
				return totalRead;
			} else {
				// Reached with nothing read, so this returns -1 at end of stream, or 0 when size
				// was 0.
				return bytesRead;
			}

		} catch (FileSystemException e) {
			throw new IOException(e);
		}
	}

}
