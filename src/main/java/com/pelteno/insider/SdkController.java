/*
 * One shared instance holds the isDisabled flag and writes exceptions to Android's error log under
 * the tag Insider.
 */
package com.pelteno.insider;

import android.util.Log;

public final class SdkController {

    public static final SdkController instance = new SdkController();

    public boolean isDisabled = false;

    public void logException(Exception exception) {
        Log.e("Insider", "Exception", exception);
    }
}
