/*
 * Reads display metadata for a CachedFileEntry: image pixel size, media duration and video frame
 * size. Each method first tries a ParcelFileDescriptor from the entry when isOpenable() is true.
 * It falls back to the entry's path only for LocalFileInfo. Otherwise it calls AssertHelper.fail()
 * and returns a placeholder. A FileSystemException from openDescriptor() is swallowed, so it only
 * leads to that fallback. Before returning or rethrowing, each method releases the retriever it
 * created and closes any descriptor it opened, and ignores errors from those cleanup calls.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;

import java.io.IOException;

public class MediaInfoUtils {
    /**
     * Returns "W x H" in pixels, or "" when no size can be read. The image is never fully decoded.
     */
    public static String getImageResolution(CachedFileEntry fileInfo) {
        ParcelFileDescriptor pfd = null;
        try {
            if (fileInfo.isOpenable()) {
                try {
                    // On failure pfd stays null, so a LocalFileInfo is decoded by path instead.
                    pfd = fileInfo.openDescriptor();
                } catch (FileSystemException e3) {
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With this flag BitmapFactory only fills outWidth and outHeight and allocates no
            // pixel memory, so the return value of the decode calls is not needed.
            options.inJustDecodeBounds = true;
            if (pfd != null) {
                BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
            } else if (fileInfo instanceof LocalFileInfo) {
                BitmapFactory.decodeFile(fileInfo.getPath(), options);
            } else {
                AssertHelper.fail();
                return "";
            }
            // A failed bounds decode leaves negative sizes here, which gives "". For example,
            // outWidth 1920 and outHeight 1080 give "1920 x 1080".
            if (options.outWidth >= 0 && options.outHeight >= 0) {
                String order = options.outWidth + " x " + options.outHeight;
                return order;
            }
            return "";
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e5) {
                }
            }
        }

    }

    /**
     * Returns "--:--" without a usable source or when keys HAS_AUDIO and HAS_VIDEO are both null. Returns "" on a runtime
     * failure.
     */
    public static String getMediaDuration(CachedFileEntry fileInfo) {
        MediaMetadataRetriever retriever = null;
        ParcelFileDescriptor pfd = null;
        try {
            // Created before the source is chosen, so every exit path below must release it.
            retriever = new MediaMetadataRetriever();
            if (fileInfo.isOpenable()) {
                try {
                    pfd = fileInfo.openDescriptor();
                } catch (FileSystemException e2) {
                }
            }
            // Each return below repeats the release-then-close sequence, because the method has no
            // finally block.
            if (pfd != null) {
                retriever.setDataSource(pfd.getFileDescriptor());
            } else if (fileInfo instanceof LocalFileInfo) {
                retriever.setDataSource(fileInfo.getPath());
            } else {
                AssertHelper.fail();
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                    }
                }
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e3) {
                    }
                }
                return "--:--";
            }
            // Both flags are checked before the duration is read, so files the retriever cannot
            // identify as audio or video never reach the parse step below.
            if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == null && retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null) {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception e4) {
                    }
                }
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e5) {
                    }
                }
                return "--:--";
            }
            // The duration key holds milliseconds as text. If it is missing, parseLong throws
            // NumberFormatException, which the RuntimeException handler turns into "".
            long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            String parsed = DisplayUtils.formatDuration(duration);
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e6) {
                }
            }
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e7) {
                }
            }
            return parsed;
        } catch (RuntimeException e8) {
            e8.printStackTrace();
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e9) {
                }
            }
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e10) {
                }
            }
            return "";
        } catch (Throwable th) {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e11) {
                }

            }
            if (pfd != null) {
                try {
                    pfd.close();
                    throw th;
                } catch (IOException e12) {
                    throw th;
                }
            }
            throw th;
        }

    }

    /**
     * Returns "W x H" from keys VIDEO_WIDTH and VIDEO_HEIGHT, or "" on any failure.
     */
    public static String getVideoResolution(CachedFileEntry fileInfo) {
        ParcelFileDescriptor pfd = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            if (fileInfo.isOpenable()) {
                try {
                    pfd = fileInfo.openDescriptor();
                } catch (FileSystemException e3) {
                }
            }
            if (pfd != null) {
                // A descriptor source is preferred over a path, so entries opened through
                // openDescriptor() never need a local file path.
                retriever.setDataSource(pfd.getFileDescriptor());
            } else if (fileInfo instanceof LocalFileInfo) {
                retriever.setDataSource(fileInfo.getPath());
            } else {
                AssertHelper.fail();
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                    }
                }
                if (pfd == null)
                    return "";
                try {
                    pfd.close();
                    return "";
                } catch (IOException e2) {
                    return "";
                }
            }
            // Only the video flag is checked, so an audio-only file yields "" here instead of
            // reaching the width and height parse.
            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            if (hasVideo == null) {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception e4) {
                    }
                }
                if (pfd == null)
                    return "";
                try {
                    pfd.close();
                    return "";
                } catch (IOException e5) {
                    return "";
                }
            }
            // A missing width or height makes parseInt throw NumberFormatException, which is
            // handled below as "". For example, "1280" and "720" give "1280 x 720".
            String resolution = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)) + " x "
                    + Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e6) {
                }
            }
            if (pfd == null)
                return resolution;
            try {
                pfd.close();
                return resolution;
            } catch (IOException e7) {
                return resolution;
            }
        } catch (RuntimeException e8) {
            e8.printStackTrace();
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e9) {
                }
            }
            if (pfd == null)
                return "";
            try {
                pfd.close();
                return "";
            } catch (IOException e10) {
                return "";
            }
        } catch (Throwable th) {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e11) {
                }
            }
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e12) {
                }
            }
            throw th;
        }
    }
}
