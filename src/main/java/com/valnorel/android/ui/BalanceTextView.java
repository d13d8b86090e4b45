/*
 * Shows an account balance fetched over HTTP as XML. fetchBalance fills in the user's balance URL
 * template, marks a fetch as running and issues an XmlRequest. The success listener writes the
 * amount, the currency and, when present, the minutes; the error listener either retries or clears
 * the running flag. The flag keeps a second fetch from starting while one is outstanding.
 */
package com.valnorel.android.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.voxsun.www.R;
import com.valnorel.android.accounts.BalanceXml;
import com.valnorel.android.util.themeframework.customviews.CustomTextView;

import java.util.Currency;
import java.util.Locale;

import valnorel.ActivityLookup;
import valnorel.Log2;
import valnorel.RegisteredUser;
import valnorel.XmlRequest;

public class BalanceTextView extends CustomTextView {

    /**
     * Holds the filled-in URL of the latest fetch; the error listener reuses it for retries.
     */
    String balanceUrl;
    private boolean fetching = false; // flag indicating if a fetch has already been issued

    private Response.Listener<BalanceXml> balanceCallback = new Response.Listener() {
        @Override
        public void onResponse(Object result) {
            BalanceXml balance = (BalanceXml) result;
            setBalance(balance);
        }

        // Formats the amount, the currency and, when present, the minutes in brackets: amount
        // 12.50, currency EUR and minutes 30 give "12.50 EUR (30)". A null balance leaves the text
        // as it is.
        public void setBalance(BalanceXml balance) {
            if (balance != null) {
                String text = balance.getAmount() + " " + balance.getCurrency();
                if (balance.getMinutes() != null) {
                    text = text + " (" + balance.getMinutes() + ")";
                }
                BalanceTextView.this.setText(text);
                fetching = false;
            }
        }
    };

    private Response.ErrorListener errorCallback = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A retry reuses the same URL and both listeners, so the running flag stays set until
            // a final result arrives.
            if (XmlRequest.shouldRetry(error)) {
                XmlRequest.retry(ActivityLookup.findActivity(getContext()), error.getMessage(), balanceUrl, BalanceXml.class,
                        balanceCallback, this);
            } else {
                if (error.getMessage() != null) {
                    Log2.debug("BalanceTextView", "Unable to fetch balance display data");
                }
                // A failed fetch is over, so a later one may go out.
                fetching = false;
            }
        }
    };

    public BalanceTextView(Context context) {
        super(context);
    }

    public BalanceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BalanceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void fetchBalance(RegisteredUser user) {
        if (fetching) {
            return;
        }
        // A missing or empty URL clears the text and starts no request.
        balanceUrl = user.getBalanceUrl();
        if (balanceUrl == null || TextUtils.isEmpty(balanceUrl)) {
            setText("");
            return;
        }
        // Username and password are percent-encoded before substitution, so a user name "a b"
        // becomes "a%20b" in the URL.
        balanceUrl = balanceUrl.replace("${USERNAME}", Uri.encode(user.getUsername()));
        balanceUrl = balanceUrl.replace("${PASSWORD}", Uri.encode(user.getPassword()));

        if (getResources().getBoolean(R.bool.use_default_currency_for_balance)) {
            String currency = "EUR";
            // Falls back to EUR when Currency.getInstance throws because the default locale has no
            // supported currency.
            try {
                currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
            } catch (IllegalArgumentException e) {
                // ignore
            }
            balanceUrl = balanceUrl.replace("${CURRENCY}", currency);
        } else {
            // remove the currency param
            balanceUrl = balanceUrl.replace("${CURRENCY}", "");
        }
        fetching = true;
        XmlRequest requestBalance =
                new XmlRequest(balanceUrl, BalanceXml.class, balanceCallback, errorCallback);
        requestBalance.execute();
    }
}
