/*
 * Login page of the wizard, with username and password fields, a login button, a create-account
 * button and a QR login entry; its events go to a LoginListener. Tapping login checks for an empty
 * username, then an empty password. Each case opens a confirm dialog whose answer comes back
 * through onDialogConfirmed or onDialogDismissed, keyed by tag, and confirming moves on along the
 * same chain until submitLogin. Credentials are mirrored between the fields, the username and
 * password strings, and shared preferences. They are loaded when the view is built or the page
 * becomes visible, and saved when it is hidden, when state is saved and on submit. Focusing a
 * field enters an editing mode that hides the logo and login options until back is pressed.
 */
package valnorel;

import android.support.annotation.Nullable;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.widget.TextInputLayoutHelper;

public class LoginMainFragment extends Fragment implements View.OnClickListener, LoginFragmentContract, DialogActionListener {

    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

    private static final String TAG = "LoginMainFragment";

    private TextView qrLoginTextView;
    private ImageView logoImage;
    private ImageView qrImage;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private Button createAccountButton;
    private LoginListener listener;
    /**
     * Set when a field gains focus; only handleBackPressed and submitLogin clear it.
     */
    private boolean editing = false;
    /**
     * Holds trimmed copies of the field text or values read from preferences; onResume and
     * submitLogin read them.
     */
    private String username;
    private String password;

    public interface LoginListener {

        void onCreateAccountRequested();

        void onLoginSubmitted(SipAccountCredentials credentials);

        void onQrLoginRequested();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_create_account_id:
                if (listener != null) {
                    listener.onCreateAccountRequested();
                }
                break;

