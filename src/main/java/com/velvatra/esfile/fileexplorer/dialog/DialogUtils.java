/*
 * Sizes dialog windows from the display metrics and classifies the screen as phone-sized.
 * applyWindowSize converts the short and long screen sides to dp, shrinks the width through
 * computeScale and caps the height through limitDimension, then clamps both to the pixel screen
 * size. isPhoneSized tests dp limits first and physical inches second.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class DialogUtils {
    protected static void applyWindowSize(Context context, Window window) {
        WindowManager wm = (WindowManager) context.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Equal sides count as landscape, so a square screen takes its width as dim1; since both
        // sides are equal there, the choice changes nothing.
        boolean isPortrait = width < height;
        int dim1 = isPortrait ? height : width;
        int dim2 = isPortrait ? width : height;
        // The width scales with the short side, the height is capped by the long side
        int dim1scale = computeScale(dim2, metrics.density, 480, 800);
        int dim1limit = limitDimension(dim1, metrics.density, 512);
        // Example at density 2 on a 1200x2000 px portrait screen: the 600dp short side scales by
        // 0.8125 to 975 px wide, the 1000dp long side is capped at 1024 px high, and both stay
        // below the screen bounds.
        window.setLayout(Math.min(dim1scale, metrics.widthPixels), Math.min(dim1limit, metrics.heightPixels));
    }

    public static boolean isPhoneSized(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        int width = (int) (widthPixels / metrics.density);
        int height = (int) (heightPixels / metrics.density);
        float widthInches = widthPixels / metrics.xdpi;
        float heightInches = heightPixels / metrics.ydpi;
        // A 360x640dp screen passes the dp test; a screen failing it can still pass on physical
        // size, for example 2.5 by 5 inches.
        if (width <= 440 && height <= 850 && height >= 480) {
            return true;
        }
        if (widthInches < 3.4f && heightInches < 6.5f && heightInches >= 4.0f) {
            return true;
        }
        return false;
    }

    private static int limitDimension(int pixels, float density, int maxDp) {
        // The int cast truncates, so 1025 px at density 2 (512.5dp) still counts as within 512dp
        // and keeps its own 1025 px.
        int dp = (int) (pixels / density);
        if (dp <= maxDp) {
            return pixels;
        }
        return (int) (maxDp * density);
    }

    // Full size up to minDp, then shrinking linearly to half size at maxDp
    private static int computeScale(int pixels, float density, int minDp, int maxDp) {
        double scale;
        int dp = (int) (pixels / density);
        if (dp <= minDp) {
            scale = 1.0d;
        } else if (dp >= maxDp) {
            scale = 0.5d;
        } else {
            // At 640dp, halfway between 480 and 800, the factor is 0.5 + 160/320 * 0.5 = 0.75.
            scale = 0.5d + (((double) (maxDp - dp) / (maxDp - minDp)) * 0.5d);
        }
        return (int) (pixels * scale);
    }
}
