// Stand-in of the outside library com.socialnmobile.commons.reporter (the maker's error reporter),
// written from the callers.
package com.socialnmobile.commons.reporter;

/** Older entry point of the reporter; hands out the same reports as {@link Reporter}. */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static ErrorReport getInstance() {
        return Reporter.newReport();
    }
}
