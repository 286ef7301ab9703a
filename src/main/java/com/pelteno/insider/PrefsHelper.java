/*
 * Opens a named SharedPreferences file in private mode; this code always passes the name Insider.
 */
package com.pelteno.insider;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsHelper {

    public static SharedPreferences get(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
