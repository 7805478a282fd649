/*
 * Provides a dialog fragment base that does not rebuild itself after the framework recreates it
 * from saved state: onCreate dismisses it, onCreateDialog returns an empty fallback dialog,
 * onCreateView returns no view and setupContent is skipped. On a fresh start the final lifecycle
 * methods call the subclass hooks in order. onCreate calls loadArguments, onCreateDialog calls
 * createDialog, onCreateView calls createContentView, and onActivityCreated calls setupContent.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public abstract class BaseDialogFragment extends AppCompatDialogFragment {

    public abstract Dialog createDialog();

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state and a fragment not in dialog mode both take the fallback path, so
        // createDialog runs only on a fresh instance shown as a dialog.
        if (savedInstanceState != null) {
            // previous instance is destroyed
            return createFallbackDialog();

        } else if (!getShowsDialog()) {
            return createFallbackDialog();

        } else {
            return createDialog();
        }
    }

    /**
     * Turns off dialog mode and dismisses without a state check, then returns a bare
     * AppCompatDialog with the fragment's theme, so onCreateDialog still hands back a non-null
     * dialog.
     */
    protected Dialog createFallbackDialog() {
        setShowsDialog(false);
        dismissAllowingStateLoss();
        return new AppCompatDialog(getContext(), getTheme());
    }

    /**
     * Called from onActivityCreated when there is no saved state.
     */
    public void setupContent() {}

    /**
     * Returns no view by default, so subclasses that build everything in createDialog need not
     * override it.
     */
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        } else {
            setupContent();
        }
    }


    public void loadArguments() {}

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            // Null is passed instead of savedInstanceState so the superclass restores nothing, and
            // an IllegalStateException thrown during that call is swallowed.
            super.onCreate(null);
        } catch (IllegalStateException e) {
            // ignored
        }

        // A restored instance leaves dialog mode and dismisses itself, so loadArguments runs only
        // on a fresh creation.
        if (savedInstanceState != null) {
            // the previous instance is destroyed
            setShowsDialog(false);
            dismiss();
        } else {
            loadArguments();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // the previous instance is destroyed
            return null;
        }

        return createContentView(inflater, container);
    }

}
