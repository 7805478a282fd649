// Stand-in for the photo viewer library com.android.ex.photo (not served by any registry),
// written from the app's callers: the result a photo loader delivers.
package com.android.ex.photo.loaders;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.android.ex.photo.util.ImageUtils;

public interface PhotoBitmapLoaderInterface {

    class BitmapResult {
        public static final int STATUS_SUCCESS = 0;
        public static final int STATUS_EXCEPTION = 1;
        public static final int STATUS_OUT_OF_MEMORY = 2;

        /** Size of the decoded picture. */
        public Point size;
        /** An animated drawable, when the loader made one. */
        public Drawable drawable;
        public Bitmap bitmap;
        public int status;
        /** Where the picture can be read again. */
        public ImageUtils.InputStreamFactory inputStreamFactory;
        public boolean isVideo;
        public Throwable throwable;
    }
}
