/*
 * Callback that receives a clicked view and its adapter position.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View v, int position);
}
