/*
 * Produces thumbnails and app icons on a background executor and caches them at two levels.
 * Bitmaps go into a static in-memory cache and, for files, into PNG files named by the MD5 of the
 * entry uri. Image and video thumbnails are decoded from the file helper's stream and downsampled,
 * and APK thumbnails come from the package manager. Binding to views goes through pending, which
 * maps each view to the key of its latest request. Background work and the main-thread post both
 * check that mapping, so a recycled view never shows an older item's result.
 */
package com.velvatra.esfile.fileexplorer.thumbnail;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.ExecutorFactory;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.pkginfo.AppItem;
import com.velvatra.esfile.fileexplorer.remote.FileCategory;
import com.velvatra.esfile.fileexplorer.remote.FileHelperBase;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Thumbnails of files (pictures, videos through the file helper's thumbnail stream, APK icons)
 * and icons of apps. They are loaded off the main thread, kept in memory and, for files, in the
 * thumbnails folder of the cache, keyed by the entry uri (which carries the date, so a changed
 * file gets a new thumbnail). A view shows the result only if it is still bound to the same key.
 */
public class IconLoader {

    /**
     * Thumbnails are downsampled until just before either side would drop below this many pixels,
     * so each side ends up at least this size.
     */
    private static final int THUMB_SIZE = 256;
    /**
     * Raw image or video stream data past this many bytes is rejected before decoding.
     */
    private static final int MAX_IMAGE_BYTES = 32 * 1024 * 1024;

    /**
     * Counted in bytes: a 256 × 256 ARGB_8888 bitmap weighs 262,144 bytes, so 64 of that size fill
     * the 16 MiB. The cache is static, so every loader shares it.
     */
    private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Counted in entries, not bytes; keyed by package name and shared by all loaders.
     */
    private static final LruCache<String, Drawable> appIcons = new LruCache<>(200);

    private final Context context;
    private final FileSource source;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Executor executor = ExecutorFactory.getExecutor(BackgroundTask.TaskPriority.HIGH);
    /**
     * The key last requested for each view, guarded by synchronizing on the map itself. Weak keys
     * let discarded views drop out without an explicit cancel.
     */
    private final Map<View, String> pending = new WeakHashMap<>();

    public IconLoader(Context context, FileSource source) {
        // Only the application context is kept, so a loader that outlives a screen holds no
        // activity.
        this.context = context.getApplicationContext();
        this.source = source;
    }

    // -- the disk cache

    private static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "thumbnails");
    }

    private static File cacheFileFor(Context context, String key) {
        try {
            // MD5 and UTF-8 are always available on the platform, so the checked exceptions are
            // rethrown unchecked.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // %032x zero-pads the unsigned digest, so a hash with leading zero bytes still gives a
            // 32-character name.
            return new File(getCacheDir(context), String.format("%032x", new BigInteger(1, digest)) + ".png");
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored thumbnail of the key (an entry uri), or null when none was made. */
    public static File resolveFile(Context context, String key) {
        File f = cacheFileFor(context, key);
        return f.exists() ? f : null;
    }

    /** The thumbnail of the key when one was made already (memory or disk), else null. */
    public static Bitmap loadIcon(Context context, String key) {
        // Memory is checked first; a disk hit is decoded and put back into memory, and an
        // undecodable file yields null.
        Bitmap bitmap = memory.get(key);
        if (bitmap == null) {
            File f = resolveFile(context, key);
            if (f != null) {
                bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (bitmap != null) {
                    memory.put(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    private static void store(Context context, String key, Bitmap bitmap) {
        memory.put(key, bitmap);
        File f = cacheFileFor(context, key);
        // Creates the thumbnails folder on first use.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A partly written file is removed, because resolveFile treats any existing file as a
            // finished thumbnail.
            f.delete();
        }
    }

    // -- making thumbnails

    private static boolean isThumbnailCategory(FileCategory category) {
        return category == FileCategory.IMAGE || category == FileCategory.VIDEO || category == FileCategory.APK;
    }

    private FileSource sourceFor(FileItem item) {
        // A loader built without a source picks a helper from each item's own storage location.
        return source != null ? source : FileHelperFactory.getOrCreateHelper(item.getStorageLocation());
    }

    /** Makes (or reads) the item's thumbnail; blocking, null when there is none. */
    private Bitmap createThumbnail(FileItem item) {
        String key = item.getUri();
        Bitmap bitmap = loadIcon(context, key);
        if (bitmap != null) {
            return bitmap;
        }
        FileCategory category = item.getCategory();
        if (category == FileCategory.APK) {
            bitmap = apkIcon(item.getFile());
        } else if (category == FileCategory.IMAGE || category == FileCategory.VIDEO) {
            FileSource fs = sourceFor(item);
            FileHelperBase helper = fs.getFileHelper();
            // Returns before acquire, so no release is owed on this path.
            if (helper == null) {
                return null;
            }
            // Every acquire is paired with the release in finally, even when opening or reading
            // the stream throws.
            fs.acquire();
            try (InputStream in = helper.openStream(key, item.getPath(), item.getMimeType())) {
                if (in != null) {
                    bitmap = decodeScaled(readAll(in), THUMB_SIZE);
                }
            } catch (IOException e) {
                // This also covers streams over MAX_IMAGE_BYTES, which readAll rejects.
                bitmap = null;
            } finally {
                fs.release();
            }
        }
        // Only successes are cached, so an item that failed is tried again on its next request.
        if (bitmap != null) {
            store(context, key, bitmap);
        }
        return bitmap;
    }

    private Bitmap apkIcon(File apk) {
        if (apk == null || !apk.exists()) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo ai = info.applicationInfo;
        // Pointing both source dirs at the archive lets loadIcon read the icon from the
        // uninstalled APK's resources.
        ai.sourceDir = apk.getAbsolutePath();
        ai.publicSourceDir = apk.getAbsolutePath();
        Drawable d = ai.loadIcon(pm);
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }
        // Drawables without an intrinsic size report -1; the clamp gives a 1 × 1 bitmap instead of
        // an invalid size.
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bitmap;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            // The size is checked after each chunk, so up to one buffer (64 KiB) past the limit is
            // read before the exception.
            if (out.size() > MAX_IMAGE_BYTES) {
                throw new IOException("image too large");
            }
        }
        return out.toByteArray();
    }

    private static Bitmap decodeScaled(byte[] data, int size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions; data that is not a decodable image leaves them
        // at -1 and yields null.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Picks the largest power of two that keeps both sides at least size: 4000 × 3000 with
        // size 256 stops at 8 (500 × 375), because 16 would give 250 × 187.
        while (opts.outWidth / (sample * 2) >= size && opts.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        // Fresh options, so the second decode produces pixels rather than bounds only.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    /** Makes the thumbnail of the entry with this uri, if it has none yet. Blocking. */
    public void load(String key) {
        // Needs the loader's own source to look the path up, so without one nothing is made.
        if (resolveFile(context, key) != null || source == null) {
            return;
        }
        try {
            FileItem item = source.getFile(Uri.parse(key).getPath());
            if (item != null && isThumbnailCategory(item.getCategory())) {
                createThumbnail(item);
            }
        } catch (FileSystemException e) {
            // no thumbnail
        }
    }

    // -- binding to views

    private void runFor(final View view, final String key, final Runnable background) {
        synchronized (pending) {
            // A newer request for the same view overwrites this key, so an older task still
            // waiting in the queue skips its work.
            pending.put(view, key);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (isBound(view, key)) {
                    background.run();
                }
            }
        });
    }

    private boolean isBound(View view, String key) {
        synchronized (pending) {
            return key.equals(pending.get(view));
        }
    }

    private void postIfBound(final View view, final String key, final Runnable ui) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isBound(view, key)) {
                    // The entry is cleared once its result is shown, so pending holds only loads
                    // still in progress.
                    synchronized (pending) {
                        pending.remove(view);
                    }
                    ui.run();
                }
            }
        });
    }

    /** Forgets a pending load for the view: its result will not be shown. */
    public void cancel(ImageView view) {
        synchronized (pending) {
            // Both the background check and the main-thread check then fail, so nothing queued for
            // this view is shown.
            pending.remove(view);
        }
    }

    /** Shows the item's thumbnail at once if it is in memory; true if shown. */
    public boolean loadFileIcon(FileItem item, ImageView icon, ImageView mask) {
        // Consults memory only, never disk, so it does not block the main thread.
        Bitmap bitmap = memory.get(item.getUri());
        if (bitmap == null) {
            return false;
        }
        showThumbnail(item, bitmap, icon, mask);
        return true;
    }

    private void showThumbnail(FileItem item, Bitmap bitmap, ImageView icon, ImageView mask) {
        icon.setImageBitmap(bitmap);
        icon.setTag(item.getUri());
        if (mask != null) {
            // The mask is shown only over video thumbnails.
            mask.setVisibility(item.getCategory() == FileCategory.VIDEO ? View.VISIBLE : View.GONE);
        }
    }

    /** The item's type icon, for items that get no thumbnail. */
    public void setDefaultIcon(FileItem item, ImageView icon, ImageView mask) {
        // Cancels first so a thumbnail still loading for an earlier item cannot replace the type
        // icon later.
        cancel(icon);
        icon.setImageDrawable(item.getIcon(context));
        icon.setTag(item.getUri());
        if (mask != null) {
            mask.setVisibility(View.GONE);
        }
    }

    /** Loads the item's thumbnail in the background and shows it if the view still shows the item. */
    public void queueIcon(final FileItem item, final ImageView icon, final ImageView mask) {
        final String key = item.getUri();
        // Items outside image, video and APK get their type icon at once, with no background work.
        if (!isThumbnailCategory(item.getCategory())) {
            setDefaultIcon(item, icon, mask);
            return;
        }
        runFor(icon, key, new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = createThumbnail(item);
                if (bitmap != null) {
                    postIfBound(icon, key, new Runnable() {
                        @Override
                        public void run() {
                            showThumbnail(item, bitmap, icon, mask);
                        }
                    });
                }
            }
        });
    }

    /** Sets the file's thumbnail, scaled to size pixels, as the dialog's icon when there is one. */
    public void loadIcon(final FileItem item, final AlertDialog dialog, final int size) {
        if (item.isDirectory() || !isThumbnailCategory(item.getCategory())) {
            return;
        }
        // Not registered in pending, so cancel has no effect and the icon is set whenever a bitmap
        // is produced.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = createThumbnail(item);
                if (bitmap != null) {
                    // Both sides are forced to size, so a 500 × 375 thumbnail is stretched to a
                    // square.
                    final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setIcon(new BitmapDrawable(context.getResources(), scaled));
                        }
                    });
                }
            }
        });
    }

    // -- app icons

    /** Shows the app's icon at once if it was loaded before; true if shown. */
    public boolean tryLoadIcon(AppItem app, ImageView view) {
        Drawable icon = appIcons.get(app.getPackageName());
        if (icon == null) {
            return false;
        }
        // Cancels any pending load for the view, since a recycled view might still have one that
        // would overwrite this icon.
        cancel(view);
        view.setImageDrawable(icon);
        return true;
    }

    /** Loads the app's icon in the background into the view. */
    public void loadIcon(final AppItem app, final ImageView view) {
        if (tryLoadIcon(app, view)) {
            return;
        }
        // The prefix marks app keys in pending so they are told apart from entry uris.
        final String key = "app:" + app.getPackageName();
        runFor(view, key, new Runnable() {
            @Override
            public void run() {
                final Drawable icon = app.getIcon();
                if (icon != null) {
                    // The icon is cached before the post, so a later tryLoadIcon finds it even if
                    // the view has been rebound meanwhile.
                    appIcons.put(app.getPackageName(), icon);
                    postIfBound(view, key, new Runnable() {
                        @Override
                        public void run() {
                            view.setImageDrawable(icon);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same as loadIcon for apps.
     */
    public void load(AppItem app, ImageView view) {
        loadIcon(app, view);
    }
}
