/*
 * Stand-in for the ad network, which is not part of this project: it shows no ad.
 */
package com.valtalio.fashionablecouplephotosuiteditor.activity;

import android.app.Activity;

public class Utils {

    private Utils() {
    }

    /** Where the app would show an interstitial ad; this stand-in shows none. */
    public static void showInterstitialIfNeed(Activity activity) {
    }
}
