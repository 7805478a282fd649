// Stand-in of the outside library com.socialnmobile.commons.reporter (the maker's error reporter),
// written from the callers. send() writes the report to android.util.Log; no network.
package com.socialnmobile.commons.reporter;

import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One error or event report. Callers fill it with a title, a message, details and an exception
 * (each setter returns the report itself), mark how serious it is and then send it. The many
 * names of a slot (setTitle, title, subject, summary ...) are the names the callers use.
 */
public class ErrorReport implements ReportBuilder {

    static final String LOG_TAG = "ErrorReport";

    private static final int LEVEL_SILENT = Log.DEBUG;
    private static final int LEVEL_EVENT = Log.INFO;
    private static final int LEVEL_WARNING = Log.WARN;
    private static final int LEVEL_ERROR = Log.ERROR;
    private static final int LEVEL_ASSERT = Log.ASSERT;

    /** Keys of the reports marked "once" that were already sent in this process. */
    private static final Set<String> sentOnce = Collections.synchronizedSet(new HashSet<String>());

    private int level;
    private boolean once;
    private String tag;
    private String title;
    private String message;
    private final StringBuilder details = new StringBuilder();
    private Throwable exception;
    private Throwable callStack;
    private boolean sent;

    public ErrorReport() {
        reset();
    }

    // ---- start / reset ----

    /** Clears the report so it can be filled again. */
    public ErrorReport reset() {
        level = LEVEL_WARNING;
        once = false;
        tag = null;
        title = null;
        message = null;
        details.setLength(0);
        exception = null;
        callStack = null;
        sent = false;
        return this;
    }

    public ErrorReport prepare() {
        return reset();
    }

    public ErrorReport begin() {
        return reset();
    }

    public ErrorReport start() {
        return reset();
    }

    public ErrorReport clear() {
        return reset();
    }

    /** Starts the detail part: details added after this go on lines of their own. */
    public ErrorReport beginDetails() {
        if (details.length() > 0) {
            details.append('\n');
        }
        return this;
    }

    // ---- level ----

    private ErrorReport level(int newLevel) {
        level = newLevel;
        return this;
    }

    @Override
    public ErrorReport asEvent() {
        return level(LEVEL_EVENT);
    }

    public ErrorReport markEvent() {
        return level(LEVEL_EVENT);
    }

    @Override
    public ErrorReport asError() {
        return level(LEVEL_ERROR);
    }

    public ErrorReport markError() {
        return level(LEVEL_ERROR);
    }

    @Override
    public ErrorReport markSevere() {
        return level(LEVEL_ERROR);
    }

    public ErrorReport severe() {
        return level(LEVEL_ERROR);
    }

    public ErrorReport markCritical() {
        return level(LEVEL_ERROR);
    }

    public ErrorReport markImportant() {
        return level(LEVEL_ERROR);
    }

    public ErrorReport highPriority() {
        return level(LEVEL_ERROR);
    }

    public ErrorReport fatal() {
        return level(LEVEL_ASSERT);
    }

    public ErrorReport setFatal() {
        return level(LEVEL_ASSERT);
    }

    public ErrorReport markAssertion() {
        return level(LEVEL_ASSERT);
    }

    public ErrorReport markNonFatal() {
        return level(LEVEL_WARNING);
    }

    public ErrorReport setNonFatal() {
        return level(LEVEL_WARNING);
    }

    public ErrorReport silent() {
        return level(LEVEL_SILENT);
    }

    public ErrorReport setSilent() {
        return level(LEVEL_SILENT);
    }

    /** Sends this report only the first time a report with the same text is sent. */
    @Override
    public ErrorReport markOnce() {
        once = true;
        return this;
    }

    // ---- title (with a level where the name says one) ----

    public ErrorReport setTitle(Object text) {
        title = String.valueOf(text);
        return this;
    }

    @Override
    public ErrorReport title(Object text) {
        return setTitle(text);
    }

    public ErrorReport setSubject(Object text) {
        return setTitle(text);
    }

    public ErrorReport subject(Object text) {
        return setTitle(text);
    }

    public ErrorReport setSummary(Object text) {
        return setTitle(text);
    }

    public ErrorReport summary(Object text) {
        return setTitle(text);
    }

    @Override
    public ErrorReport withSummary(Object text) {
        return setTitle(text);
    }

    public ErrorReport setType(Object text) {
        return setTitle(text);
    }

    public ErrorReport setEvent(Object text) {
        return asEvent().setTitle(text);
    }

    public ErrorReport event(Object text) {
        return asEvent().setTitle(text);
    }

    public ErrorReport info(Object text) {
        return asEvent().setTitle(text);
    }

    public ErrorReport warning(Object text) {
        return level(LEVEL_WARNING).setTitle(text);
    }

    public ErrorReport error(Object text) {
        return asError().setTitle(text);
    }

