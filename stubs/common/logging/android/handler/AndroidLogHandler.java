// Stand-in of the outside library common.logging.android.handler (a java.util.logging bridge to
// android.util.Log), written from the callers.
package common.logging.android.handler;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** A java.util.logging Handler that writes every record to android.util.Log. */
public class AndroidLogHandler extends Handler {

    private final String defaultTag;
    private final int maxTagLength;
    private final int maxStackFrames;

    public AndroidLogHandler(String defaultTag, int maxTagLength, int maxStackFrames) {
        this.defaultTag = defaultTag;
        this.maxTagLength = maxTagLength;
        this.maxStackFrames = maxStackFrames;
    }

    /**
     * Installs a handler on the logger named {@code loggerName} (its child loggers log through it).
     * Tags are the last part of each logger's name, cut to {@code maxTagLength} characters;
     * stack traces are cut after {@code maxStackFrames} frames.
     */
    public static AndroidLogHandler install(String loggerName, int maxTagLength, int maxStackFrames) {
        Logger logger = Logger.getLogger(loggerName);
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof AndroidLogHandler) {
                return (AndroidLogHandler) handler;
            }
        }
        AndroidLogHandler handler = new AndroidLogHandler(loggerName, maxTagLength, maxStackFrames);
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
        return handler;
    }

    static int priorityOf(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return Log.DEBUG;
        }
        return Log.VERBOSE;
    }

    String tagOf(LogRecord record) {
        String name = record.getLoggerName();
        String tag = name == null || name.isEmpty() ? defaultTag : name.substring(name.lastIndexOf('.') + 1);
        if (tag.isEmpty()) {
            tag = defaultTag;
        }
        return tag.length() > maxTagLength ? tag.substring(0, maxTagLength) : tag;
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null || !isLoggable(record)) {
            return;
        }
        String message = record.getMessage();
        Object[] params = record.getParameters();
        if (message != null && params != null && params.length > 0) {
            try {
                message = java.text.MessageFormat.format(message, params);
            } catch (IllegalArgumentException ignored) {
                // keep the raw message
            }
        }
        StringBuilder text = new StringBuilder(String.valueOf(message));
        Throwable thrown = record.getThrown();
        for (int depth = 0; thrown != null && depth < 5; depth++, thrown = thrown.getCause()) {
            text.append(depth == 0 ? "\n" : "\nCaused by: ").append(thrown);
            StackTraceElement[] frames = thrown.getStackTrace();
            int count = Math.min(frames.length, maxStackFrames);
            for (int i = 0; i < count; i++) {
                text.append("\n\tat ").append(frames[i]);
            }
            if (frames.length > count) {
                text.append("\n\t... ").append(frames.length - count).append(" more");
            }
        }
        Log.println(priorityOf(record.getLevel()), tagOf(record), text.toString());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
