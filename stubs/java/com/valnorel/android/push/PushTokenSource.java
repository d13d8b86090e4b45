package com.valnorel.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google's push service registration (an instance-id token from Google's servers),
 * which is not served here. It hands out a token made on this device and kept in private
 * preferences, and contacts nothing; pushes addressed to it never arrive.
 */
public final class PushTokenSource {

    private static final String PREFS = "push_registration";
    private static final String KEY_TOKEN = "token";

    private PushTokenSource() {
    }

    /**
     * The same token is returned until the app's data is cleared, as a real registration would.
     */
    public static synchronized String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    /**
     * Name of the push provider the token belongs to.
     */
    public static String getProvider() {
        return "fcm";
    }
}
