/*
 * Holds static arrays of R.attr ids, one for action bar text attributes and one for content
 * animation timing attributes.
 */
package com.velvatra.esfile.fileexplorer;

public final class AttrIds {
    private AttrIds() {
    }

    public static final class Styleable {
        public static final int[] actionBarAttrs = {
                R.attr.actionbarTextColor, R.attr.actionbarTextResolution
        };
        public static final int[] preferenceAttrs = {
                R.attr.contentAnimDuration, R.attr.contentAnimEasein, R.attr.contentAnimEaseout
        };
    }
}
