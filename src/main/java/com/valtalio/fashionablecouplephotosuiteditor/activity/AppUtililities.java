/*
 * A helper class with no instances whose one static method reads the whole screen's pixel width
 * from the system display metrics.
 */
package com.valtalio.fashionablecouplephotosuiteditor.activity;

import android.content.res.Resources;

public class AppUtililities {

    private AppUtililities() {
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
