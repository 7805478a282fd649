/*
 * Supplies input streams over one ParcelFileDescriptor. Before every stream after the first, the
 * shared descriptor is rewound to the start, and each stream then skips to the requested offset.
 * Each stream reads straight from the descriptor and, at end of input, asks the descriptor for an
 * error reported by the other side, so a failed transfer surfaces as an IOException rather than a
 * short read. All streams share one file position, so only the latest one should be read. close
 * releases the descriptor.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.storage.SeekCompat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ParcelFileStream extends InputStreamSource {
    private ParcelFileDescriptor pfd;
    private boolean rewound;

    public ParcelFileStream(ParcelFileDescriptor pfd) {
        this.pfd = pfd;
        // The first stream starts from the descriptor's current position without a rewind; rewound
        // is cleared once that stream has been made.
        rewound = true;
    }

    @Override
    public InputStream createInputStream(long offset) throws FileSystemException {
        try {
            if (this.rewound) {
                this.rewound = false;
            } else {
                // On API 19 and up, any error the other side reported is raised before the
                // descriptor is reused.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (pfd.canDetectErrors()) {
                        pfd.checkError();
                    }
                }

                // The rewind goes to offset 0 through Os.lseek when the setting allows it,
                // otherwise through the compat helper.
                if (AppSettings.isLseekSupported()) {
                    Os.lseek(pfd.getFileDescriptor(), 0, OsConstants.SEEK_SET);
                } else {
                    SeekCompat.seekTo(pfd, 0);
                }
            }

            ErrorCheckingInputStream is = new ErrorCheckingInputStream(pfd);
            // The offset is applied by skipping from the start; for example, 4096 skips the first
            // 4096 bytes.
            if (offset > 0) {
                is.skip(offset);
            }
            return is;
        } catch (IOException e) {
            e.printStackTrace();
            // Checked and unchecked failures alike are wrapped as FileSystemException.
            throw new FileSystemException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new FileSystemException(e);
        }
    }

    @Override
    public void close() {
        // Errors while closing are ignored.
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public boolean isSeekable() {
        // Reported as seekable because createInputStream can rewind and skip to any offset.
        return true;
    }

    private static class ErrorCheckingInputStream extends FileInputStream {
        private final ParcelFileDescriptor pfd;

        ErrorCheckingInputStream(ParcelFileDescriptor pfd) {
            super(pfd.getFileDescriptor());
            this.pfd = pfd;
        }

        @Override
        public int read() throws IOException {
            int ret = super.read();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // A -1 alone cannot tell end of data from a transfer the other side ended with an
                // error; checkError throws in the latter case.
                if (ret == -1 && pfd.canDetectErrors()) {
                    pfd.checkError();
                }
            }
            return ret;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int ret = super.read(b);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (ret == -1 && pfd.canDetectErrors()) {
                    pfd.checkError();
                }
            }
            return ret;
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            int ret = super.read(buffer, byteOffset, byteCount);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (ret == -1 && pfd.canDetectErrors()) {
                    pfd.checkError();
                }
            }
            return ret;
        }
    }
}
