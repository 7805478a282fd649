/*
 * Decodes the picture behind one viewer entry, either a still image or one frame of a video, from
 * a path that is either a local file path or a URI string. loadInBackground holds the file source
 * acquired for the whole load, turns the path into a Uri, picks a branch from the file extension,
 * and for remote images first refreshes the local copy. loadImage reads through a content-resolver
 * stream or a FileInfoStreamSource, retries once smaller on out-of-memory, and wraps local GIFs in
 * an AnimatedGifDrawable. loadVideoFrame reads a frame with MediaMetadataRetriever, and
 * onReleaseResources recycles the GIF wrapper when the loader drops it.
 */
package com.velvatra.esfile.fileexplorer.viewer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import com.android.ex.photo.PhotoViewController;
import com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult;
import com.android.ex.photo.util.ImageUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;

import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.ExecutorFactory;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.remote.DocumentFileOps;
import com.velvatra.esfile.fileexplorer.remote.FileCategory;
import com.velvatra.esfile.fileexplorer.remote.FileHelperBase;
import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.LocalFileInfo;
import com.velvatra.esfile.fileexplorer.remote.MediaTypeResolver;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.storage.DeviceCapabilities;
import com.velvatra.esfile.fileexplorer.thumbnail.IconLoader;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Loads the bitmap of a single photo or the frame of a video.
 */
public class PhotoBitmapLoader extends com.android.ex.photo.loaders.PhotoBitmapLoader {

    private static final Logger logger = FileLog.logFor(PhotoBitmapLoader.class);
    private FileSource fileOperator;
    private String path;
    private FileItem fileInfo;
    /**
     * Starts as the caller's choice but is forced off on low-end devices, which turns off every
     * cacheInMemory path in loadImage.
     */
    private boolean allowCaching;
    /**
     * When true, path is resolved through IconLoader.resolveFile into a local file; otherwise it
     * is parsed directly as a URI.
     */
    private boolean isFilePath;

    public PhotoBitmapLoader(Context context, FileSource fileOperator, FileItem fileInfo, String path, boolean isFilePath, boolean allowCaching) {
        // The work runs on the high-priority background executor, so the blocking reads, downloads
        // and Glide waits below stay off the main thread.
        super(context, ExecutorFactory.getExecutor(BackgroundTask.TaskPriority.HIGH), path);
        this.path = path;
        this.isFilePath = isFilePath;
        this.fileInfo = fileInfo;
        this.fileOperator = fileOperator;
        this.allowCaching = allowCaching;
        if (DeviceCapabilities.isLowEndDevice()) {
            this.allowCaching = false;
        }
    }


