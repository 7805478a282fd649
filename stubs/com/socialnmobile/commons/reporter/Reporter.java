// Stand-in of the outside library com.socialnmobile.commons.reporter (the maker's error reporter),
// written from the callers. Reports go to android.util.Log only; nothing leaves the device.
package com.socialnmobile.commons.reporter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Entry point of the error reporter: hands out fresh {@link ErrorReport}s and holds the
 * switch that turns reporting off (the "usage diagnostics" setting).
 */
public final class Reporter {

    private static volatile boolean reportingEnabled = true;
    private static volatile String appInfo;

    private Reporter() {
    }

    /** A new, empty report. */
    public static ErrorReport newReport() {
        return new ErrorReport();
    }

    /** Same as {@link #newReport()}. */
    public static ErrorReport create() {
        return new ErrorReport();
    }

    /** Same as {@link #newReport()}: every caller fills and sends its own report. */
    public static ErrorReport getInstance() {
        return new ErrorReport();
    }

    /** Same as {@link #newReport()}. */
    public static ErrorReport getReport() {
        return new ErrorReport();
    }

    /** A new report already marked as an error. */
    public static ErrorReport newErrorReport() {
        return new ErrorReport().markError();
    }

    /** A new report already marked as an error. */
    public static ErrorReport reportError() {
        return new ErrorReport().markError();
    }

    /**
     * Sets the reporter up for the application: each report then names the app's package and
     * version. A null context leaves the reports without that line.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        String info = context.getPackageName();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info = info + " " + pi.versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            // keep the package name alone
        }
        appInfo = info;
    }

    static String getAppInfo() {
        return appInfo;
    }

    public static void setReportingEnabled(boolean enabled) {
        reportingEnabled = enabled;
    }

    public static boolean isReportingEnabled() {
        return reportingEnabled;
    }
}
