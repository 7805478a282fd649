/*
 * Measures like a normal image view, then sets the height equal to the measured width, so it
 * always lays out as a square.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int w, int h) {
        super.onMeasure(w, h);
        int width = getMeasuredWidth();

        setMeasuredDimension(width, width);
    }
}