    @Override
    public BitmapResult loadInBackground() {
        BitmapResult result = new BitmapResult();
        Context context = getContext();
        // Every return below, including the early null return, passes through the finally block,
        // so each acquire is paired with one release.
        fileOperator.acquire();

        try {
            // With no context or path, the result is returned with no bitmap and its status left
            // as set by the BitmapResult constructor.
            if (context == null || path == null) {
                return result;
            }

            try {
                Uri uri;

                if (isFilePath) {
                    File file = IconLoader.resolveFile(getContext(), path);

                    // A path that does not resolve to a file counts as a success holding a 1x1
                    // bitmap cleared to fully transparent, not as an error.
                    if (file == null) {
                        result.bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        result.bitmap.eraseColor(0);
                        result.status = BitmapResult.STATUS_SUCCESS;
                        return result;
                    } else {
                        uri = FileIntents.toLocalFileUri(file);
                    }
                } else {
                    uri = Uri.parse(path);
                }

                // The lowercased extension of the URI path alone chooses the branch; the file
                // contents are never inspected here.
                String extension = PathUtils.getExtensionLowerSimple(uri.getPath());
                FileCategory category = MediaTypeResolver.resolve(extension);

                if (FileCategory.IMAGE == category) {
                    String scheme = uri.getScheme();
                    StorageLocation info = StorageLocation.getByLabel(scheme);
                    // Files already local, and non-animated images on locations that are not
                    // account based, are read as they are; every other image is first pointed at a
                    // local copy so that loadImage sees a "file" scheme, which its GIF branch
                    // requires.
                    boolean refetch = StorageLocation.isNotAccountBased(info);
                    boolean isAnimated = isAnimatedImage(path);
                    if ("file".equals(scheme) || (refetch && !isAnimated)) {
                        result = loadImage(uri, isFilePath);
                        return result;
                    } else {
                        FileItem fileInfo = this.fileInfo;
                        if (fileInfo != null) {
                            // Virtual entries are cast to LocalFileInfo, so any virtual entry
                            // reaching this point must be of that type.
                            if (FileUtils.isVirtualEntry(fileInfo)) {
                                LocalFileInfo localFileInfo = (LocalFileInfo) fileInfo;
                                File file = localFileInfo.getJavaFile();
                                uri = FileIntents.toLocalFileUri(file);
                            } else {
                                File file = fileInfo.getFile();
                                // A local copy that is stale or absent is fetched only when the
                                // file source serves the item's own location; on a mismatch an
                                // error report is sent and the old local file is used anyway.
                                if (!FileUtils.isFileUpToDate(file, fileInfo)) {
                                    if (fileOperator.getLocation() != fileInfo.getLocation()) {
                                        ErrorReport report = Reporter.newErrorReport();
                                        report.setSummary("IMAGE VIEWER LOCATION ERROR");
                                        report.setDetail(fileOperator.getLocation().getName() + ":" + fileInfo.getLocation().getName());
                                        report.send();
                                    } else {
                                        try {
                                            // Download failures are swallowed, so the load
                                            // continues from whatever the local file holds and
                                            // loadImage reports the outcome.
                                            fileOperator.download(fileInfo, file, null, null);
                                            // For network protocols a thumbnail keyed by the
                                            // item's URI is also produced if none resolves yet.
                                            if (StorageLocation.isNetworkProtocol(fileInfo.getLocation())) {
                                                String key = fileInfo.getUri();
                                                if (IconLoader.resolveFile(getContext(), key) == null) {
                                                    final IconLoader thumb = new IconLoader(getContext(), fileOperator);
                                                    thumb.load(key);
                                                }
                                            }


                                        } catch (FileSystemException e) {
                                        } catch (UnknownFailureException e) {

                                        }
                                    }
                                }
                                uri = FileIntents.toLocalFileUri(file);
                            }
                        }
                        // When fileInfo is null the URI is left unchanged and loadImage is handed
                        // the remote URI.
                        result = loadImage(uri, isFilePath);
                        return result;
                    }

                } else if (FileCategory.VIDEO == category) {
                    // Videos are marked with isVideo whatever the frame read returns, including
                    // error results.
                    result = loadVideoFrame(uri);
                    result.isVideo = true;
                    return result;
                } else {
                    result = loadImage(uri, isFilePath);
                    return result;
                }

            } catch (UnsupportedOperationException e) {
                // UnsupportedOperationException from the branches above becomes an exception
                // result; other exceptions propagate after the finally block.
                result.status = BitmapResult.STATUS_EXCEPTION;
                result.throwable = e;
                return result;
            }
        } finally {
            // Runs on every return, including the early ones, balancing the acquire above.
            fileOperator.release();
        }


    }

    @Override
    protected void onReleaseResources(Drawable drawable) {
        // Only AnimatedGifDrawable needs an explicit recycle; other drawables are left alone.
        if (drawable != null) {
            if (drawable instanceof AnimatedGifDrawable) {
                ((AnimatedGifDrawable) drawable).release();
            }
        }
    }

    /**
     * Any .gif or .webp name counts as animated, even a single-frame file, which keeps such images
     * off the direct path in loadInBackground.
     */
    boolean isAnimatedImage(String path) {
        String extension = PathUtils.getExtensionLowerSimple(path);
        if ("gif".equals(extension)) {
            return true;
        }

        if ("webp".equals(extension)) {
            return true;
        }
        return false;
    }

