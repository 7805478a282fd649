/*
 * Groups static UI helpers for theming, WebView start-up, screen orientation, drawables, colors,
 * menus and the soft keyboard. The theme path runs refreshThemeIfNeeded, then refreshTheme, then
 * preloadWebView and applyAppTheme; preloadWebView can call refreshTheme again when building a
 * WebView flips the night flag. The WebView helpers share syncLock and two static flags:
 * webViewInitialized is set once a WebView has been built, and webViewDataLocked caches the
 * lock-file check behind waitForWebViewDataUnlock. The other helpers are independent, apart from
 * getViewModeIcon tinting through getStyledColor.
 */
package com.velvatra.esfile.fileexplorer.async;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.TintTypedArray;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.BaseActivity;
import com.velvatra.esfile.fileexplorer.compat.Platform;
import com.velvatra.esfile.fileexplorer.res.DrawableLoader;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.velvatra.esfile.fileexplorer.viewer.VideoPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class UiUtils {

    /**
     * Guards webViewDataLocked in checkWebViewDataLock and the user-agent warm-up.
     */
    private static final Object syncLock = new Object();
    /**
     * Becomes true only after a WebView is constructed and destroyed without error, so a failed
     * attempt is retried on the next preloadWebView call.
     */
    static boolean webViewInitialized;
    /**
     * Tri-state cache: null means not yet checked, true means last seen locked, and false means
     * unlocked, which is then kept for the rest of the process.
     */
    private static Boolean webViewDataLocked;
    /**
     * A one-element attribute array reused by both styled-attribute getters, which write the
     * requested id into it before each lookup.
     */
    private static final int[] attrBuffer = new int[1];

    /**
     * Up to API 25 either the activity configuration or the system UiModeManager can signal dark;
     * newer releases report whether the activity's night flag differs from the application's.
     */
    public static boolean isDarkMode(Activity activity) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
            return isNightModeOn(activity) || isUiModeNight(activity);
        return hasNightModeMismatch(activity);
    }

    public static void applyAppTheme(AppCompatActivity activity) {
        // A BaseActivity gets the delegate's day/night pass, then the app style forced over its
        // current theme; a VideoPlayerActivity is left unchanged, and any other activity goes to
        // AssertHelper.releaseFail.
        if (activity instanceof BaseActivity) {
            activity.getDelegate().applyDayNight();
            activity.getTheme().applyStyle(R.style.filemanager_AppTheme, true);
        } else if (!(activity instanceof VideoPlayerActivity)) {
            AssertHelper.releaseFail("?");
        }
    }

    public static void refreshTheme(AppCompatActivity activity) {
        if (activity == null) return;
        // The WebView is warmed first so that any configuration change it causes happens before
        // the theme is applied.
        preloadWebView(activity);
        applyAppTheme(activity);
    }

    // Theme mode setting: MODE_NIGHT_NO light, MODE_NIGHT_YES dark, MODE_NIGHT_FOLLOW_SYSTEM
    // follows the application configuration
    public static void refreshThemeIfNeeded(AppCompatActivity activity) {
        int themeMode = UserPrefs.getNightMode(activity);
        boolean nightMode = isNightModeOn(activity);
        // Example: a preference of MODE_NIGHT_YES while the activity configuration is not night
        // triggers a refresh; under FOLLOW_SYSTEM, an activity in light mode while the application
        // context is night also triggers one.
        if ((themeMode == AppCompatDelegate.MODE_NIGHT_NO && nightMode)
            || (themeMode == AppCompatDelegate.MODE_NIGHT_YES && !nightMode)
            || (themeMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM && isNightModeOn(activity.getApplicationContext()) != nightMode)) {
            refreshTheme(activity);
        }
    }


    public static boolean isNightModeOn(Context context) {
        // Only the night bits of uiMode are compared, so UI_MODE_NIGHT_UNDEFINED counts as not
        // night.
        return (context.getResources().getConfiguration().uiMode &
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean hasNightModeMismatch(Activity activity) {
        if (activity == null) return false;
        return isNightModeOn(activity) ^
            isNightModeOn(activity.getApplicationContext());
    }

    public static boolean isUiModeNight(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Without the service the system setting is treated as not night.
        if (uiModeManager == null) return false;

        int mode = uiModeManager.getNightMode();
        // AUTO and CUSTOM count as dark here, whatever the current time of day.
        return mode == UiModeManager.MODE_NIGHT_YES ||
            mode == UiModeManager.MODE_NIGHT_AUTO ||
            mode == UiModeManager.MODE_NIGHT_CUSTOM;
    }

    public static float getStyledFloat(Context context, int attrId, float def) {
        attrBuffer[0] = attrId;
        // No attribute set is passed, so the value comes only from the context's theme.
        TintTypedArray t = TintTypedArray.obtainStyledAttributes(context, null, attrBuffer);
        try {
            return t.getFloat(0, def);
        } finally {
            // Recycling in finally returns the typed array even if the getter throws.
            t.recycle();
        }
    }

    public static int getStyledColor(Context context, int attrId) {
        attrBuffer[0] = attrId;
        TintTypedArray t = TintTypedArray.obtainStyledAttributes(context, null, attrBuffer);
        try {
            // Returns 0 when the theme does not define the attribute.
            return t.getColor(0, 0);
        } finally {
            t.recycle();
        }
    }

    public static void preloadWebView(Activity activity) {
            if (!webViewInitialized) {
                // The flag is captured before the WebView is built, so the check below can see
                // whether construction changed it.
                boolean nightMode = isNightModeOn(activity);
                try {
                    // Linkage errors are caught along with runtime exceptions, so a missing or
                    // broken WebView package leaves the flag false instead of crashing.
                    new WebView(activity).destroy();
                    webViewInitialized = true;
                } catch (RuntimeException | NoClassDefFoundError | NoSuchMethodError
                    | VerifyError ignored) {
                    // ignore
                }

                // creating the WebView can change the UI mode; reapply the theme if it did
                if (nightMode != isNightModeOn(activity)) {
                    // The activity must be an AppCompatActivity here, since the cast fails for any other type.
                    refreshTheme((AppCompatActivity) activity);
                }
            }
    }

    /**
     * @return true if another process holds the lock on the WebView data, false otherwise
     */
    private static boolean isWebViewDataLocked(Context context) {
        // The check is skipped on platforms where Platform.supportsWebViewDataLock() is false, and
        // those report unlocked.
        if (!Platform.supportsWebViewDataLock()) {
            return false;
        }

        final String webViewDataLockFileRelativePath =
            "/app_webview/webview_data.lock";

        RandomAccessFile webViewLock = null;
        boolean dataLocked = false;
        try {
            File dataDir;
            if (Platform.hasDataDir()) {
                dataDir = context.getDataDir();
            } else {
                dataDir = context.getFilesDir().getParentFile();
            }
            // A missing data directory or lock file means no lock can be held, so the result is
            // unlocked.
            if (dataDir == null) return false;

            File webViewDataLockFile = new File(dataDir.getAbsolutePath()
                + webViewDataLockFileRelativePath);

            if (!webViewDataLockFile.exists()) return false;

            // The file is opened read-write because an exclusive tryLock needs a writable channel.
            webViewLock = new RandomAccessFile(webViewDataLockFile, "rw");
            FileChannel webViewLockChannel = webViewLock.getChannel();
            FileLock lock = null;
            try {
                // tryLock returns null when another process holds the lock; an IOException here
                // also leaves lock null, so it is counted as locked too.
                lock = webViewLockChannel.tryLock();
            } catch (IOException ignored) {
            }

            if (lock == null) {
                // the lock is held elsewhere
                dataLocked = true;
            } else {
                // The lock is taken only as a probe and released at once, so this check never
                // blocks the WebView.
                lock.release();
                dataLocked = false;
            }
        } catch (FileNotFoundException e) {
            // An OverlappingFileLockException, thrown when this process already holds the lock,
            // and other IOExceptions fall through with dataLocked still false.
            dataLocked = false;
        } catch (IOException ignored) {
        } catch (OverlappingFileLockException ignored) {
        } catch (RuntimeException e) {
            // just in case..
            e.printStackTrace();
            dataLocked = false;
        } finally {
            try {
                if (webViewLock != null) {
                    // Closing the file also frees its channel; close errors are ignored so the
                    // computed result is still returned.
                    webViewLock.close();
                }
            } catch (Exception ignored) {
            }
        }
        return dataLocked;
    }

    /**
     * Makes up to five checks with 100 ms sleeps between them, four sleeps and about 400 ms at
     * most, and returns true once a check reports unlocked.
     */
    public static boolean waitForWebViewDataUnlock(Context context) {
        int timeRetries = 5;
        boolean dataLocked = false;
        for (int i = 1; i <= timeRetries; i++) {
            dataLocked = checkWebViewDataLock(context);
            if (!dataLocked) {
                break;
            }
            if (i != timeRetries) {
                try {
                    // An interrupt only cuts this pause short; the loop keeps going and the
                    // interrupt is swallowed.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
        return !dataLocked;
    }

    // Once the data was found unlocked, it is not checked again
    private static boolean checkWebViewDataLock(Context context) {
        synchronized (syncLock) {
            // A cached true is re-probed on every call, since the other process may have released
            // the lock since then.
            if (webViewDataLocked == null || webViewDataLocked) {
                webViewDataLocked = isWebViewDataLocked(context);
            } else {
                return false;
            }
            return webViewDataLocked;
        }
    }

    public static boolean isWebViewInitialized() {
        return webViewInitialized;
    }

    public static void warmUpWebViewUserAgent(Context context) {
        synchronized (syncLock) {
            // Skipped once a WebView has been built, since the user agent is then already loaded.
            if (!UiUtils.isWebViewInitialized()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    // used only to preload user agent
                    WebSettings.getDefaultUserAgent(context);
                } catch (RuntimeException | NoClassDefFoundError ignored) {
                }
            }
        }
    }

    public static boolean isLowMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service is reported as not low on memory.
        if (activityManager == null) return false;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }

    public static int getDisplayOrientation(Activity activity) {

        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Rotation is relative to the device's natural orientation, so the pixel aspect tells
        // whether that natural orientation is portrait. Example: a phone at ROTATION_90 measuring
        // 2340×1080 takes the first branch and yields LANDSCAPE; a tablet at ROTATION_90 measuring
        // 1200×1920 falls to the else branch and yields PORTRAIT.
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
            (height > width) ||
            (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                (width > height))
        {
            switch (rotation) {
                case Surface.ROTATION_0: return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_90: return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default: return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        else {
            switch (rotation) {
                case Surface.ROTATION_0: return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_90: return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_180: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_270: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                default: return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }

    /**
     * Modes 0, 1 and 2 pick the list, detail and grid icons; any other value gets the settings
     * icon.
     */
    public static Drawable getViewModeIcon(Context context, int viewMode) {
        Drawable drawable;

        switch (viewMode) {
            case 0:
                drawable = DrawableLoader.load(context, R.drawable.ic_ab_listview);
                break;
            case 1:
                drawable = DrawableLoader.load(context, R.drawable.ic_ab_detailview);
                break;
            case 2:
                drawable = DrawableLoader.load(context, R.drawable.ic_ab_gridview);
                break;
            default:
                drawable = DrawableLoader.load(context, R.drawable.ic_ab_settings);
                break;
        }

        // copy the drawable for mutation, so other icons aren't affected
        Drawable wrappedDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable.mutate());
        // The tint is the theme's colorControlNormal, read through getStyledColor, so the icon
        // follows the current theme.
        androidx.core.graphics.drawable.DrawableCompat.setTint(wrappedDrawable, UiUtils.getStyledColor(context, R.attr.colorControlNormal));
        return wrappedDrawable;
    }

    /**
     * Converts Drawable to Bitmap.
     *
     * @param drawable the drawable to convert
     * @return the converted bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        // A BitmapDrawable that has a bitmap is returned as is, without drawing or allocating.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        // Drawables with no intrinsic size, such as plain color drawables that report -1, are
        // drawn into a 1×1 bitmap instead.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // Single color bitmap will be created of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // This sets the drawable's bounds to the bitmap size, changing the bounds of the caller's
        // drawable.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // relative luminance of an sRGB color
    public static float getLuminance(@ColorInt final int color) {
        // Each channel is scaled to 0 to 1 and linearized, using a straight division below 0.03928
        // and a 2.4 power curve above it, then the channels are weighted for green-heavy perceived
        // brightness. Example: white gives 1.0, black gives 0, pure red gives 0.2126, and grey 128
        // gives about 0.216 per channel and so about 0.216 overall.
        final double var_R = (Color.red(color) / 255.0);
        final double var_R_lin = (var_R < 0.03928) ? var_R / 12.92
            : Math.pow((var_R + 0.055) / 1.055, 2.4);

        final double var_G = (Color.green(color) / 255.0);
        final double var_G_lin = (var_G < 0.03928) ? var_G / 12.92
            : Math.pow((var_G + 0.055) / 1.055, 2.4);

        final double var_B = (Color.blue(color) / 255.0);
        final double var_B_lin = (var_B < 0.03928) ? var_B / 12.92
            : Math.pow((var_B + 0.055) / 1.055, 2.4);

        return (float) ((0.2126 * var_R_lin) + (0.7152 * var_G_lin) + (0.0722 * var_B_lin));
    }

    /**
     * @param context the context to create the Drawable
     * @param firstDrawable the first layer (on bottom)
     * @param secondDrawable the second layer (on top)
     * @param firstDrawableTint the tint for the first layer, or 0 for no tint
     * @param secondDrawableTint the tint for the second layer, or 0 for no tint
     * @return a layer drawable with the supplied layers in order
     */
    public static Drawable createTintedLayerDrawable(Context context, @DrawableRes int firstDrawable, @DrawableRes int secondDrawable, @ColorRes int firstDrawableTint, @ColorRes int secondDrawableTint) {
        // Each layer is mutated so its tint does not spread to other drawables loaded from the
        // same resource.
        Drawable firstLayer = androidx.core.graphics.drawable.DrawableCompat.wrap(DrawableLoader.load(context, firstDrawable)).mutate();
        if (firstDrawableTint != 0) {
            androidx.core.graphics.drawable.DrawableCompat.setTint(firstLayer, androidx.core.content.ContextCompat.getColor(context, firstDrawableTint));
        }

        Drawable secondLayer = androidx.core.graphics.drawable.DrawableCompat.wrap(DrawableLoader.load(context, secondDrawable)).mutate();
        if (secondDrawableTint != 0) {
            androidx.core.graphics.drawable.DrawableCompat.setTint(secondLayer, androidx.core.content.ContextCompat.getColor(context, secondDrawableTint));
        }

        // Array order sets z-order: index 0 is drawn first and ends up underneath.
        return new LayerDrawable(new Drawable[]{firstLayer, secondLayer});
    }

    public static void tintMenuIcon(Context context, MenuItem item, @ColorRes int color) {
        ColorStateList iconTintList = androidx.core.content.ContextCompat.getColorStateList(context, color);
        // The AndroidX menu item types are tried before the framework setter, which is used only
        // when Platform.hasMenuItemIconTint() allows it; otherwise the item is left untinted.
        if (item instanceof androidx.core.internal.view.SupportMenuItem) {
            ((androidx.core.internal.view.SupportMenuItem) item).setIconTintList(iconTintList);
        } else if (item instanceof androidx.appcompat.view.menu.MenuItemImpl) {
            ((androidx.appcompat.view.menu.MenuItemImpl) item).setIconTintList(iconTintList);
        } else if (Platform.hasMenuItemIconTint()) {
            item.setIconTintList(iconTintList);
        }
    }

    public static void showKeyboard(final Context context, final View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The view should be focused and attached for showSoftInput to take effect.
            imm.showSoftInput(view, 0);
            // Uses the view's window token; before the view is attached that token is null.
            imm.showSoftInputFromInputMethod(view.getWindowToken(), 0);
        } catch (NullPointerException e) {
        }
    }
}
