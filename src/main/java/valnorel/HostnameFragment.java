/*
 * Wizard page where the user types a server hostname and passes it on to a HostnameListener. Every
 * text change strips whitespace and starts a fresh HostnameValidator, stopping the previous one so
 * that only the latest text can recolor the next button. The validator's answer arrives through
 * onValidationResult, possibly off the main thread. Tapping next submits when validation passed;
 * otherwise it opens a dialog whose callbacks refocus the field, clear it, or submit anyway. The
 * last non-empty hostname is kept in shared preferences under login_hostname and restored when the
 * page becomes visible.
 */
package valnorel;

import android.support.annotation.Nullable;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class HostnameFragment extends Fragment implements TextWatcher, HostnameValidator.ValidationListener,
        HostnameEmptyDialog.EmptyHostnameListener,
        HostnameNotResolvedDialog.HostnameListener {

    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

    private static final String TAG = "HostnameFragment";

    private EditText hostnameEditText;
    private TextView nextTextView;
    private HostnameListener listener;
    /**
     * Volatile because onValidationResult can run on the validator's socket thread while the click
     * handler reads the flag on the main thread.
     */
    private volatile boolean nextEnabled = false;
    private HostnameValidator validator;
    private ColorResolver colorProvider;
    /**
     * Last known hostname, filled from the intent or preferences when the page shows and refreshed
     * from the field when state is saved.
     */
    private String hostname;

    public interface HostnameListener {
        void onHostnameSubmitted(String hostname);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // An intent extra takes priority; preferences are used only when the extra is missing or
        // empty.
        if (isVisibleToUser) {
            Intent intent = null;
            if (getActivity() != null) {
                intent = getActivity().getIntent();
            }
            if (intent != null) {
                hostname = intent.getStringExtra("HostnameFragment.hostname");
            }
            if (TextUtils.isEmpty(hostname)) {
                hostname = ValnorelApp.getInstance().getPrefs().getString("login_hostname", null);
            }
            // The pager can call this before onCreateView has run, so the field is touched only
            // once it exists.
            if (hostnameEditText != null) {
                if (hostname != null) {
                    hostnameEditText.setText(hostname);
                    // setText has already fired onTextChanged and started a validator for the
                    // stripped text; this call stops that one and starts another for the text as
                    // stored.
                    startValidation(hostname);
                }
                hostnameEditText.requestFocus();
            }
            if (getView() != null) {
                UiHelper.showSoftKeyboard(getView());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DBG) {
            Log2.debug(TAG, "onCreateView");
        }

        View rootView = inflater.inflate(
                R.layout.hostname_fragment, container, false);

        colorProvider = ThemeColorResolver.getInstance();

        hostnameEditText = (EditText) rootView.findViewById(R.id.edittext_hostname_id);
        hostnameEditText.addTextChangedListener(this);

        nextTextView = (TextView) rootView.findViewById(R.id.textview_next_id);
        // The button starts in the disabled color until a validation succeeds.
        setNextTextColor(colorProvider.getColor(R.color.hostname_next_disabled));

        nextTextView.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // A disabled next is still clickable. An empty or whitespace-only field
                        // opens the empty-hostname dialog. Any other text opens the not-resolved
                        // dialog, including a name that failed DNS, a host and port that refused
                        // the connection, or text whose check has not answered yet.
                        if (nextEnabled) {
                            submitHostname();
                        } else {
                            if (hostnameEditText.getText() == null ||
                                    TextUtils.isEmpty(StringUtils.removeWhitespace(hostnameEditText.getText().toString()))) {
                                showErrorDialog();
                            } else {
                                showConfirmDialog();
                            }
                        }
                    }
                });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (DBG) {
            Log2.debug(TAG, "onViewCreated");
        }

        view.findViewById(R.id.hostname_fragment).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.login_activity_background));
    }


    @Override
    public void onResume() {
        super.onResume();
        // Putting the hostname back fires onTextChanged, which revalidates it; a null hostname
        // leaves the field empty.
        hostnameEditText.setText(hostname);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (hostnameEditText != null){
            hostname = hostnameEditText.getText().toString();
        }

        // Empty text is not written, so clearing the field keeps the previous hostname in
        // preferences.
        if (!TextUtils.isEmpty(hostname)) {
            SharedPreferences pref = ValnorelApp.getInstance().getPrefs();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("login_hostname", hostname);
            editor.apply();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (charSequence != null) {
            String text = String.valueOf(charSequence);
            text = StringUtils.removeWhitespace(text);

            // Whitespace is removed first, so ' ' counts as empty and 'sip. example.com' is
            // validated as 'sip.example.com'.
            if (!TextUtils.isEmpty(text)) {
                startValidation(text);
            } else {
                // Stopping without replacing leaves the validator field pointing at a stopped
                // instance, whose late result is dropped.
                stopValidation(validator);
                nextEnabled = false;
                setNextTextColor(colorProvider.getColor(R.color.hostname_next_disabled));
            }

        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    public void setListener(HostnameListener listener) {
        this.listener = listener;
    }

    /**
     * Callback from dialog
     */
    @Override
    public void onDeclined() {
        hostnameEditText.requestFocus();
    }

    /**
     * Callback from dialog
     */
    @Override
    public void onUseAnyway() {
        submitHostname();
    }

    @Override
    public void onValidationResult(boolean isValid) {
        if (isValid) {
            nextEnabled = true;
            setNextTextColor(colorProvider.getColor(R.color.hostname_next_enabled));
        } else {
            nextEnabled = false;
            setNextTextColor(colorProvider.getColor(R.color.hostname_next_disabled));
        }
    }

    @Override
    public void onConfirm() {
        // Clearing the text fires onTextChanged, which stops validation and disables next before
        // the keyboard reopens.
        hostnameEditText.requestFocus();
        hostnameEditText.setText("");
        UiHelper.showSoftKeyboard(getView());
    }

    private void submitHostname() {
        if (listener != null) {
            // The value sent has all whitespace removed.
            String hostname = StringUtils.removeWhitespace(hostnameEditText.getText().toString());
            listener.onHostnameSubmitted(hostname);
        }
    }

    private void showConfirmDialog() {
        new HostnameNotResolvedDialog(getContext(), this).show(getActivity().getFragmentManager());
    }

    private void showErrorDialog() {
        new HostnameEmptyDialog(getContext(), this).show(getActivity().getFragmentManager());
    }

    private void startValidation(final String hostname) {
        stopValidation(validator);

        // The constructor starts the check itself, so creating the object is all it takes to begin
        // validating.
        validator = new HostnameValidator(hostname, this);
    }

    private void stopValidation(HostnameValidator validator) {
        if (validator != null) {
            validator.stop();
        }
    }

    /**
     * Posts to the UI thread because validation results may come from a background thread; with no
     * activity attached, the color change is dropped.
     */
    private synchronized void setNextTextColor(final int color) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nextTextView.setTextColor(color);
                }
            });
        }
    }
}
