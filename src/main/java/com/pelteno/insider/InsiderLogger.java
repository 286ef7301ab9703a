/*
 * Logs an event's name, plus ": " and a message when given, under tag Insider at the given level.
 */
package com.pelteno.insider;

import android.util.Log;

public final class InsiderLogger {

    public static void log(InsiderEvent key, int level) {
        Log.println(level, "Insider", key.name());
    }

    public static void log(InsiderEvent key, int level, String message) {
        Log.println(level, "Insider", key.name() + ": " + message);
    }
}
