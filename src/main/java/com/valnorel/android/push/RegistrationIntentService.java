package com.valnorel.android.push;

import android.app.IntentService;
import android.content.Intent;

import com.valnorel.android.phone.ValnorelApp;

import java.util.Map;

import valnorel.Log2;

/**
 * Registers the app for push notifications and puts the push binding into the app's custom SIP
 * headers. They are sent for accounts with push notifications enabled when the engine asks for the
 * user binding (VoipContext.onUserBindingRequested), so the server can wake the app for a call.
 */
public class RegistrationIntentService extends IntentService {

    /**
     * Header names of the SIP push binding (RFC 8599 parameter names).
     */
    static final String HEADER_PROVIDER = "pn-provider";
    static final String HEADER_TOKEN = "pn-prid";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ValnorelApp app = ValnorelApp.getInstance();
        try {
            String token = PushTokenSource.getToken(this);
            Map<String, String> headers = app.getCustomHeaders();
            synchronized (headers) {
                headers.put(HEADER_PROVIDER, PushTokenSource.getProvider());
                headers.put(HEADER_TOKEN, token);
            }
            app.setPushEnabled(true);
            Log2.log("RegistrationIntentService", "Push registration done");
        } catch (RuntimeException e) {
            // Without a token the accounts register without a push binding.
            app.setPushEnabled(false);
            Log2.log("RegistrationIntentService", "Push registration failed: " + e.getMessage());
        }
    }
}
