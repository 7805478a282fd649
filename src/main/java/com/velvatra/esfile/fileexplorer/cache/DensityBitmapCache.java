/*
 * Loads drawable resources and, when the bitmap-copy setting is on, replaces a plain ARGB_8888
 * bitmap resource with a pixel copy kept in a static map keyed by resource id. loadDensityDrawable
 * calls copyBitmap on a miss and wraps the copy, new or cached, in a fresh BitmapDrawable. Any
 * case it does not handle comes back as the drawable the resource loader returned.
 */
package com.velvatra.esfile.fileexplorer.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.velvatra.esfile.fileexplorer.storage.AppSettings;

import java.util.HashMap;

public class DensityBitmapCache {
    /**
     * One entry per resource id; an entry is overwritten only when the loaded bitmap's density
     * differs from the stored one.
     */
    private static HashMap<Integer, CachedBitmap> cache = new HashMap<Integer, CachedBitmap>();

    public static Drawable loadDensityDrawable(Context context, int resId) {
        Drawable drawable = AppCompatResources.getDrawable(context, resId);
        if (!AppSettings.isBitmapCopyEnabled()) {
            // not enabled
            return drawable;
        }

        if(!(drawable instanceof BitmapDrawable)) {
            // not supported
            return drawable;
        }

        Bitmap original = ((BitmapDrawable)drawable).getBitmap();
        if (original == null) {
            // not supported
            return drawable;
        }
        if (original.getConfig() != Bitmap.Config.ARGB_8888) {
            // not supported
            return drawable;
        }

        CachedBitmap cached = cache.get(resId);
        if (cached != null) {
            // A density mismatch makes the entry stale, so a new copy is made below and replaces
            // it.
            if (cached.density != original.getDensity()) {
                cached = null;
            }
        }

        Bitmap dupBitmap;
        if (cached != null) {
            dupBitmap = cached.bitmap;
        } else {
            dupBitmap = copyBitmap(original);
            cache.put(resId, new CachedBitmap(dupBitmap.getDensity(), dupBitmap));
        }
        // While an entry stays, every drawable returned for that id wraps the same cached Bitmap;
        // only the wrapper is new.
        return new BitmapDrawable(context.getResources(), dupBitmap);
    }

    public static Bitmap copyBitmap(Bitmap original) {
        Bitmap dupBitmap;
        // copies the pixels so that the density is kept
        dupBitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
        // Setting the density before building the Canvas makes drawBitmap copy the pixels one to
        // one instead of rescaling them.
        dupBitmap.setDensity(original.getDensity());
        Canvas canvas = new Canvas(dupBitmap);
        canvas.drawBitmap(original, 0, 0, null);
        return dupBitmap;
    }

    static class CachedBitmap {
        int density;
        Bitmap bitmap;

        CachedBitmap(int density, Bitmap bitmap) {
            this.density = density;
            this.bitmap = bitmap;
        }
    }

}
