/*
 * Extends MenuBuilder so the menu can show itself as an anchored popup at given offsets and set
 * its header title through setHeaderTitleInt.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

import com.velvatra.esfile.fileexplorer.R;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

public class PopupMenuBuilder extends MenuBuilder {
    public PopupMenuBuilder(Context context) {
        super(context);
    }

    public void setTitleText(CharSequence title) {
        setHeaderTitleInt(title);
    }

    /**
     * Shows the popup anchored to v at offset x, y. If the header-less second try also fails, that
     * exception is reported under the MENU_POPUP_HELPER tag and the user sees a long error toast.
     * The first exception is not reported.
     */
    public void showPopup(View v, int x, int y) {
        Context context = getContext();
        try {
            MenuPopupHelper popup = new MenuPopupHelper(context, this);
            popup.setAnchorView(v);
            popup.show(x, y);
        } catch (RuntimeException e) {
            // retry without the header before giving up
            try {
                clearHeader();
                MenuPopupHelper popup = new MenuPopupHelper(context, this);
                popup.setAnchorView(v);
                popup.show(x, y);
            } catch (RuntimeException e2) {
                ErrorReport report = Reporter.create();
                report.markError();
                report.setTag("MENU_POPUP_HELPER");
                report.setException(e2);
                report.send();
                Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
