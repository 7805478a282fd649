package com.velvatra.esfile.fileexplorer.task;

import java.util.ArrayList;

/**
 * Each instance gets a unique id from CommandManager when constructed. It is kept in
 * CommandManager's map only after store is called.
 */
public abstract class Command {
    /**
     * The outcome of the command execution
     */
    public static enum Outcome {
        UNDEFINED,
        /** executed normally */
        SUCCESS,
        /** error occurred while executing */
        FAILURE,
        /** cancelled while executing */
        CANCELLED
    }

    public static enum FillState {
        NOT_FILLED, FILLED, CLEARED,
    };

    private long commandId;
    private FillState state = FillState.NOT_FILLED;

    private Callback callback;

    public Command() {
        commandId = CommandManager.register(this);
    }

    /**
     * After a reset the command has no callback, so nothing is notified.
     */
    public void reset() {
        setState(FillState.CLEARED);
        callback = null;
    }

    public long getId() {
        return commandId;
    }

    public Callback getCallback() {
        return callback;
    }

    public FillState getState() {
        return state;
    }

    /**
     * onStart when the operation begins its work, onResult once with its outcome.
     */
    public interface Callback {
        void onResult(Outcome result, String title, String message,
                        ArrayList<String> failedList);

        void onStart();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setState(FillState status) {
        state = status;
    }

    public abstract FileOperation createTask();
}
