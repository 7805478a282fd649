package com.velvatra.esfile.fileexplorer.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Loads drawables, vector drawables included, on every API level.
 */
public class DrawableLoader {

    public static Drawable load(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }
}
