/*
 * Builds a bottom bar of cancel, paste, save and select buttons on top of BottomMenuController,
 * then switches which of paste, save or select is shown. addButtons registers the items and keeps
 * the views for the last three. It must run before showPasteOrSave or showSelect, because both
 * dereference those fields. Each show method first hides all three and then makes one visible,
 * with that one's enabled state set from the flag passed in.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.esfile.fileexplorer.R;

public class BottomActionMenu extends BottomMenuController {

    private View saveButton;
    private View pasteButton;
    private View selectButton;

    public BottomActionMenu(AppCompatActivity activity,
                            View bottomVIew, View clickView) {
        super(activity, bottomVIew, clickView);
    }

    /**
     * Returns the id of the view at index 0, or -1 when getItemView(0) yields null, for example
     * before any item has been added.
     */
    public int getFirstButtonId() {
        View firstButton = getItemView(0);
        if (null != firstButton)
            return firstButton.getId();
        else
            return -1;
    }

    public void addButtons() {
        addItem(R.id.bottom_menu_cancel, android.R.string.cancel,
                R.drawable.ic_close, null);

        pasteButton = addItem(R.id.bottom_menu_paste, R.string.menu_paste,
                R.drawable.ic_content_paste, null);

        saveButton = addItem(R.id.bottom_menu_save, R.string.menu_save,
                R.drawable.ic_save, null);

        selectButton = addItem(R.id.bottom_menu_select, R.string.menu_select,
                R.drawable.ic_done, null);
    }

    public void showPasteOrSave(boolean save, boolean enable) {
        pasteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        selectButton.setVisibility(View.GONE);

        if (save) {
            saveButton.setVisibility(View.VISIBLE);
            if (enable) {
                setItemEnabled(saveButton.getId(), true);
            } else {
                setItemEnabled(saveButton.getId(), false);
            }
        } else {
            pasteButton.setVisibility(View.VISIBLE);
            if (enable) {
                setItemEnabled(pasteButton.getId(), true);
            } else {
                setItemEnabled(pasteButton.getId(), false);
            }
        }
    }

    public void showSelect(boolean show) {
        pasteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        selectButton.setVisibility(View.VISIBLE);

        if (show) {
            setItemEnabled(selectButton.getId(), true);
        } else {
            setItemEnabled(selectButton.getId(), false);
        }
    }
}
