package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying with cancellation and progress, and small stream helpers.
 */
public class StreamUtils {
	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Copies until the end of in; size is only reported to progress (-1 when unknown). A
	 * cancellation throws UnknownFailureException. Neither stream is closed.
	 */
	public static long copyStream(InputStream in, OutputStream out, long size,
			CancelCheck cancelCheck, OverwritePolicy progress) throws IOException,
			UnknownFailureException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long done = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			if (cancelCheck != null && cancelCheck.isCancelled()) {
				throw new UnknownFailureException();
			}
			out.write(buffer, 0, read);
			done += read;
			if (progress != null) {
				progress.onProgress(done, size);
			}
		}
		out.flush();
		return done;
	}

	/**
	 * Writes in to file and closes in; a failed or cancelled copy deletes the partial file.
	 */
	public static void copyToFile(InputStream in, File file, long size, CancelCheck cancelCheck,
			OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
		OutputStream out = null;
		boolean done = false;
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			out = new FileOutputStream(file);
			copyStream(in, out, size, cancelCheck, progress);
			done = true;
		} catch (IOException e) {
			throw new FileSystemException(e);
		} finally {
			closeQuietly(out);
			closeQuietly(in);
			if (!done) {
				file.delete();
			}
		}
	}

	/** Reads at most limit bytes. */
	public static byte[] readBytes(InputStream in, int limit) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(Math.max(limit, 0), BUFFER_SIZE));
		byte[] buffer = new byte[Math.min(Math.max(limit, 1), BUFFER_SIZE)];
		int total = 0;
		while (total < limit) {
			int read = in.read(buffer, 0, Math.min(buffer.length, limit - total));
			if (read == -1) {
				break;
			}
			out.write(buffer, 0, read);
			total += read;
		}
		return out.toByteArray();
	}

	public static InputStream emptyStream() {
		return new ByteArrayInputStream(new byte[0]);
	}

	/** A source that serves the bytes from any offset. */
	public static InputStreamSource fromBytes(final byte[] data) {
		return new InputStreamSource() {
			@Override
			public InputStream createInputStream(long offset) {
				int start = (int) Math.min(Math.max(offset, 0), data.length);
				return new ByteArrayInputStream(data, start, data.length - start);
			}

			@Override
			public boolean isSeekable() {
				return true;
			}
		};
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// ignore
		} catch (RuntimeException e) {
			// ignore
		}
	}
}