    BitmapResult loadImage(Uri uri, boolean isFilePath) {
        ContentResolver resolver = getContext().getContentResolver();
        final String scheme = uri.getScheme();
        final String extension = PathUtils.getExtensionLowerSimple(uri.getPath());

        ImageUtils.InputStreamFactory streamSource;
        // A non-null location means the scheme names a storage location, so bytes come through the
        // file source for fileInfo rather than through the ContentResolver.
        StorageLocation info = StorageLocation.findByLabel(scheme);
        boolean cacheInMemory = false;

        if (info != null) {
            FileItem fileInfo = this.fileInfo;
            if (fileInfo == null) {
                // A location-backed URI cannot be opened without an item, so the assertion fires
                // and an exception result is returned.
                AssertHelper.releaseFail("FILE INO == null in load image uri :" + uri);
                BitmapResult error = new BitmapResult();
                error.status = BitmapResult.STATUS_EXCEPTION;
                error.throwable = new Exception("FILE INO == null in load image");
                return error;
            }
            streamSource = new FileInfoStreamSource(fileOperator, fileInfo);
            // Streams from a location are cached only when the path was a URI and the location is
            // not account based.
            if (!isFilePath && StorageLocation.isNotAccountBased(info)) {
                cacheInMemory = allowCaching;

            }
        } else {
            streamSource = ImageUtils.createInputStreamFactory(resolver, uri);
            // Resolver streams are cached whenever the path was a URI and caching is allowed.
            cacheInMemory = !isFilePath && allowCaching;
        }

        // When caching, createLocalBitmap is told it need not decode, and the stream factory
        // travels with the result so the image can be opened again from it.
        final boolean mustDecode = !cacheInMemory;
        BitmapResult loadedImage = ImageUtils.createLocalBitmap(streamSource, PhotoViewController.sMaxPhotoSize, mustDecode);
        if (cacheInMemory) {
            loadedImage.inputStreamFactory = streamSource;
        } else if (allowCaching) {
        } else {
        }


        // The GIF wrapper is built only for local files, and only when caching is on or a still
        // bitmap was decoded, so a failed still decode also skips the animation.
        if ("file".equals(scheme) && (cacheInMemory || loadedImage.bitmap != null)) {
            if ("gif".equalsIgnoreCase(extension)) {
                try {
                    // Glide's disk and memory caches are both turned off for this request.
                    RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);

                    RequestBuilder<GifDrawable> builder = Glide.with(getContext()).asGif();
                    builder.load(new File(uri.getPath()));
                    builder.apply(options);
                    // submit().get() blocks this background thread until Glide finishes decoding
                    // the GIF.
                    GifDrawable resource = builder.submit().get();
                    resource.setLoopCount(GifDrawable.LOOP_FOREVER);
                    loadedImage.drawable = new AnimatedGifDrawable(getContext(), resource);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // DENSITY_DEFAULT matches the canvas density AnimatedGifDrawable scales from.
        if (loadedImage.bitmap != null) {
            loadedImage.bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        } else if (loadedImage.status == BitmapResult.STATUS_OUT_OF_MEMORY) {
            logger.severe("Error loading bitmap : It could be OutOfMemoryError");
            // retry at 80% of the maximum size
            loadedImage = ImageUtils.createLocalBitmap(streamSource, PhotoViewController.sMaxPhotoSize * 8 / 10, !cacheInMemory);
            // The retry creates a new result, so the stream factory must be attached again; the
            // size is multiplied before dividing, so a maximum of 2048 becomes 16384 / 10 = 1638.
            if (cacheInMemory) {
                loadedImage.inputStreamFactory = streamSource;
            }

            if (loadedImage.bitmap != null) {
                logger.severe("Bitmap reloaded : " + loadedImage.bitmap.getWidth() + "/" + loadedImage.bitmap.getHeight());
                loadedImage.bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            }
        }

        return loadedImage;
    }

    /**
     * Chooses the data source by entry kind: a content URI for virtual entries, a filesystem path
     * for "file" URIs and listable locations, and a document file descriptor for placeholder
     * entries; anything else yields an exception result.
     */
    BitmapResult loadVideoFrame(Uri uri) {
        BitmapResult result = new BitmapResult();
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        ParcelFileDescriptor fd = null;
        try {
            final Bitmap frame;
            FileItem i = fileInfo;

            StorageLocation info = StorageLocation.getByLabel(uri.getScheme());
            // Virtual entries are checked first, so they use their content URI even when the
            // scheme is "file".
            if (FileUtils.isVirtualEntry(i)) {
                Uri u = FileIntents.resolveContentUri(i);
                retriever.setDataSource(getContext(), u);
            } else if ("file".equals(uri.getScheme())
                    || StorageLocation.isListable(info)) {
                // Here the URI path is handed to the retriever as a plain filesystem path.
                String path = uri.getPath();
                retriever.setDataSource(path);
            } else {
                // Placeholder entries are opened as documents only while media access is allowed;
                // the descriptor is kept in fd so the finally block can close it.
                if (AppSettings.isMediaAccessAllowed() && FileUtils.isPlaceholderEntry(i)) {
                    Uri docUri = DocumentFileOps.getDocumentUri(i);
                    fd = DocumentFileOps.openFileDescriptor(getContext(), docUri, "r");
                    retriever.setDataSource(fd.getFileDescriptor());
                } else {
                    // The error message records only whether the item was null, which is how a
                    // null fileInfo reaching this branch shows up.
                    AssertHelper.fail();
                    result.status = BitmapResult.STATUS_EXCEPTION;
                    result.throwable = new Exception("Invalid fileinfo : isNull=" + (i == null));
                    return result;
                }
            }
            // A negative time asks MediaMetadataRetriever for any frame it considers
            // representative rather than a frame at a set position.
            frame = retriever.getFrameAtTime(-1);
            if (frame == null) {
                result.status = BitmapResult.STATUS_EXCEPTION;
                result.throwable = new Exception("Frame cannot be retrieved");
            } else {
                // The reported size is the frame's own pixel size, since no downscaling is done
                // for videos.
                result.size = new Point(frame.getWidth(), frame.getHeight());
                result.bitmap = frame;
                result.status = BitmapResult.STATUS_SUCCESS;
                frame.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            }
            return result;
        } catch (FileSystemException e) {
            // FileSystemException, IllegalArgumentException and any other RuntimeException all end
            // as an exception result holding the throwable, so a bad source never escapes as an
            // exception.
            result.status = BitmapResult.STATUS_EXCEPTION;
            result.throwable = e;
            return result;
        } catch (IllegalArgumentException e) {
            result.status = BitmapResult.STATUS_EXCEPTION;
            result.throwable = e;
            return result;
        } catch (RuntimeException ex) {
            result.status = BitmapResult.STATUS_EXCEPTION;
            result.throwable = ex;
            return result;
        } finally {
            try {
                // Release errors are ignored so that the descriptor below is still closed.
                retriever.release();
            } catch (RuntimeException | IOException ex) {
            }

            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException ex) {

                }
            }
        }
    }

