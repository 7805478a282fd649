// Stand-in for the photo viewer library com.android.ex.photo (not served by any registry),
// written from the app's callers: decoding a picture from a stream, scaled down to a size limit.
package com.android.ex.photo.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /** Opens the picture anew each time it is called. */
    public interface InputStreamFactory {
        InputStream createInputStream() throws IOException;
    }

    public static InputStreamFactory createInputStreamFactory(final ContentResolver resolver, final Uri uri) {
        return new InputStreamFactory() {
            @Override
            public InputStream createInputStream() throws IOException {
                InputStream in = resolver.openInputStream(uri);
                if (in == null) {
                    throw new IOException("cannot open " + uri);
                }
                return in;
            }
        };
    }

    /**
     * Reads the picture's size, then decodes it with the smallest power-of-two sample that keeps
     * both sides within maxSize. With decode false only the size is read.
     */
    public static BitmapResult createLocalBitmap(InputStreamFactory factory, int maxSize, boolean decode) {
        BitmapResult result = new BitmapResult();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = factory.createInputStream()) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                result.status = BitmapResult.STATUS_EXCEPTION;
                result.throwable = new IOException("not a picture");
                return result;
            }
            result.size = new Point(bounds.outWidth, bounds.outHeight);
            if (decode) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxSize) {
                    options.inSampleSize *= 2;
                }
                try (InputStream in = factory.createInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                    result.bitmap = bitmap;
                }
            }
            result.status = BitmapResult.STATUS_SUCCESS;
        } catch (OutOfMemoryError e) {
            result.status = BitmapResult.STATUS_OUT_OF_MEMORY;
            result.throwable = e;
        } catch (IOException | RuntimeException e) {
            result.status = BitmapResult.STATUS_EXCEPTION;
            result.throwable = e;
        }
        return result;
    }
}
