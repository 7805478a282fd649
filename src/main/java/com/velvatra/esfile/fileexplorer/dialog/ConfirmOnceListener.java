/*
 * Makes a dialog click listener run the subclass's onConfirm only on its first click. Any later
 * click on the same instance sends a severe error report naming the concrete class instead of
 * confirming again.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.content.DialogInterface;

import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

public abstract class ConfirmOnceListener implements DialogInterface.OnClickListener {
    boolean clicked = false;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (!clicked) {
            onConfirm(dialog, which);
            // The flag is set only after onConfirm returns, so if onConfirm throws, the next click
            // runs it again.
            clicked = true;
        } else {
            ErrorReport report = Reporter.newReport();
            report.severe();
            report.message("onClick called more than once");
            report.detail(this.getClass().getName());
            report.send();
        }

    }

    public abstract void onConfirm(DialogInterface dialog, int which);
}
