/*
 * Hands out command ids and keeps a static map from id to command. Each Command constructor calls
 * register, which logs the command class, sends a severe error report when two commands are
 * created less than 300 ms apart, and returns the next value of an atomic counter, so the first id
 * is 1. store, getCommand and remove read and write one plain HashMap shared by every caller.
 */
package com.velvatra.esfile.fileexplorer.task;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

public class CommandManager {
    private static String lastName;
    private static long lastTime;
    private static final Logger logger = Logger.getLogger("FileManager.CommandManager");
    private static AtomicLong idCounter = new AtomicLong(0);
    private static HashMap<Long, Command> commands = new HashMap<Long, Command>();

    private static void trace(Command command) {
        String cmdName = command.getClass().getName();
        logger.fine("command put : " + cmdName);

        long currentTime = SystemClock.uptimeMillis();
        long time = currentTime - lastTime;

        // A lastTime of 0 means no earlier command, so the first one is never reported. Example:
        // commands 250 ms apart give time 250, reported as delay 2 after the integer division by
        // 100.
        if (lastTime != 0 && time < 300) {
            logger.fine("FAST COMMAND GENERATION : " + cmdName);

            time = (time / 100);
            ErrorReport report = Reporter.newReport();
            report.severe();
            report.title("!! FAST COMMAND GENERATION !!!!");
            report.beginDetails();
            report.details("command:" + cmdName + ",prevcommand:" + lastName + "," +
                    "delay:" + time);
            report.send();
        }
        lastTime = currentTime;
        lastName = cmdName;
    }

    public static long register(Command command) {
        trace(command);
        return idCounter.incrementAndGet();
    }

    public static Command remove(long commandId) {
        return commands.remove(commandId);
    }

    public static Command getCommand(long commandId) {
        return commands.get(commandId);
    }

    public static void store(Command command) {
        commands.put(command.getId(), command);
    }
}