            case R.id.button_login_id:
                // Trimmed, so a username of spaces counts as empty; the field is cleared before
                // the dialog asks whether to go on without one.
                if (TextUtils.isEmpty(usernameEditText.getText().toString().trim())) {
                    usernameEditText.setText("");
                    usernameEditText.requestFocus();
                    hideLoginOptions();
                    showEmptyUsernameDialog();
                } else {
                    checkPasswordAndLogin();
                }
                break;
        }
    }

    public void clearFocusAndHideKeyboard() {
        usernameEditText.clearFocus();
        passwordEditText.clearFocus();
        UiHelper.hideSoftKeyboard(getView());
    }

    public void hideLoginOptions() {
        createAccountButton.setVisibility(View.INVISIBLE);
        logoImage.setVisibility(View.GONE);
        qrImage.setVisibility(View.GONE);
        qrLoginTextView.setVisibility(View.GONE);
    }

    public boolean handleBackPressed() {
        // Returns true only when the press was used to leave editing mode, so the caller can skip
        // its own back handling.
        boolean isBackPressed = false;
        if (editing) {
            showLoginOptions();
            clearFocusAndHideKeyboard();
            editing = false;
            isBackPressed = true;
        }
        return isBackPressed;
    }

    public void showLoginOptions() {
        createAccountButton.setVisibility(View.VISIBLE);
        logoImage.setVisibility(View.VISIBLE);
        qrImage.setVisibility(View.VISIBLE);
        qrLoginTextView.setVisibility(View.VISIBLE);
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    public void setEditing(boolean editing) {
        // Only entering editing mode does anything here; losing focus does not bring back the
        // options, which return through handleBackPressed.
        if (editing) {
            hideLoginOptions();
            this.editing = true;
        }
    }

    @Override
    public void onDialogConfirmed(String tag) {
        //If you need to add some listener that will be associated with the dialog action, add it below

        //Registering with an empty username was confirmed.
        if (tag.equals("AnonymousRegistrationDialogFragment")) {
            // Going on with an empty username still runs the password check, so an empty password
            // then opens its own dialog.
            checkPasswordAndLogin();
        }

        //Logging in without a password was confirmed.
        if (tag.equals("AuthenticationWithoutPasswordDialogFragment")) {
            // Going on without a password skips any further check and logs in with the empty
            // password.
            submitLogin();
        }
    }

    @Override
    public void onDialogDismissed(String tag) {
        //If you need to add some listener that will be associated with the dialog action, add it below

        //Registering with an empty username was declined, so the user can type a username.
        if (tag.equals("AnonymousRegistrationDialogFragment")) {
            usernameEditText.requestFocus();
            UiHelper.showSoftKeyboard(getView());
        }

        //Set listener for clicks of negative button (when the user wants to retype the password).
        if (tag.equals("AuthenticationWithoutPasswordDialogFragment")) {
            passwordEditText.requestFocus();
            UiHelper.showSoftKeyboard(getView());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The keyboard is hidden when the page shows, unless a field is being edited.
        if (isVisibleToUser && !editing) {
            UiHelper.hideSoftKeyboard(getView());
        }

        if (isVisibleToUser) {
            loadCredentials();
        } else if (getView() != null) {
            saveCredentials();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DBG) {
            Log2.debug(TAG, "onCreateView");
        }

        View rootView = inflater.inflate(
                R.layout.login_main_fragment, container, false);

        FocusListener focusListener = new FocusListener();
        ((TextInputLayoutHelper) rootView.findViewById(R.id.textinputlayout_username_id)).addHelperFocusListener(focusListener);
        ((TextInputLayoutHelper) rootView.findViewById(R.id.textinputlayout_password_id)).addHelperFocusListener(focusListener);

        usernameEditText = (EditText) rootView.findViewById(R.id.edittext_username_id);
        passwordEditText = (EditText) rootView.findViewById(R.id.edittext_password_id);

        createAccountButton = (Button) rootView.findViewById(R.id.button_create_account_id);
        createAccountButton.setOnClickListener(this);

        logoImage = (ImageView) rootView.findViewById(R.id.imageview_logo_id);

        QrClickListener qrClickListener = new QrClickListener();

        qrImage = (ImageView)rootView.findViewById(R.id.imageview_qr_id);
        qrImage.setOnClickListener(qrClickListener);

        qrLoginTextView = (TextView)rootView.findViewById(R.id.textview_log_with_qr_id);
        qrLoginTextView.setOnClickListener(qrClickListener);

        Button loginButton = (Button) rootView.findViewById(R.id.button_login_id);
        loginButton.setOnClickListener(this);

        // Loading runs here as well because setUserVisibleHint may come before the fields exist,
        // in which case it only filled the two strings.
        loadCredentials();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (DBG) {
            Log2.debug(TAG, "onViewCreated");
        }

        view.findViewById(R.id.scrollView).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.login_activity_background));
        view.findViewById(R.id.login_main_fragment).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.login_activity_background));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the last loaded or saved values into the fields.
        usernameEditText.setText(username);
        passwordEditText.setText(password);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveCredentials();
    }

    @Override
    public void onPause() {
        super.onPause();
        UiHelper.hideSoftKeyboard(getView());
    }

    private void loadCredentials() {
        SharedPreferences pref = ValnorelApp.getInstance().getPrefs();
        username = pref.getString("login_username", null);
        password = pref.getString("login_password", null);

        // The null checks let this run before onCreateView has assigned the fields.
        if (usernameEditText != null) usernameEditText.setText(username);
        if (passwordEditText != null) passwordEditText.setText(password);
    }

    private void showEmptyUsernameDialog() {
        EmptyUsernameDialog dialog = new EmptyUsernameDialog(getContext(), this);
        clearFocusAndHideKeyboard();
        dialog.show(getActivity().getFragmentManager());
    }

    private void checkPasswordAndLogin() {
        if (TextUtils.isEmpty(passwordEditText.getText().toString().trim())) {
            passwordEditText.setText("");
            showEmptyPasswordDialog();
        } else {
            submitLogin();
        }
    }

    private void submitLogin() {
        // Saving first refreshes username and password from the fields, so the credentials hold
        // trimmed text: '  alice ' is sent as 'alice'.
        saveCredentials();
        SipAccountCredentials credentials = new SipAccountCredentials(username, password);
        // Submitting ends editing mode without bringing back the hidden options.
        editing = false;

        if (listener != null) {
            listener.onLoginSubmitted(credentials);
        }
    }

    private void saveCredentials() {

        if (usernameEditText != null)
        username = usernameEditText.getText().toString().trim();
        if (passwordEditText != null)
        password = passwordEditText.getText().toString().trim();

        // After the fields are read, both strings are non-null. They are null only when the fields
        // are absent and preferences held nothing, and then nothing is written.
        if (username != null && password != null) {
            SharedPreferences pref = ValnorelApp.getInstance().getPrefs();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("login_username", username);
            editor.putString("login_password", password);
            editor.apply();
        }
    }

    private void showEmptyPasswordDialog() {
        EmptyPasswordDialog dialog = new EmptyPasswordDialog(getContext(), this);
        clearFocusAndHideKeyboard();
        dialog.show(getActivity().getFragmentManager());
    }


    class FocusListener implements View.OnFocusChangeListener {

        private FocusListener() {}

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focus on either field hides the options; losing focus passes false, which setEditing
            // ignores.
            setEditing(hasFocus);
        }
    }

    class QrClickListener implements View.OnClickListener {

        private QrClickListener() {}

        @Override
        public void onClick(View v) {
            listener.onQrLoginRequested();
        }
    }
}
