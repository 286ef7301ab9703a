package com.google.android.gms.internal.measurement;

import android.util.Log;

import com.pelteno.insider.InsiderEvent;

public final class B1_2 {

    public static void b(InsiderEvent key, int level) {
        Log.println(level, "Insider", key.name());
    }

    public static void b(InsiderEvent key, int level, String message) {
        Log.println(level, "Insider", key.name() + ": " + message);
    }
}
