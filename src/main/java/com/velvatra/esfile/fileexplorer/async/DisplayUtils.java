/*
 * Gathers static helpers that callers use independently: unit conversion and screen sizes from
 * DisplayMetrics, guarded fragment and dialog display, snackbars, text formatting, network and
 * package checks, certificate and device hashes, and media thumbnails. Hashing goes through the
 * private digest and hex pair. Each media method uses a fresh MediaMetadataRetriever, turns a
 * RuntimeException into null and releases the retriever in finally, and video frames then pass
 * through scale.
 */
package com.velvatra.esfile.fileexplorer.async;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.velvatra.esfile.fileexplorer.AppConfig;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Small helpers for display, dialogs, snackbars, formatting and the platform.
 */
public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        // applyDimension multiplies by density and the int cast truncates: 10 dp at density 2.625
        // gives 26.25, returned as 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /** The window height in dp. */
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Pixels divided by density, truncated: 2340 px at density 2.625 is 891.4, giving 891.
        return (int) (metrics.heightPixels / metrics.density);
    }

    /** The display's full height in dp, system bars included. */
    public static int getScreenRealHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // A fresh DisplayMetrics is filled, so the resources' own metrics are left as they are.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return (int) (metrics.heightPixels / metrics.density);
    }

    /** Brings the resources' display metrics up to the current window, e.g. after a resize. */
    public static void applyBannerLayout(Activity activity) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(activity.getResources().getDisplayMetrics());
    }

    // -- fragments and dialogs

    /** True while the fragment is added to a live activity and, if asked, its state is not saved. */
    public static boolean isFragmentActive(Fragment fragment, boolean checkStateSaved) {
        if (fragment == null || !fragment.isAdded() || fragment.isRemoving() || fragment.getActivity() == null
                || fragment.getActivity().isFinishing()) {
            return false;
        }
        // With checkStateSaved, a saved manager state counts as inactive, since committing a
        // transaction then throws.
        return !checkStateSaved || !fragment.getParentFragmentManager().isStateSaved();
    }

    public static void showDialog(FragmentManager fm, DialogFragment dialog, String tag, boolean addToBackStack) {
        FragmentTransaction ft = fm.beginTransaction();
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // show adds the dialog to ft and commits it; with the back stack entry, Back removes the
        // dialog by popping that transaction.
        dialog.show(ft, tag);
    }

    // -- snackbars

    public static Snackbar makeSnackbar(View view, int messageId, int duration) {
        return Snackbar.make(view, messageId, duration);
    }

    public static Snackbar makeSnackbar(View view, CharSequence message, int duration) {
        return Snackbar.make(view, message, duration);
    }

    /** Shows a snackbar with one action and returns it. */
    public static Snackbar showSnackbar(View view, CharSequence message, int duration, int actionId, ClickListener action) {
        Snackbar snackbar = Snackbar.make(view, message, duration);
        // The label comes from the string resource actionId, and tapping the action also dismisses
        // the snackbar.
        snackbar.setAction(actionId, action);
        snackbar.show();
        return snackbar;
    }

    // -- formatting

    public static String formatDate(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatDateTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String formatDuration(long millis) {
        // Only whole seconds count. For example, 3,725,000 ms is 3725 s, which is 1 hour, 2
        // minutes and 5 seconds, shown as 1:02:05; 65,000 ms gives 1:05.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
    }

    /** A percentage (0-100) as text, e.g. 42.4 gives "42%". */
    public static String formatPercent(float percent) {
        // Math.round rounds half up, so 42.5 gives 43; %% writes the literal percent sign.
        return String.format(Locale.getDefault(), "%d%%", Math.round(percent));
    }

    public static int compareStrings(String a, String b) {
        // Nulls sort before every string and two nulls are equal; otherwise the order ignores
        // case.
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareToIgnoreCase(b);
    }

    /** The index of the n-th (1-based) occurrence of c in s, or -1. */
    public static int ordinalIndexOf(String s, char c, int n) {
        int index = -1;
        for (int i = 0; i < n; i++) {
            // Each search resumes just past the previous hit. In "a/b/c" with '/' and n = 2, the
            // hits are 1 and then 3, so 3 is returned; an n of 0 or less returns -1.
            index = s.indexOf(c, index + 1);
            if (index < 0) {
                return -1;
            }
        }
        return index;
    }

    public static Uri toFileUri(String path) {
        return Uri.fromFile(new File(path));
    }

    public static boolean isUriSafe(String s) {
        // True only when Uri.encode changes nothing; for example, "a b" encodes to "a%20b" and
        // fails.
        return s != null && Uri.encode(s).equals(s);
    }

    /** Whether a saved default app may be used: not when the file is opened as any type. */
    public static boolean canUseDefault(String mimeType, String openMimeType) {
        return mimeType != null && !"*/*".equals(openMimeType);
    }

    public static byte[] packPayload(byte[] salt, byte[] iv, byte[] data) {
        // Laid out as salt, then iv, then data, with no length fields, so a reader must know the
        // salt and iv sizes: a 16-byte salt and a 16-byte iv put data at offset 32.
        byte[] packed = new byte[salt.length + iv.length + data.length];
        System.arraycopy(salt, 0, packed, 0, salt.length);
        System.arraycopy(iv, 0, packed, salt.length, iv.length);
        System.arraycopy(data, 0, packed, salt.length + iv.length, data.length);
        return packed;
    }

    // -- network

    public static boolean isIpAddress(String address) {
        return address != null && Patterns.IP_ADDRESS.matcher(address).matches();
    }

    public static boolean isPortAvailable(int port) {
        // Binding succeeds only if nothing else holds the port; try-with-resources closes the
        // socket before returning, so the port is released again.
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static int findFreePort() {
        // Port 0 lets the system pick a free port, which is read back before the socket is closed;
        // -1 means no socket could be opened.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return -1;
        }
    }

    public static void removeAllCookies(ValueCallback<Boolean> callback) {
        // Removal is asynchronous; callback receives whether any cookies were removed.
        CookieManager.getInstance().removeAllCookies(callback);
    }

    // -- packages and the platform

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for the bare PackageInfo; an unknown name throws NameNotFoundException,
            // which is reported as false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void setComponentEnabled(Context context, Class<?> component, boolean enabled) {
        // disabled maps to COMPONENT_ENABLED_STATE_DISABLED rather than the manifest default, and
        // DONT_KILL_APP keeps the app's process running through the change.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /** Starts a service; where a background start is refused, as a foreground service. */
    public static void startServiceCompat(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            // Reached when the platform refuses a background start with IllegalStateException; a
            // service started this way must call startForeground soon after it starts.
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /** A release build that is debuggable has been repackaged. */
    public static boolean isCompromised(Context context) {
        // Both must hold: AppConfig reports a release build, and the installed ApplicationInfo
        // carries FLAG_DEBUGGABLE.
        return !AppConfig.isDebugBuild() && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isThreadGuardEnabled(String threadName) {
        // Matches names exactly against every live thread; getAllStackTraces also captures each
        // thread's stack, so the cost grows with the thread count.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (threadName.equals(thread.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The upper-case MD5 of the device's ANDROID_ID, the id ad SDKs know a test device by. */
    public static String getDeviceHash(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // String.valueOf turns a null id into the text "null" rather than failing; the 16-byte MD5
        // becomes 32 upper-case hex characters.
        return hex(digest("MD5", String.valueOf(androidId).getBytes())).toUpperCase(Locale.US);
    }

    /** The SHA-1 fingerprints of the signing certificates, in hex. */
    public static Set<String> toSignatureSet(Signature[] signatures) {
        // LinkedHashSet keeps the certificates' order and drops repeated fingerprints; a null
        // array gives an empty set.
        Set<String> set = new LinkedHashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                set.add(hex(digest("SHA-1", signature.toByteArray())));
            }
        }
        return set;
    }

    public static List<String> signaturesToStrings(Signature[] signatures) {
        return new ArrayList<>(toSignatureSet(signatures));
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm becomes an unchecked exception, so callers need no checked
            // handling.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lower-case digits per byte; b & 0xff keeps negative bytes in 0-255.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // -- media

    /** A frame of the video, scaled to at most maxSize on its longer side, or null. */
    public static Bitmap createThumbnail(MediaDataSource source, int maxSize) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source);
            return scale(retriever.getFrameAtTime(), maxSize);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /** A frame of the video given by path, descriptor or uri (the first not null), or null. */
    public static Bitmap createVideoThumbnail(Context context, String path, FileDescriptor fd, Uri uri, int maxSize) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Sources are tried in the order path, fd, uri; the uri, with context, is used only
            // when both others are null.
            if (path != null) {
                retriever.setDataSource(path);
            } else if (fd != null) {
                retriever.setDataSource(fd);
            } else {
                retriever.setDataSource(context, uri);
            }
            return scale(retriever.getFrameAtTime(), maxSize);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The embedded picture of an audio file given by path or descriptor, or null. */
    public static byte[] getAlbumArt(Context context, String path, FileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path != null) {
                retriever.setDataSource(path);
            } else {
                // With no path, fd is used; this method has no uri option.
                retriever.setDataSource(fd);
            }
            return retriever.getEmbeddedPicture();
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    private static Bitmap scale(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // A bitmap already within maxSize is returned as is, not copied.
        if (max <= maxSize) {
            return bitmap;
        }
        // Both sides use the same ratio, so the aspect is kept: 1920x1080 with maxSize 512 gives a
        // ratio of 0.2667 and a size of 512x288.
        float ratio = (float) maxSize / max;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
                Math.round(bitmap.getHeight() * ratio), true);
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            // Failures during release are ignored, so they never replace the value returned from
            // try or catch.
            retriever.release();
        } catch (Exception e) {
            // ignore
        }
    }
}
