/*
 * Logs unexpected states at SEVERE through the FileLog logger and then returns, so callers keep
 * running. Every public method funnels into report, and assertTrue logs only when its condition is
 * false.
 */
package com.velvatra.esfile.fileexplorer.async;

import com.velvatra.esfile.fileexplorer.FileLog;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports states the code does not expect. It never throws: the caller goes on after it.
 */
public class AssertHelper {

    private static final Logger logger = FileLog.logFor(AssertHelper.class);

    public static void fail() {
        report("assertion failed", null);
    }

    public static void fail(String message) {
        report(message, null);
    }

    public static void failWithMessage(String message) {
        report(message, null);
    }

    public static void failWithCause(String message, Throwable cause) {
        report(message, cause);
    }

    /** Reported in release builds too. */
    public static void releaseFail(String message) {
        report(message, null);
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            report("assertTrue failed", null);
        }
    }

    private static void report(String message, Throwable cause) {
        // Without a cause, a fresh Throwable carrying the message is logged, so the log still
        // shows the stack of the failing call site.
        logger.log(Level.SEVERE, message, cause != null ? cause : new Throwable(message));
    }
}
