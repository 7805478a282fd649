package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.widget.ListView;

/**
 * The file list; a long press on an item's icon selects the item with the long-press feedback.
 */
public class FileListView extends ListView {

    public FileListView(Context context) {
        super(context);
    }

    public FileListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onIconLongClick() {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }
}