    /**
     * Opens the item through the file source each time a stream is requested, turning connection
     * loss and file-system errors into IOException as the factory interface requires.
     */
    private static class FileInfoStreamSource implements ImageUtils.InputStreamFactory {

        protected final FileSource fileOperator;
        protected final FileItem fileInfo;

        public FileInfoStreamSource(final FileSource fileOperator, final FileItem fileInfo) {
            this.fileInfo = fileInfo;
            this.fileOperator = fileOperator;
        }

        @Override
        public InputStream createInputStream() throws IOException {
            // A disconnected source fails fast with an IOException naming the location, not with a
            // later read error.
            if (!fileOperator.isConnected()) {
                throw new IOException("File operator is not connected : " + fileOperator.getLocation().getName());
            }

            try {
                // Every stream starts at offset 0, so each call reads the whole file again.
                return fileOperator.openInputStream(fileInfo, 0L);
            } catch (FileSystemException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Wraps a Glide GifDrawable, reports its size scaled from default density to the device
     * density, ignores draws after release, and reports or swallows NullPointerException from the
     * wrapped drawable.
     */
    public static class AnimatedGifDrawable extends androidx.appcompat.graphics.drawable.DrawableWrapper implements Animatable {
        GifDrawable frameLoader;
        int intrinsicWidth;
        int intrinsicHeight;
        boolean destroyed = false;

        public AnimatedGifDrawable(Context context, GifDrawable drawable) {
            super(drawable);
            frameLoader = drawable;

            // Sizes are scaled from DENSITY_DEFAULT because loadImage marks decoded bitmaps with
            // that density.
            final int canvasDensity = DisplayMetrics.DENSITY_DEFAULT;
            final int density = context.getResources().getDisplayMetrics().densityDpi;

            intrinsicWidth = scaleForDensity(
                    frameLoader.getIntrinsicWidth(),
                    canvasDensity, density);

            intrinsicHeight = scaleForDensity(
                    frameLoader.getIntrinsicHeight(),
                    canvasDensity,
                    density
            );
        }

        /**
         * Scales with rounding half up: size 100 from 160 to 320 dpi gives (32000 + 80) / 160 =
         * 200, and size 3 from 160 to 240 dpi gives (720 + 80) / 160 = 5; a zero density or equal
         * densities return size unchanged.
         */
        private static int scaleForDensity(int size, int canvasDensity, int density) {
            if (canvasDensity != 0 && density != 0
                    && canvasDensity != density) {
                int val = (size * density
                        + (canvasDensity >> 1)) / canvasDensity;
                return val;
            }
            return size;
        }

        /**
         * Stops further drawing and releases the wrapped GIF drawable.
         */
        public void release() {
            // destroyed is set before recycling so that a later draw returns early instead of
            // touching the recycled GIF.
            destroyed = true;
            frameLoader.recycle();
        }

        @Override
        public void draw(Canvas canvas) {
            if (destroyed) return;

            try {
                // A NullPointerException from the wrapped drawable is reported and the frame is
                // skipped rather than crashing the draw pass.
                super.draw(canvas);
            } catch (NullPointerException e) {

                ErrorReport r = Reporter.newErrorReport();
                r.setMessage("GifDrawable FrameLoader Null");
                r.setException(e);
                r.send();
            }


        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicHeight;
        }

        @Override
        public int getIntrinsicWidth() {
            return intrinsicWidth;
        }

        @Override
        public boolean isRunning() {

            // Unlike start and stop, this call has no NullPointerException guard.
            return frameLoader.isRunning();
        }

        @Override
        public void start() {
            try {
                // start and stop both swallow NullPointerException from the wrapped drawable, so
                // either is a no-op when it throws.
                frameLoader.start();
            } catch (NullPointerException e) {
            }


        }

        @Override
        public void stop() {
            try {
                frameLoader.stop();
            } catch (NullPointerException e) {
            }
        }
    }
}
