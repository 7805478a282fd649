// Stand-in for the photo viewer library com.android.ex.photo (not served by any registry),
// written from the app's callers: the size limit of decoded photos.
package com.android.ex.photo;

public class PhotoViewController {
    /** Longest side, in pixels, a photo is decoded to. */
    public static int sMaxPhotoSize = 2048;
}
