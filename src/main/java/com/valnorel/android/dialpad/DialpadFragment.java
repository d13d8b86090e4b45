/*
 * Runs the dialpad screen. Keystrokes land in the digits field, and each change is cleaned up
 * (whitespace removed, keypad letters turned into digits) and passed to the host's DigitsListener.
 * Once three or more characters are entered, a per-minute rate is requested from the registered
 * user's URL template. Rate responses and errors become messages to the static RateHandler, which
 * shows or hides a price view inflated on first use. The toolbar dial icon broadcasts a call
 * intent after a record-audio permission check on M and later. A long press on the "one" key dials
 * voicemail, asking for an account first when there is more than one. onCreateView must run before
 * onResume and the text callbacks, because it creates the digits field, tone player, lookup
 * manager and handler they use.
 */
package com.valnorel.android.dialpad;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.voxsun.www.R;
import com.valnorel.android.accounts.RateXml;
import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.AccountSelectionActivity;
import com.valnorel.android.ui.MainActivity;
import com.valnorel.android.util.themeframework.customviews.CustomRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Currency;
import java.util.Locale;

import valnorel.ActivityLookup;
import valnorel.AccountCache;
import valnorel.AccountConfig;
import valnorel.AppUtils;
import valnorel.Account;
import valnorel.HandlerRegistry;
import valnorel.Log2;
import valnorel.LookupCallback;
import valnorel.LookupManager;
import valnorel.LookupRequest;
import valnorel.PermissionUtils;
import valnorel.RegisteredUser;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import valnorel.StringUtils;
import valnorel.TextSearch;
import valnorel.TonePlayer;
import valnorel.VersionCheck;
import valnorel.VoicemailDialog;
import valnorel.XmlRequest;

/**
 * Fragment that displays a twelve-key phone dialpad.
 */
