package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.i_2;
import androidx.appcompat.app.j_2;

/**
 * Dialogs built on this class are never rebuilt from saved state; a recreated instance gets an
 * empty fallback dialog and is closed.
 */
public abstract class BaseDialogFragment extends j_2 {

    public abstract Dialog createDialog();

    @Override
    public final Dialog E2(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // previous instance is destroyed
            return createFallbackDialog();

        } else if (!B2()) {
            return createFallbackDialog();

        } else {
            return createDialog();
        }
    }

    protected Dialog createFallbackDialog() {
        H2(false);
        y2();
        return new i_2(g0(), C2());
    }

    /**
     * Called from V0 when there is no saved state.
     */
    public void setupContent() {}

    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public final void V0(Bundle savedInstanceState) {
        super.V0(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        } else {
            setupContent();
        }
    }


    public void loadArguments() {}

    @Override
    public final void b1(Bundle savedInstanceState) {
        try {
            // Super always gets null, so no saved state is restored; an IllegalStateException from
            // it is ignored.
            super.b1(null);
        } catch (IllegalStateException e) {
            // ignored
        }

        // loadArguments runs only on a fresh start, so fields set there are filled only when
        // createDialog can be reached.
        if (savedInstanceState != null) {
            // the previous instance is destroyed
            H2(false);
            x2();
        } else {
            loadArguments();
        }
    }

    @Override
    public final View f1(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // the previous instance is destroyed
            return null;
        }

        return createContentView(inflater, container);
    }

}
