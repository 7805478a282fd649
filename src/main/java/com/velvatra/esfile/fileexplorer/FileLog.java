/*
 * Hands out java.util.logging loggers named under a "FileManager." prefix, and whichever call
 * comes first also installs the Android log handler and sets the root level.
 */
package com.velvatra.esfile.fileexplorer;

import common.logging.android.handler.AndroidLogHandler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class FileLog {

    /**
     * Makes the one-time setup thread-safe: getAndSet lets only the first caller run it, and later
     * callers skip it.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static Logger logFor(Class clazz) {
        initLogging();
        return Logger.getLogger("FileManager." + clazz.getSimpleName());
    }

    public static Logger logForName(String name) {
        initLogging();
        return Logger.getLogger("FileManager." + name);
    }

    public static void initLogging() {
        if (!initialized.getAndSet(true)) {
            AndroidLogHandler.install("FileManager", 25, 30);
            Logger rootLogger = LogManager.getLogManager().getLogger("");
            // Debug builds pass every record (FINEST); other builds keep only WARNING and above.
            if (AppConfig.isDebugBuild()) {
                rootLogger.setLevel(Level.FINEST);
            } else {
                rootLogger.setLevel(Level.WARNING);
            }
        }
    }
}
