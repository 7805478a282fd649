/*
 * Collects the adapter items behind a list's checked positions and can fall back to the single
 * selected position. The result is a new list that is empty rather than null when nothing matches.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.util.SparseBooleanArray;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class CheckedItemsHelper {
    public static <T> List<T> getCheckedItems(
            AbsListView list,
            ListAdapter adapter,
            boolean includeSelectedIfNone) {

        List<T> selected = new ArrayList<>();

        if (list.getCheckedItemCount() > 0) {
            SparseBooleanArray ar = list.getCheckedItemPositions();
            boolean OutOfIndex = false;

            for (int i = 0; i < ar.size(); i++) {
                if (ar.valueAt(i)) {
                    // A checked position past the adapter's end is skipped and only flagged. For
                    // example, list count 5, adapter count 3 and checked positions {1, 4} yield
                    // item 1 and one report with detail 5:3.
                    if (ar.keyAt(i) >= adapter.getCount()) {
                        OutOfIndex = true;
                    } else {
                        selected.add((T) adapter.getItem(ar.keyAt(i)));
                    }
                }
            }

            if (OutOfIndex) {
                // bug to file
                ErrorReport report = Reporter.create();
                report.setMessage("GetCurrentSelectedFiles!");
                report.setType("OutOfIndex");
                report.setDetail(list.getCount()
                        + ":" + adapter.getCount());
                report.send();
            }
        }

        // The fallback also applies when every checked position was out of range, since the list
        // is still empty then.
        if (includeSelectedIfNone && selected.size() == 0) {
            int i = list.getSelectedItemPosition();
            if (i != AbsListView.INVALID_POSITION && i < adapter.getCount())
                selected.add((T)adapter.getItem(i));
        }

        return selected;
    }
}
