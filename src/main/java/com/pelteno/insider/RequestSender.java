/*
 * Picks a URL from the Insider preferences and POSTs a JSON body to it, either inline or on a new
 * thread. getEndpoint chooses between two stored keys by a boolean flag, and send wraps post in a
 * Runnable. Any exception inside post goes to SdkController.instance.logException and never
 * reaches the caller.
 */
package com.pelteno.insider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class RequestSender {

    /** The URL under customKey when the flag flagKey is set, else the one under defaultKey. */
    public static String getEndpoint(Context context, String flagKey, String customKey, String defaultKey) {
        SharedPreferences sp = PrefsHelper.get(context, "Insider");
        // A missing flag counts as false. If the chosen key is absent the result is null, and post
        // then fails in new URL and logs that.
        return sp.getString(sp.getBoolean(flagKey, false) ? customKey : defaultKey, null);
    }

    /** POSTs the JSON on this thread when sync, else on a new one; failures are logged, never thrown. */
    public static void send(String endpoint, JSONObject json, Context context, boolean sync, RequestType type) {
        Runnable post = () -> post(endpoint, json, type);
        if (sync) {
            post.run();
        } else {
            // This path returns at once, so the caller cannot tell when the POST ends or whether
            // it worked.
            new Thread(post).start();
        }
    }

    private static void post(String endpoint, JSONObject json, RequestType type) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode waits for the reply. The code is only logged, so a 500 is
                // treated the same as a 200.
                Log.i("Insider", type + " request: " + connection.getResponseCode());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            SdkController.instance.logException(e);
        }
    }
}
