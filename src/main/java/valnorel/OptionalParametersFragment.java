/*
 * Optional wizard page for an authentication username and an outbound proxy, turned on by a check
 * box and reported to an OptionalParametersListener. The check box switches both fields between
 * enabled and disabled styling and changes the bottom button's label between next and skip. The
 * button then either validates and reports the values or reports a skip. Values are loaded from
 * shared preferences into fields in onCreate, pushed into the views in onResume, and written back
 * in onSaveInstanceState. The static getters let other code read the stored values without an
 * instance.
 */
package valnorel;

import android.support.annotation.Nullable;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.util.themeframework.customviews.CustomTextInputLayout;

public class OptionalParametersFragment extends Fragment {
    private EditText authUsernameEditText;
    private EditText proxyEditText;
    private CheckBox useOptionalCheckBox;
    private CustomTextInputLayout authUsernameLayout;
    private CustomTextInputLayout proxyLayout;
    private OptionalParametersListener listener;

    private String authenticationUsername;
    private String outboundProxy;
    /**
     * Mirrors the check box; read from preferences in onCreate and refreshed from the view when
     * state is saved.
     */
    private boolean optionalChecked;

    /**
     * Returns the last stored value, which stays in preferences after the box is saved as
     * unchecked; isOptionalChecked tells whether it applies.
     */
    public static String getAuthenticationUsername() {
        return ValnorelApp.getInstance().getPrefs().getString("login_authentication_username", null);
    }

    public static String getOutboundProxy() {
        return ValnorelApp.getInstance().getPrefs().getString("login_outbound_proxy", null);
    }

    public static boolean isOptionalChecked() {
        return ValnorelApp.getInstance().getPrefs().getBoolean("login_optional_is_checked", false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = ValnorelApp.getInstance().getPrefs();
        optionalChecked = pref.getBoolean("login_optional_is_checked", false);
        authenticationUsername = pref.getString("login_authentication_username", null);
        outboundProxy = pref.getString("login_outbound_proxy", null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.optional_parameter_fragment, container, false);

        authUsernameLayout = (CustomTextInputLayout) v.findViewById(R.id.textinputlayout_authentication_username_id);
        proxyLayout = (CustomTextInputLayout) v.findViewById(R.id.textinputlayout_outbound_proxy_id);
        // Both fields start with the disabled styling, matching an unchecked box before onResume
        // applies the saved state.
        authUsernameLayout.setColorForParticularState(ContextCompat.getColor(getContext(), R.color.disabled_edit_text));
        proxyLayout.setColorForParticularState(ContextCompat.getColor(getContext(), R.color.disabled_edit_text));

        authUsernameEditText = (EditText) v.findViewById(R.id.edittext_authentication_username_id);
        proxyEditText = (EditText) v.findViewById(R.id.edittext_outbound_proxy_id);
        final TextView nextTextView = (TextView) v.findViewById(R.id.textview_next_id);

        nextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the button does nothing.
                if (listener != null) {
                    if (useOptionalCheckBox.isChecked()) {
                        // The username is only trimmed, while the proxy loses all whitespace, so
                        // 'proxy .example.com' is checked as 'proxy.example.com'.
                        String authUsername = authUsernameEditText.getText().toString().trim();
                        String proxy = StringUtils.removeWhitespace(proxyEditText.getText().toString());
                        // An empty proxy is accepted without the FQDN check; any other value must
                        // pass FqdnValidator, or a toast is shown and nothing is reported.
                        if (proxy.isEmpty() || FqdnValidator.isValid(proxy)) {
                            listener.onParametersEntered(authUsername, proxy);
                        } else {
                            AppUtils.showToast(R.string.toast_invalid_fqdn);
                        }
                    } else {
                        // An unchecked box reports a skip without reading either field.
                        listener.onParametersSkipped();
                    }
                }
            }
        });

        useOptionalCheckBox = (CheckBox) v.findViewById(R.id.checkbox_use_id);
        useOptionalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    authUsernameLayout.setColorForParticularState(ContextCompat.getColor(getContext(), R.color.edit_text_state_default_color));
                    proxyLayout.setColorForParticularState(ContextCompat.getColor(getContext(), R.color.edit_text_state_default_color));

                    authUsernameEditText.setEnabled(true);
                    proxyEditText.setEnabled(true);
                    nextTextView.setText(getString(R.string.optional_parameters_fragment_button_next));
                    // Checking the box moves focus to the username field and opens the keyboard.
                    authUsernameEditText.requestFocus();
                    UiHelper.showSoftKeyboard(getView());
                } else {
                    authUsernameLayout.setColorForParticularState(ContextCompat.getColor(getContext(), R.color.disabled_edit_text));
                    proxyLayout.setColorForParticularState(ContextCompat.getColor(getContext(), R.color.disabled_edit_text));

                    authUsernameEditText.setEnabled(false);
                    proxyEditText.setEnabled(false);
                    nextTextView.setText(getString(R.string.optional_parameters_fragment_button_skip));
                    authUsernameEditText.clearFocus();
                    proxyEditText.clearFocus();
                }
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.optional_parameters_fragment).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.login_activity_background));
    }

    @Override
    public void onResume() {
        super.onResume();

        authUsernameEditText.setText(authenticationUsername);
        proxyEditText.setText(outboundProxy);
        // setChecked fires the change listener only when the state actually changes, so restoring
        // an unchecked box relies on the disabled styling set in onCreateView.
        useOptionalCheckBox.setChecked(optionalChecked);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The raw field text is stored, untrimmed, unlike the values passed to the listener.
        if (authUsernameEditText != null) {
            authenticationUsername = authUsernameEditText.getText().toString();
        }

        if (proxyEditText != null) {
            outboundProxy = proxyEditText.getText().toString();
        }

        if (useOptionalCheckBox != null) {
            optionalChecked = useOptionalCheckBox.isChecked();
        }

        // When the box is unchecked, only the flag is cleared; the previously stored username and
        // proxy stay in preferences.
        if (optionalChecked) {
            SharedPreferences pref = ValnorelApp.getInstance().getPrefs();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("login_authentication_username", authenticationUsername);
            editor.putString("login_outbound_proxy", outboundProxy);
            editor.putBoolean("login_optional_is_checked", optionalChecked);
            editor.apply();
        } else {
            ValnorelApp.getInstance().getPrefs().edit().putBoolean("login_optional_is_checked", false).apply();
        }
    }

    public void setListener(OptionalParametersListener listener) {
        this.listener = listener;
    }

    public interface OptionalParametersListener {
        void onParametersEntered(String authenticationUsername, String outboundProxy);

        void onParametersSkipped();
    }
}
