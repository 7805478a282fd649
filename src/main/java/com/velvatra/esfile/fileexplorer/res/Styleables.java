package com.velvatra.esfile.fileexplorer.res;

import com.velvatra.esfile.fileexplorer.R;

/**
 * Attribute sets of the app's own views.
 */
public class Styleables {

    /** PieProgress: index 0 the ring width (pieRingWidth), 1 the colour (pieTintColor). */
    public static final int[] PIE_PROGRESS = R.styleable.PieProgress;
}
