package com.velvatra.esfile.fileexplorer;

import android.content.Context;

import com.socialnmobile.commons.reporter.Reporter;

/**
 * Sets up the error reporter once, with the application context when one is given.
 */
public class ApplicationReporter {
    private static boolean initialized;

    public static synchronized void init(Context context) {
        if (!initialized) {
            initialized = true;
            Reporter.init(context);
        }
    }
}