    public ErrorReport fatal(Object text) {
        return fatal().setTitle(text);
    }

    // ---- tag ----

    public ErrorReport setTag(Object text) {
        tag = String.valueOf(text);
        return this;
    }

    @Override
    public ErrorReport withTag(Object text) {
        return setTag(text);
    }

    // ---- message ----

    public ErrorReport setMessage(Object text) {
        message = String.valueOf(text);
        return this;
    }

    @Override
    public ErrorReport message(Object text) {
        return setMessage(text);
    }

    @Override
    public ErrorReport withMessage(Object text) {
        return setMessage(text);
    }

    public ErrorReport reason(Object text) {
        return setMessage(text);
    }

    public ErrorReport setErrorMessage(Object text) {
        return asError().setMessage(text);
    }

    public ErrorReport errorMessage(Object text) {
        return asError().setMessage(text);
    }

    public ErrorReport setFailureMessage(Object text) {
        return asError().setMessage(text);
    }

    public ErrorReport setEventMessage(Object text) {
        return asEvent().setMessage(text);
    }

    /** Adds a line to the message. */
    public ErrorReport addLine(Object text) {
        message = message == null ? String.valueOf(text) : message + "\n" + text;
        return this;
    }

    public ErrorReport addMessage(Object text) {
        return addLine(text);
    }

    public ErrorReport addEntry(Object text) {
        return addLine(text);
    }

    // ---- details ----

    /** Adds one detail line. */
    public ErrorReport addDetail(Object text) {
        if (details.length() > 0 && details.charAt(details.length() - 1) != '\n') {
            details.append('\n');
        }
        details.append(text);
        return this;
    }

    public ErrorReport setDetail(Object text) {
        return addDetail(text);
    }

    @Override
    public ErrorReport detail(Object text) {
        return addDetail(text);
    }

    public ErrorReport details(Object text) {
        return addDetail(text);
    }

    public ErrorReport setDetails(Object text) {
        return addDetail(text);
    }

    public ErrorReport extra(Object text) {
        return addDetail(text);
    }

    public ErrorReport addExtra(Object text) {
        return addDetail(text);
    }

    public ErrorReport extraInfo(Object text) {
        return addDetail(text);
    }

    public ErrorReport addInfo(Object text) {
        return addDetail(text);
    }

    public ErrorReport setDetailCode(int code) {
        return addDetail("code:" + code);
    }

    public ErrorReport setErrorCode(int code) {
        return addDetail("error code:" + code);
    }

    // ---- exception and call stack ----

    public ErrorReport setException(Throwable e) {
        exception = e;
        return this;
    }

    @Override
    public ErrorReport exception(Throwable e) {
        return setException(e);
    }

    public ErrorReport setThrowable(Throwable e) {
        return setException(e);
    }

    public ErrorReport throwable(Throwable e) {
        return setException(e);
    }

    public ErrorReport addThrowable(Throwable e) {
        return setException(e);
    }

    public ErrorReport attach(Throwable e) {
        return setException(e);
    }

    public ErrorReport cause(Throwable e) {
        return setException(e);
    }

    @Override
    public ErrorReport withThrownException(Throwable e) {
        return setException(e);
    }

    /** Adds the caller's stack to the report (shown when no exception is set). */
    public ErrorReport includeStackTrace() {
        callStack = new Throwable("report site");
        return this;
    }

    public ErrorReport attachStackTrace() {
        return includeStackTrace();
    }

    public ErrorReport attachStack() {
        return includeStackTrace();
    }

    public ErrorReport addStackTrace() {
        return includeStackTrace();
    }

    public ErrorReport withStackTrace() {
        return includeStackTrace();
    }

    public ErrorReport withTrace() {
        return includeStackTrace();
    }

    public ErrorReport withDetails() {
        return includeStackTrace();
    }

    // ---- send ----

    /** The report as the text that send() logs. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (tag != null) {
            text.append('[').append(tag).append("] ");
        }
        text.append(title != null ? title : "(no title)");
        if (message != null) {
            text.append(": ").append(message);
        }
        if (details.length() > 0) {
            text.append("\n").append(details);
        }
        if (Reporter.getAppInfo() != null) {
            text.append("\napp: ").append(Reporter.getAppInfo());
        }
        return text.toString();
    }

    /** Writes the report to the Android log, unless reporting is off or it was sent already. */
    @Override
    public void send() {
        if (sent || !Reporter.isReportingEnabled()) {
            return;
        }
        String text = toString();
        if (once && !sentOnce.add(text)) {
            return;
        }
        sent = true;
        Throwable trace = exception != null ? exception : callStack;
        if (trace != null) {
            text = text + "\n" + Log.getStackTraceString(trace);
        }
        Log.println(level, LOG_TAG, text);
    }

    public void submit() {
        send();
    }

    public void save() {
        send();
    }
}