public class DialpadFragment extends Fragment implements TextWatcher, View
        .OnClickListener, View.OnKeyListener, View.OnLongClickListener {
    private static final String TAG = "DialpadFragment";
    /**
     * Request code for the record-audio permission request, matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 10;

    /**
     * Message codes handled by RateHandler: this one carries a RateXml to display, and CLEAR_RATES
     * hides the price view.
     */
    private static final int BASIC_RATE_STATUS_CHANGED = 10101;
    private static final int CLEAR_RATES = 10102;

    private LookupManager lookupManager;

    private DialpadListener dialpadListener;
    private DigitsListener digitsListener;
    private TonePlayer keySender;
    private Toast hintToast;
    private InputMethodManager inputMethodManager;
    private DialpadView dialpadView;

    /**
     * Last rate URL built by requestRate, with its placeholders already filled in. It is kept in a
     * field so the error callback can retry exactly the same URL.
     */
    String rateUrl;
    private EditText digitsField;

    /**
     * Static, so all instances share the handler most recently created in onCreateView; the rate
     * callbacks and the HandlerRegistry registration both use it.
     */
    private static RateHandler rateHandler;

    private HandlerRegistry.Registration priceRegistration;
    /**
     * Consulted each time the dialpad becomes visible in onHiddenChanged; nothing there resets it
     * to false.
     */
    private boolean keypadResetPending = false;
    /**
     * True only when the fragment was created without saved state; onResume uses it once to run
     * the show logic of onHiddenChanged.
     */
    private boolean firstCreate = false;
    /**
     * Filled asynchronously by the lookup started in onResume and emptied in onPause; appended to
     * the field when dial is pressed with no digits.
     */
    private String pendingLetters = "";

    /**
     * Does not touch the view itself: the parsed RateXml is wrapped in a BASIC_RATE_STATUS_CHANGED
     * message, and RateHandler updates the text.
     */
    Response.Listener<RateXml> rateCallback = new Response.Listener<RateXml>() {
        @Override
        public void onResponse(RateXml rateXml) {
            Message rateMessage = rateHandler.obtainMessage();
            rateMessage.obj = rateXml;
            rateMessage.what = BASIC_RATE_STATUS_CHANGED;
            rateHandler.sendMessage(rateMessage);
        }
    };

    /**
     * Retryable errors reissue the same rateUrl with this same listener, so repeated failures come
     * back here. Other errors that carry a message hide the rate and are logged. An error with a
     * null message changes nothing, so the previous rate stays visible.
     */
    Response.ErrorListener rateErrorCallback = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError re) {
            if (XmlRequest.shouldRetry(re)) {
                XmlRequest.retry(ActivityLookup.forActivity(getActivity()), re.getMessage(), rateUrl, RateXml.class,
                        rateCallback, this);
            } else if (re.getMessage() != null) {
                rateHandler.sendEmptyMessage(CLEAR_RATES);
                Log2.error(TAG, re.getMessage());
            }
        }
    };

    // Toolbar icon for initiating dial
    class DialClickListener implements View.OnClickListener {
        /**
         * On M and later the record-audio permission is checked at run time. Below M it is treated
         * as granted. Without it the permission is asked for, and the call is placed once granted.
         */
        private DialClickListener() {
        }

        @Override
        public void onClick(View view) {
            boolean permission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permission = PermissionUtils.hasRecordAudioPermission(getActivity());
            }
            if (permission) {
                placeCallFromDialer();
            } else {
                showPermissionRationale();
            }
        }
    }

    /**
     * Root layout whose vertical offset can be set as a fraction of its own height, for slide
     * animations. For example, a height of 800 and a fraction of 0.5 give translationY 400.
     */
    public static class DialpadSlidingRelativeLayout extends CustomRelativeLayout {

        public DialpadSlidingRelativeLayout(Context context) {
            super(context);
        }

        public DialpadSlidingRelativeLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public DialpadSlidingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public float getYFraction() {
            final int height = getHeight();
            // A zero height (before layout) returns 0 instead of dividing by zero.
            return height == 0 ? 0 : getTranslationY() / height;
        }

        public void setYFraction(float yFraction) {
            setTranslationY(yFraction * getHeight());
        }
    }

    /**
     * Holds only weak references to the stub and the inflated text view. The stub is inflated on
     * the first message of any kind, and the resulting TextView is then reused for all later
     * messages.
     */
    static final class RateHandler extends Handler {
        private WeakReference<TextView> textViewRef;
        private WeakReference<ViewStub> stubRef;

        public RateHandler(ViewStub priceStub) {
            this.stubRef = new WeakReference(priceStub);
        }

        public void handleMessage(Message msg) {
            if (textViewRef == null) {
                // A ViewStub replaces itself when inflated and cannot be inflated again, so the
                // inflated view is cached here.
                textViewRef = new WeakReference((TextView) stubRef.get().inflate());
            }

            TextView rateView = textViewRef.get();

            switch (msg.what) {
                default:
                    break;
                case BASIC_RATE_STATUS_CHANGED:
                    RateXml rateData = (RateXml) msg.obj;
                    if (rateData != null) {
                        // Builds the price, a space, the currency, then the per-minute string
                        // resource, e.g. price 0.05 and currency EUR give "0.05 EUR" followed by
                        // that resource text. A null payload leaves the view as it was.
                        rateView.setText(rateData.getPrice()
                                + " "
                                + rateData.getCurrency()
                                + rateView.getContext().getString(R.string.rates_per_minute));
                        rateView.setVisibility(View.VISIBLE);
                    }
                    break;
                case CLEAR_RATES:
                    // Only hides the view; the old text stays and is overwritten by the next rate.
                    rateView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Implemented by the hosting activity to decide whether touches on the dialpad spacer are consumed.
     */
    public interface DialpadHost {
        /**
         * Returns true if a touch on the dialpad spacer should be consumed.
         */
        boolean shouldConsumeSpacerTouch();
    }

    /**
     * Callback interface that the hosting activity can implement
     * to be informed of input changes.
     */
    public interface DigitsListener {
        /**
         * Called whenever the text in the digits field has changed.
         */
        void onDigitsChanged(String newValnorelQuery);
    }

    /**
     * Callback interface that the hosting activity can implement, to be informed of
     * actions performed by the user in the dialpad. This does not include mere input text changes,
     * which are handled by {@link DigitsListener}.
     */
    public interface DialpadListener {

        /**
         * Called after a call has been placed from the dialpad.
         */
        void onPlaceCall();

        /**
         * Called when the dialpad becomes visible.
         */
        void onDialpadShown();
    }

    public void setDialpadListener(DialpadListener listener) {
        this.dialpadListener = listener;
    }

    /**
     * Handles long presses on the "one" key and on the digits field.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            // First removes the character before the cursor. If AppUtils.canDial(true) allows,
            // more than one account opens the picker with request code 2 (answered in
            // onActivityResult). Otherwise the default account's voicemail extension is dialed, or
            // the voicemail dialog is shown if that extension is empty. The event is always
            // consumed.
            case R.id.one: {
                deleteLastDigit();
                if (AppUtils.canDial(true)) {
                    AccountCache accounts = AccountCache.getInstance();
                    int accountCount = accounts.size();
                    if (accountCount > 1) {
                        Intent intent = new Intent(getActivity(), AccountSelectionActivity.class);
                        intent.putExtra("extra_show_default_account", true);
                        intent.putExtra("extra_show_account_status", true);
                        intent.putExtra("extra_title", getActivity().getString(R.string.select_voicemail_account));
                        startActivityForResult(intent, 2);
                    } else {
                        AccountConfig voicemailAccount = accounts.getDefaultAccount();
                        String voicemailNumber = voicemailAccount.getVoicemailExtensions();
                        if (voicemailNumber != null && !voicemailNumber.equals("")) {
                            dialWithAccount(voicemailAccount);
                        } else {
                            showAccountDialog(voicemailAccount);
                        }
                    }
                }
                return true;
            }
            case R.id.digits: {
                // Returns false so the EditText's own long-press handling still runs after the
                // cursor is made visible.
                digitsField.setCursorVisible(true);
                return false;
            }
            default:
                return false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The hint toast is created once and reused. It is shown again only when it is not
            // already on screen, so repeated taps don't stack toasts.
            case R.id.digits: {
                digitsField.setCursorVisible(true);
                if (hintToast == null) {
                    hintToast = Toast.makeText(getActivity(), R.string.dialpad_message_dial_from_search_field, Toast.LENGTH_LONG);
                }
                if (!hintToast.getView().isShown()) {
                    hintToast.show();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Dials the account's voicemail extension by broadcasting a call intent. The user id is added
     * only when the core finds a registered user for the account id.
     */
    public void dialWithAccount(AccountConfig account) {
        String destination = account.getVoicemailExtensions();
        Intent dialIntent = ActionBroadcastReceiver.createCallIntent(getActivity(), destination, "A Dial Event", "A Dial from Dialer");
        // The voicemail is called through the account it belongs to.
        RegisteredUser user = ValnorelApp.getInstance().core.findInfoByAccountId(account.getAccountId());
        if (user != null) {
            dialIntent.putExtra("EXTRA_USER_ID", user.getUserId());
        }
        getActivity().sendBroadcast(dialIntent);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Runs each time the fragment becomes visible, and also from onResume on a fresh creation.
        if (!hidden) {
            if (keypadResetPending) {
                dialpadView.resetKeypad();
            }
            if (dialpadListener != null) {
                dialpadListener.onDialpadShown();
            }
            digitsField.requestFocus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the account picker started from the "one" long press. The chosen id defaults
        // to -1 when the extra is absent; the same empty-extension check then decides between
        // dialing and showing the dialog.
        if (requestCode == 2
                && resultCode == Activity.RESULT_OK) {
            int selectedAccountId = data.getIntExtra("selected_account", -1);
            AccountConfig selectedAccount = AccountCache.getInstance().getAccount(selectedAccountId);
            String destination = selectedAccount.getVoicemailExtensions();
            if (destination != null && !destination.equals("")) {
                dialWithAccount(selectedAccount);
            } else {
                showAccountDialog(selectedAccount);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
                // The grant-results array can be empty when the request is interrupted, so its
                // length is checked before reading the first entry.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    placeCallFromDialer();
                } else {
                    showNoPermissionToast();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            firstCreate = true;
        } else {
            firstCreate = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialpad_fragment, container, false);
        // The digits field is set up as the text watcher, key listener, click listener and
        // long-click listener target. Its cursor stays hidden until the field is tapped.
        v.buildLayer();
        dialpadView = (DialpadView) v.findViewById(R.id.dialpad_view_id);
        ((ImageView) v.findViewById(R.id.action_bar_dial_icon)).setOnClickListener(new DialClickListener());

        digitsField = dialpadView.getDigits();
        digitsField.addTextChangedListener(this);
        digitsField.setOnKeyListener(this);
        digitsField.setCursorVisible(false);
        digitsField.setOnClickListener(this);
        digitsField.setOnLongClickListener(this);

        this.keySender = new TonePlayer(getActivity());
        this.lookupManager = new LookupManager();

        DialpadKeyButton voicemailButton = (DialpadKeyButton) v.findViewById(R.id.one);
        if (voicemailButton != null) {
            voicemailButton.setOnLongClickListener(this);
        }

        v.findViewById(R.id.spacer_id).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on the spacer are consumed only while the digits field is empty and
                // either there is no activity or the host agrees. The host activity must implement
                // DialpadHost, or the cast fails.
                return isDigitsEmpty() && ((getActivity() == null) || ((DialpadHost) getActivity()).shouldConsumeSpacerTouch());
            }
        });

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        hideKeyboard();

        // Replaces the shared static handler with one bound to this view's price stub.
        rateHandler = new RateHandler((ViewStub) v.findViewById(R.id.price_rate_stub_view));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the host activity is MainActivity; the cast fails otherwise.
        digitsListener = (MainActivity) getActivity();
        registerPriceListener();
        dialpadView.resetKeypad();
        fetchPendingLetters();

        SharedPreferences prefs = ValnorelApp.getInstance().getPrefs();
        // Keypad tones and vibration both default to off when the preference is unset.
        dialpadView.setKeypadTonesEnabled(prefs.getBoolean(getText(R.string.pref_key_keypad_tones).toString(), false));
        dialpadView.setKeypadVibrationEnabled(prefs.getBoolean(getText(R.string.pref_key_keypad_vibration).toString(), false));
        // On a fresh creation the show logic runs once here. firstCreate is then cleared, so later
        // resumes skip it.
        if (firstCreate) {
            onHiddenChanged(false);
        }
        firstCreate = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: releases the dialpad view, drops any looked-up letters, and removes
        // the handler registration.
        dialpadView.release();
        pendingLetters = "";
        unregisterPriceListener();
    }

    public void showAccountDialog(AccountConfig account) {
        VoicemailDialog voicemailDialog = new VoicemailDialog(account, getActivity());
        voicemailDialog.show(getActivity().getFragmentManager());
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean superSkip = false;
        switch (v.getId()) {
            case R.id.digits: {
                // Enter on the digits field only hides the keyboard and is consumed. All other
                // keys return false so default handling proceeds.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    superSkip = true;
                }
                return superSkip;
            }
        }
        return superSkip;
    }

    public boolean isKeypadResetPending() {
        return keypadResetPending;
    }

    /**
     * When set, the keypad is reset the next time the dialpad is shown.
     */
    public void setKeypadResetPending(boolean reset) {
        keypadResetPending = reset;
    }

    public void setYFraction(float activityProgress) {
        // No effect when the view doesn't exist yet or has been destroyed. The root view must be a
        // DialpadSlidingRelativeLayout.
        DialpadSlidingRelativeLayout dialpadFragment = (DialpadSlidingRelativeLayout) getView();
        if (dialpadFragment != null) {
            dialpadFragment.setYFraction(activityProgress);
        }
    }

    public int getDialpadHeight() {
        // Returns 0 until onCreateView has run.
        return dialpadView == null ? 0 : dialpadView.getHeight();
    }

    public void clearDigits() {
        if (digitsField != null) {
            digitsField.getText().clear();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence not_used_currentText, int not_used_start,
                                  int not_used_count, int not_used_after) {
    }

    @Override
    public void onTextChanged(CharSequence not_used_currentText, int not_used_start,
                              int not_used_before, int not_used_count) {
        // Reads the whole field rather than the changed range. Three or more characters start a
        // new rate request on every change, e.g. "004" requests and "00" hides the rate.
        String currentText = digitsField.getText().toString();

        if (currentText.length() >= 3) {
            lookupRate(currentText);
        } else {
            rateHandler.sendEmptyMessage(CLEAR_RATES);
        }
    }

    @Override
    public void afterTextChanged(Editable inputText) {
        // Calling setText below fires this watcher again. The nested pass sees text that is
        // already cleaned up, so it makes no further change, but the listener can be notified by
        // both the nested and the outer pass.
        if (isDigitsEmpty()) {
            digitsField.setCursorVisible(false);
        }

        String newText = digitsField.getText().toString();

        if (StringUtils.hasWhitespace(newText)) {
            newText = StringUtils.removeWhitespace(newText);
            digitsField.setText(newText);
        }

        if (TextSearch.containsLetter(newText)) {
            // Letters are mapped to keypad digits, e.g. "1800ABC" becomes "1800222", and the
            // cursor is put back at the end after the replacement.
            newText = PhoneNumberUtils.convertKeypadLettersToDigits(newText);
            digitsField.setText(newText);
            digitsField.setSelection(newText.length());
        }

        if (digitsListener != null) {
            digitsListener.onDigitsChanged(newText);
        }
    }

    private void deleteLastDigit() {
        // Deletes the character just before the selection start, e.g. "123" with the cursor at 3
        // becomes "12". Nothing happens when the cursor is at 0 or there is no selection (-1).
        int keyStart = digitsField.getSelectionStart();

        if (keyStart > 0) {
            digitsField.setSelection(keyStart);
            digitsField.getText().delete(keyStart - 1, keyStart);
        }
    }

    private void showPermissionRationale() {
        // The outcome arrives in onRequestPermissionsResult under the same request code.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
    }

    private void appendPendingLetters() {
        // Used when dial is pressed with an empty field: the looked-up letters are appended if the
        // lookup has returned any, otherwise only sendKeyCode is called.
        if (!TextUtils.isEmpty(pendingLetters)) {
            digitsField.append(pendingLetters);
        } else {
            sendKeyCode(26);
        }
    }

    private void fetchPendingLetters() {
        // Cleared first so a stale value isn't used. The callback fills the field whenever the
        // lookup finishes, which may be after this method returns.
        pendingLetters = "";
        LookupRequest lookupRequest = new LookupRequest(this.getActivity(), new LookupCallback() {
            @Override
            public void onResult(String s) {
                pendingLetters = s;
            }
        });
        lookupManager.submit(lookupRequest);
    }

    private void sendKeyCode(int keyCode) {
        // Lollipop and later start a continuous tone; earlier versions play a single tone.
        if (VersionCheck.isAtLeastLollipop()) {
            keySender.startToneForever(keyCode);
        } else {
            keySender.playTone(keyCode);
        }
    }

    private void placeCallFromDialer() {
        // A non-empty field is broadcast as a call flagged as coming from the dialer, the listener
        // is told, and the field is cleared. dialpadListener must have been set, since it is
        // called without a null check.
        String currentText = digitsField.getText().toString();
        if (!currentText.equals("")) {
            Intent dialIntent = ActionBroadcastReceiver.createCallIntent(getActivity(), currentText, "A Dial Event", "A Dial from Dialer");
            dialIntent.putExtra("EXTRA_PLACE_CALL_FROM_DIALER", true);
            getActivity().sendBroadcast(dialIntent);
            dialpadListener.onPlaceCall();
            digitsField.setText("");
        } else {
            appendPendingLetters();
        }
    }

    private void lookupRate(String destination) {
        // A rate is requested only when both the core settings and a registered user exist;
        // otherwise the rate view is left unchanged.
        ValnorelApp app = ValnorelApp.getInstance();
        Account coreService = app.getCoreSettings();

        if (coreService != null) {
            RegisteredUser requestUser = coreService.getRegisteredUser();
            if (requestUser != null) {
                requestRate(requestUser, destination);
            }
        }
    }

    private void requestRate(RegisteredUser user, String destination) {
        // Nothing is requested when the user has no rate URL template.
        rateUrl = user.getRateUrl();
        if (rateUrl != null) {
            // Each value is URL-encoded before substitution, e.g. a destination of "+44 20" is
            // inserted as "%2B44%2020".
            rateUrl = rateUrl.replace("${USERNAME}", Uri.encode(user.getUsername()));
            rateUrl = rateUrl.replace("${PASSWORD}", Uri.encode(user.getPassword()));
            rateUrl = rateUrl.replace("${DESTINATION}", Uri.encode(destination));

            String defaultCurrency = "EUR";
            String currency;

            // Uses the currency of the default locale's country. Currency.getInstance throws
            // IllegalArgumentException when that country has no supported currency, and "EUR" is
            // used instead.
            try {
                currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
            } catch (IllegalArgumentException iae) {
                currency = defaultCurrency;
            }
            rateUrl = rateUrl.replace("${CURRENCY}", currency);

            XmlRequest xmlRequest = new XmlRequest(rateUrl, RateXml.class, rateCallback, rateErrorCallback);
            xmlRequest.execute();
        }
    }

    private void showNoPermissionToast() {
        Toast.makeText(getActivity(), getString(R.string.no_phone_permissions_granted), Toast.LENGTH_SHORT).show();
    }

    private boolean isDigitsEmpty() {
        return digitsField.length() == 0;
    }

    private void hideKeyboard() {
        // Does nothing before onCreateView has obtained the input method manager.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(digitsField.getWindowToken(), 0);
        }
    }

    private void registerPriceListener() {
        // Rebuilt on every resume because onCreateView may have replaced the static rateHandler.
        priceRegistration = new HandlerRegistry.Registration(101, rateHandler);
        HandlerRegistry.getInstance().addRegistration(priceRegistration);
    }

    private void unregisterPriceListener() {
        // Removes the same registration object that onResume added.
        HandlerRegistry.getInstance().removeRegistration(priceRegistration);
    }
}
