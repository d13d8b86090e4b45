/*
 * Binds the SIP-specific part of an account editing screen built on AccountPreferenceBase.
 * bindPreferences looks up each preference and wires listeners that record touched keys in
 * pendingKeys. loadAccount and resetForm fill the form from an AccountConfig or from resource
 * defaults, and applyFormToAccount copies the form back into a config. STUN server, port and
 * refresh period are mirrored in the savedStun fields, so returning to custom STUN mode shows the
 * cached values. Video codec rows edited in CodecActivity come back through onActivityResult and
 * are written to the database in onAccountSaved, once the account id is known.
 */
package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.voxsun.www.R;
import com.valnorel.android.context.database.model.ParcelEntry;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.CodecActivity;
import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;

import java.util.ArrayList;

/**
 * SIP account settings screen. It binds the SIP-specific preferences, copies them to and from
 * AccountConfig, and stores edited video codec rows when the account is saved.
 */
public class SipPreferencesFragment extends AccountPreferenceBase implements SrtpDialog.SrtpDialogListener {

    /**
     * Static final, so it is evaluated once at class load; changing the debug level later does not
     * switch these log calls on or off.
     */
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

    private CheckBoxPreference rportForSignallingPref;
    private CheckBoxPreference rportForMediaPref;
    private EditTextPreference authenticationUserPref;
    private EditTextPreference outboundProxyPref;
    private ListPreference transportTypePref;
    private ListPreference useStunPref;
    private EditTextPreference stunServerPref;
    private EditTextPreference stunPortPref;
    private EditTextPreference stunRefreshPeriodPref;
    private ListPreference dtmfStylePref;
    private CheckBoxPreference zrtpPref;
    private CheckBoxPreference srtpPref;
    private CheckBoxPreference presencePref;
    private CheckBoxPreference ipv6Pref;
    private ListPreference keepAliveTypePref;
    private EditTextPreference keepAliveIntervalPref;
    private CheckBoxPreference preconditionsPref;
    private CheckBoxPreference userRegEventPref;
    private CheckBoxPreference videoFmtpPref;
    
    private Preference videoCodecPref;

    /**
     * Cache of the custom-mode STUN values. The server and port listeners update it on every edit,
     * the refresh period listener only on a value that passes its range check, and setStunValues
     * replaces all three from an account or from the defaults.
     */
    private String savedStunServer;
    private String savedStunPort;
    private String savedStunRefreshPeriod;

    /**
     * Null until CodecActivity returns a list. While it is null, onAccountSaved writes nothing and
     * the codec screen opens without a list extra.
     */
    private ArrayList <Codec> codecEntries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixes the account type to SIP; getAccountType returns this value.
        account.setType(Protocol.PROTO_SIP);
        if (DBG) {
            Log2.debug("SIPPreferencesFragment", "onCreate");
        }
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String s) {
        super.onPreferenceValueChanged(sharedPreferences, s);
        // Any transport change overwrites the registration expiry text, even a value the user
        // typed. TCP gets the TCP-specific default and every other transport gets the general
        // default.
        if (s.equals(getString(R.string.pref_key_transport_type))) {
            String tranport = sharedPreferences.getString(s, "");
            if (tranport.equals(TransportType.E_TRANSPORT_TCP.toString())) {
                expiryPref.setText(String.valueOf(getResources().getInteger(R.integer.registration_expiry_time_tcp_default)));
            } else {
                expiryPref.setText(String.valueOf(getResources().getInteger(R.integer.registration_expiry_time_default)));
            }
        }

    }

    @Override
    public void onAccountUpdated(AccountConfig oldAcc, AccountConfig updatedAcc) {
        // Booleans are turned into "true"/"false" strings so they go through the same string-based
        // trackChange. Only these six fields are reported by this method.
        trackChange(oldAcc.getName(), updatedAcc.getName(), "name");
        trackChange(oldAcc.getRingtoneUrl(), updatedAcc.getRingtoneUrl(), "ringtone_url");
        trackChange(oldAcc.getDtmfStyle(), updatedAcc.getDtmfStyle(), "dtmf_style");
        trackChange(String.valueOf(oldAcc.isUsePreconditions()), String.valueOf(updatedAcc.isUsePreconditions()), "use_preconditions");
        trackChange(String.valueOf(oldAcc.isEnableUserRegEvent()), String.valueOf(updatedAcc.isEnableUserRegEvent()), "enable_user_reg_event");
        trackChange(String.valueOf(oldAcc.isEnableVideoFmtp()), String.valueOf(updatedAcc.isEnableVideoFmtp()), "enable_video_fmtp");
    }

    @Override
    public void onAccountSaved(int accountId) {
        // Example for a new account saved with id 12: a row still carrying accountId -1 becomes
        // 12, and a row with id 0 gets its id from the database using account 12 and its order.
        // Each row is then updated in account_video_codec under account_codec_id.
        if (codecEntries != null){
            final AccountDatabase db = AccountDatabase.getInstance();
            for (int i = 0, size = codecEntries.size(); i < size; i++) {
                // The cast requires every entry in codecEntries to be an AccountCodecBase.
                AccountCodecBase codec = (AccountCodecBase) codecEntries.get(i);
                if (codec.accountId == -1) {
                    codec.accountId = accountId;
                }
                if (codec.id == 0) {
                    codec.id = db.getAccountVideoCodecId(accountId, codec.order);
                }
                db.updateCodec(codec, "account_video_codec", "account_codec_id");
            }
        }
    }

    @Override
    public Protocol getAccountType() {
        return account.getType();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 6 matches the one used by the video codec preference's click listener. A
        // cancelled result leaves codecEntries and changedKeys as they were.
        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            // This extra key must match the one bindPreferences uses when it sends the list to
            // CodecActivity.
            ParcelEntry parcelCodecs = data.getParcelableExtra("com.voxsun.www.ui.CodecActivity.CodecEntryList");
            codecEntries = parcelCodecs.getEntries();
            // Records the codec list as changed in the inherited changedKeys, even though no
            // preference value moved.
            changedKeys.add("codec_list");
        }
    }

    @Override
    protected void collectValidationErrors(FieldValidator v) {
        super.collectValidationErrors(v);

        v.validateField(transportTypePref);
        v.validateField(useStunPref);
        // The three STUN fields are validated only in custom mode, because other modes disable
        // them and fill them with defaults or blanks. A null mode skips them as well.
        final String stun = useStunPref.getValue();
        if (stun != null) {
            if (stun.equals(StunMode.USE_CUSTOM.toString())) {
                v.validateField(stunServerPref);
                v.validateField(stunPortPref);
                v.validateField(stunRefreshPeriodPref);
            }
        }
        v.validateField(dtmfStylePref);
    }

    @Override
    protected AccountConfig applyFormToAccount(AccountConfig base) {
        base = super.applyFormToAccount(base);
        final Resources res = getResources();
        String value;

        // When this resource flag is set, the username text becomes the authentication user and
        // the authentication user field is ignored.
        if (res.getBoolean(R.bool.use_username_as_authentication_user)) {
            base.setAuthenticationUser(usernamePref.getText().trim());
        } else {
            value = authenticationUserPref.getText();
            if (value != null) {
                base.setAuthenticationUser(value.trim());
            }
        }
        // Each text field is null-checked before trimming; a null leaves the value already in base
        // unchanged.
        value = outboundProxyPref.getText();
        if (value != null) {
            base.setOutboundProxy(value.trim());
        }
        // List values and the keep-alive interval are trimmed without a null check, so those
        // preferences need a value before this runs; resetForm gives each of them a default.
        base.setTransportType(transportTypePref.getValue().trim());
        base.setUseStun(useStunPref.getValue().trim());
        // The STUN texts are copied whatever the STUN mode. In no-STUN mode the config therefore
        // receives the blank strings written by updateStunFields or applyStunSettings.
        value = stunServerPref.getText();
        if (value != null) {
            base.setStunServer(value.trim());
        }
        value = stunPortPref.getText();
        if (value != null) {
            base.setStunPort(value.trim());
        }
        value = stunRefreshPeriodPref.getText();
        if (value != null) {
            base.setStunRefreshPeriod(value.trim());
        }
        base.setDtmfStyle(dtmfStylePref.getValue().trim());
        base.setUseRportForSignaling(rportForSignallingPref.isChecked());
        base.setUseRportForMedia(rportForMediaPref.isChecked());
        base.setUseZtrp(zrtpPref.isChecked());
        base.setUseStrp(srtpPref.isChecked());
        base.setEnablePresence(presencePref.isChecked());
        base.setEnableIPv6(ipv6Pref.isChecked());
        base.setKeepAliveType(keepAliveTypePref.getValue().trim());
        base.setKeepAliveTimeOut(keepAliveIntervalPref.getText().trim());
        base.setUsePreconditions(preconditionsPref.isChecked());
        base.setEnableUserRegEvent(userRegEventPref.isChecked());
        base.setEnableVideoFmtp(videoFmtpPref.isChecked());

        return base;
    }

    @Override
    protected void resetForm() {
        super.resetForm();
        final Resources res = getResources();
        authenticationUserPref.setText(getString(R.string.authentication_user_default));
        outboundProxyPref.setText(getString(R.string.outbound_proxy_default));
        transportTypePref.setValue(getString(R.string.transport_type_default));
        useStunPref.setValue(getString(R.string.enable_stun_default));
        // As loadAccount does: the STUN fields are editable only in custom mode.
        setStunFieldsEnabled(getString(R.string.enable_stun_default));
        stunServerPref.setText(getString(R.string.stun_server_default));
        stunPortPref.setText(String.valueOf(res.getInteger(R.integer.stun_port_default)));
        stunRefreshPeriodPref.setText(String.valueOf(res.getInteger(R.integer.stun_refresh_period_default)));

        // The cache gets the same defaults as the fields, so switching to custom right after a
        // reset shows the defaults and not values left from an earlier account.
        setStunValues(getString(R.string.stun_server_default), String.valueOf(res.getInteger(R.integer.stun_port_default)),
                String.valueOf(res.getInteger(R.integer.stun_refresh_period_default)));

        rportForSignallingPref.setChecked(res.getBoolean(R.bool.enable_rport_for_signalling_default));
        rportForMediaPref.setChecked(res.getBoolean(R.bool.enable_rport_for_media_default));
        dtmfStylePref.setValue(getString(R.string.dtmf_style_default));

        // A locked outbound proxy replaces the default set above; bindPreferences disables the
        // field under the same flag.
        if (res.getBoolean(R.bool.outbound_proxy_lock_field)) {
            final String lockedValue = res.getString(R.string.outbound_proxy_lock_value);
            outboundProxyPref.setText(lockedValue);
        }

        zrtpPref.setChecked(res.getBoolean(R.bool.enable_zrtp_default));
        srtpPref.setChecked(res.getBoolean(R.bool.enable_srtp_default));
        presencePref.setChecked(res.getBoolean(R.bool.enable_presence_default));
        ipv6Pref.setChecked(res.getBoolean(R.bool.enable_ipv6_default));
        keepAliveTypePref.setValue(getString(R.string.keep_alive_time_out_default));

        // The interval default follows the default transport, which the transport field was just
        // reset to. UDP gets the UDP interval and any other transport gets the TCP interval.
        if (getString(R.string.transport_type_default).equals(TransportType.E_TRANSPORT_UDP.toString())) {
            keepAliveIntervalPref.setText(getString(R.string.keep_alive_value_udp_default));
        } else {
            keepAliveIntervalPref.setText(getString(R.string.keep_alive_value_tcp_default));
        }

        preconditionsPref.setChecked(res.getBoolean(R.bool.enable_user_preconditions_default));
        userRegEventPref.setChecked(res.getBoolean(R.bool.enable_subscribe_for_register_default));
        videoFmtpPref.setChecked(res.getBoolean(R.bool.enable_video_fmtp_default));
    }

    @Override
    protected void loadAccount(AccountConfig acc) {
        super.loadAccount(acc);
        authenticationUserPref.setText(acc.getAuthenticationUser());
        outboundProxyPref.setText(acc.getOutboundProxy());
        transportTypePref.setValue(acc.getTransportType());
        useStunPref.setValue(acc.getUseStun());
        // Editing is enabled to match the account's STUN mode; a null mode leaves enablement as it
        // was.
        setStunFieldsEnabled(acc.getUseStun());
        // The cache is first seeded with the account's stored STUN values. applyStunSettings keeps
        // them in custom mode and replaces them with the resource defaults in default and no-STUN
        // modes.
        setStunValues(acc.getStunServer(), acc.getStunPort(), acc.getStunRefreshPeriod());
        applyStunSettings(acc);
        rportForSignallingPref.setChecked(acc.isUseRportForSignaling());
        rportForMediaPref.setChecked(acc.isUseRportForMedia());
        dtmfStylePref.setValue(acc.getDtmfStyle());
        zrtpPref.setChecked(acc.isUseZtrp());
        srtpPref.setChecked(acc.isUseStrp());
        presencePref.setChecked(acc.isEnablePresence());
        ipv6Pref.setChecked(acc.isEnableIPv6());
        keepAliveTypePref.setValue(acc.getKeepAliveType());
        keepAliveIntervalPref.setText(acc.getKeepAliveTimeOut());
        preconditionsPref.setChecked(acc.isUsePreconditions());
        userRegEventPref.setChecked(acc.isEnableUserRegEvent());
        videoFmtpPref.setChecked(acc.isEnableVideoFmtp());
    }

    @Override
    protected void bindPreferences() {
        // The fields assigned here are used by loadAccount, resetForm and applyFormToAccount, so
        // those need this method to have run first.
        super.bindPreferences();
        authenticationUserPref = (EditTextPreference) findPreference(getString(R.string.pref_key_authentication_user));
        authenticationUserPref.setOnPreferenceChangeListener(this);

        outboundProxyPref = (EditTextPreference) findPreference(getString(R.string.pref_key_outbound_proxy));
        outboundProxyPref.getEditText().setHint(R.string.pref_hint_host);
        outboundProxyPref.setOnPreferenceChangeListener(this);
        outboundProxyPref.setEnabled(true);

        transportTypePref = (ListPreference) findPreference(getString(R.string.pref_key_transport_type));
        transportTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The change is always accepted. Choosing TLS while rport for signalling is off
                // also opens the dialog that offers to turn rport on.
                pendingKeys.add(preference.getKey());
                if (o.toString().equals(TransportType.E_TRANSPORT_TLS.toString())) {
                    if (!rportForSignallingPref.isChecked()) {
                        showTlsDialog();
                    }
                }
                return true;
            }
        });
        // Entries and entry values are replaced together, so the labels stay aligned with their
        // stored values.
        if (FeatureAvailability.isGoldTransportAvailable()) {
            transportTypePref.setEntries(R.array.pref_select_transport_type_gold);
            transportTypePref.setEntryValues(R.array.pref_select_transport_type_values_gold);
        }

        // STUN server, port and refresh period
        stunServerPref = (EditTextPreference) findPreference(getString(R.string.pref_key_stun_server));
        // Besides marking the key as pending, each edit updates the cache that updateStunFields
        // restores when the mode returns to custom.
        stunServerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                pendingKeys.add(preference.getKey());
                savedStunServer = o.toString().trim();
                return true;
            }
        });

        stunPortPref = (EditTextPreference) findPreference(getString(R.string.pref_key_stun_port));
        stunPortPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                pendingKeys.add(preference.getKey());
                savedStunPort = o.toString().trim();
                return true;
            }
        });

        stunRefreshPeriodPref = (EditTextPreference) findPreference(getString(R.string.pref_key_stun_refresh_period));
        stunRefreshPeriodPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Null, blank, non-numeric and out-of-range input all show the same toast and
                // return false, so the preference keeps its old value. Only 20 to 3600 inclusive
                // is accepted: "15" is refused, "abc" parses as 0 and is refused, and " 60 " is
                // trimmed and stored.
                boolean result = false;
                int stunRefreshValue;
                if(o == null) {
                    AppUtils.showToast(R.string.stun_refresh_period_value);
                } else {
                    String stunValue = o.toString().trim();
                    if (!stunValue.isEmpty()) {
                        try {
                            stunRefreshValue = Integer.valueOf(stunValue);
                        } catch (NumberFormatException e) {
                            // Text that is not a number, or too large for an int, becomes 0, which
                            // fails the range check below.
                            stunRefreshValue = 0;
                        }
                        if (stunRefreshValue >= 20 && stunRefreshValue <= 3600) {
                            pendingKeys.add(preference.getKey());
                            savedStunRefreshPeriod = o.toString().trim();
                            result = true;
                        } else {
                            AppUtils.showToast(R.string.stun_refresh_period_value);
                        }
                    } else {
                        AppUtils.showToast(R.string.stun_refresh_period_value);
                    }   
                }
                return result;
            }
        });

        useStunPref = (ListPreference) findPreference(getString(R.string.pref_key_use_stun));
        useStunPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Only the mode key is added to pendingKeys here, although updateStunFields
                // rewrites the three STUN fields for the new mode.
                final String newValue = o.toString();
                setStunFieldsEnabled(newValue);
                pendingKeys.add(preference.getKey());
                updateStunFields(newValue);

                return true;
            }
        });

        rportForSignallingPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_use_rport_for_signalling));
        rportForSignallingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                pendingKeys.add(preference.getKey());
                return true;
            }
        });

        rportForMediaPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_use_rport_for_media));
        rportForMediaPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                pendingKeys.add(preference.getKey());
                return true;
            }
        });

        dtmfStylePref = (ListPreference) findPreference(getString(R.string.pref_key_dtmf_style));

        final Resources res = getResources();
        // This check runs after the unconditional setEnabled(true) above, so a locked proxy field
        // stays disabled.
        if (res.getBoolean(R.bool.outbound_proxy_lock_field)) {
            outboundProxyPref.setEnabled(false);
        }

        zrtpPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_zrtp_enable));
        zrtpPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Returning false when ZRTP is unavailable makes the framework keep the checkbox's
                // old state, and nothing is added to pendingKeys.
                boolean allow = false;
                if (FeatureAvailability.isZrtpAvailable()) {
                    allow = true;
                    pendingKeys.add(preference.getKey());
                }
                return allow;
            }
        });

        videoCodecPref = findPreference(getString(R.string.pref_key_video_codec_settings));
        videoCodecPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), CodecActivity.class);
                intent.putExtra("account_id", account.getAccountId());
                intent.putExtra("codec_type", "video_codec");

                // After a first visit, the list returned earlier is sent back, so the second visit
                // starts from the edited rows.
                if (codecEntries != null) {
                    ParcelEntry pc = new ParcelEntry(codecEntries);
                    intent.putExtra("com.voxsun.www.ui.CodecActivity.CodecEntryList", pc);
                }
                startActivityForResult(intent, 6);
                return true;
            }
        });
        // Without video support the preference is disabled, so the codec screen cannot be opened.
        if (!FeatureAvailability.isVideoAvailable()) {
            videoCodecPref.setEnabled(false);
        }

        srtpPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_srtp_enable));
        srtpPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                pendingKeys.add(preference.getKey());
                // o is the new checkbox state. Only turning SRTP on while the transport is not TLS
                // opens the SRTP dialog; the change is accepted either way.
                if ((Boolean) o) {
                    if (!transportTypePref.getValue().equals(TransportType.E_TRANSPORT_TLS.toString())) {
                        showSrtpDialog();
                    }
                }

                return true;
            }
        });
        // SRTP availability sets the enabled state only here; there is no check in the listener as
        // there is for ZRTP and presence.
        srtpPref.setEnabled(FeatureAvailability.isSrtpAvailable());

        presencePref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_presence));
        presencePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Same rule as ZRTP: when presence is unavailable the change is refused and not
                // recorded.
                boolean allow = false;
                if (FeatureAvailability.isPresenceAvailable()) {
                    allow = true;
                    pendingKeys.add(preference.getKey());
                }
                return allow;
            }
        });

        keepAliveTypePref = (ListPreference) findPreference(getString(R.string.pref_key_keep_alive_type));
        keepAliveTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                pendingKeys.add(preference.getKey());
                return true;
            }
        });

        keepAliveIntervalPref = (EditTextPreference) findPreference(getString(R.string.pref_key_keep_alive_custom_interval));
        keepAliveIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                pendingKeys.add(preference.getKey());
                return true;
            }
        });

        ipv6Pref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_ipv6));
        ipv6Pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                pendingKeys.add(preference.getKey());
                return true;
            }
        });

        // dtmfStylePref and these three checkboxes get no change listener, so their edits are not
        // added to pendingKeys, though applyFormToAccount still reads them.
        preconditionsPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_use_preconditions));
        userRegEventPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_user_reg_event));
        videoFmtpPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_video_fmtp));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DBG) {
            Log2.debug("SIPPreferencesFragment", "onDestroy");
        }
    }

    @Override
    public int getPreferencesResId() {
        return R.xml.sip_preferences;
    }

    /**
     * After super.onResume, the presence and ZRTP checkboxes are cast to CheckBoxPreferenceWrapper
     * and redrawn on every resume, so the XML must declare both with that type.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DBG) {
            Log2.debug("SIPPreferencesFragment", "onResume");
        }
        
        ((CheckBoxPreferenceWrapper)presencePref).redraw();
        ((CheckBoxPreferenceWrapper)zrtpPref).redraw();
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_label_sip_account;
    }

    @Override
    public void onTlsConfirmed(Dialog dialog) {
        // setValue does not run the transport change listener, so the rport check and its dialog
        // are repeated here, and the transport key is not added to pendingKeys.
        transportTypePref.setValue(TransportType.E_TRANSPORT_TLS.toString());
        dialog.dismiss();

        if (!rportForSignallingPref.isChecked()) {
            showTlsDialog();
        }
    }

    @Override
    public void onTlsCancelled(Dialog dialog) {
        dialog.dismiss();
    }

    /**
     * Buttons of the TLS prompt: accept turns rport for signalling on and decline turns it off,
     * and both dismiss the dialog. setChecked does not run the rport change listener, so neither
     * button adds that key to pendingKeys.
     */
    class RportAcceptListener implements PreferenceDialog.DialogButtonAction {

        private RportAcceptListener() {}

        @Override
        public void perform(Dialog dialog) {
            rportForSignallingPref.setChecked(true);
            dialog.dismiss();
        }
    }

    class RportDeclineListener implements PreferenceDialog.DialogButtonAction {

        private RportDeclineListener() {}

        @Override
        public void perform(Dialog dialog) {
            rportForSignallingPref.setChecked(false);
            dialog.dismiss();
        }
    }

    private void showTlsDialog() {
        final String msg = getString(R.string.tls_dialog_msg);
        // Button 1 is wired to accept and button 2 to decline.
        final PreferenceDialog.DialogButton acceptButton = new PreferenceDialog.DialogButton(getTlsPositiveText(), new RportAcceptListener());
        final PreferenceDialog.DialogButton declineButton = new PreferenceDialog.DialogButton(getTlsNegativeText(), new RportDeclineListener());


        TextPreferenceDialog tlsDialog = new NoTitlePreferenceDialog(getActivity());
        tlsDialog.setText(msg);
        tlsDialog.setButton1(acceptButton);
        tlsDialog.setButton2(declineButton);
        tlsDialog.show();
    }

    private String getTlsPositiveText() {
        return getString(R.string.tls_dialog_positive_button_msg);
    }

    private String getTlsNegativeText() {
        return getString(R.string.tls_dialog_negative_button_msg);
    }

    private void showSrtpDialog() {
        SrtpDialog srtpDialog = new SrtpDialog(getActivity(), this);
        srtpDialog.show(getActivity().getFragmentManager());
    }

    /**
     * Cached values are used for custom mode, resource defaults for default mode and blanks for no
     * STUN; any other value leaves the fields as they are. The cache itself is not changed here.
     */
    private void updateStunFields(String newValue) {
        if (newValue.equals(StunMode.USE_CUSTOM.toString())) {
            //use cached stun values in case a change of preference was made
            stunServerPref.setText(savedStunServer);
            stunPortPref.setText(savedStunPort);
            stunRefreshPeriodPref.setText(savedStunRefreshPeriod);
        } else if (newValue.equals(StunMode.USE_DEFAULT.toString())) {
            stunServerPref.setText(getString(R.string.stun_server_default));
            stunPortPref.setText(String.valueOf(getResources().getInteger(R.integer.stun_port_default)));
            stunRefreshPeriodPref.setText(String.valueOf(getResources().getInteger(R.integer.stun_refresh_period_default)));
        } else if (newValue.equals(StunMode.NO.toString())) {
            stunServerPref.setText("");
            stunPortPref.setText("");
            stunRefreshPeriodPref.setText("");
        }
    }

    /**
     * Only custom mode makes the three STUN fields editable; every other mode disables them, and
     * null changes nothing.
     */
    private void setStunFieldsEnabled(String newValue) {
        if (newValue != null) {
            if (newValue.equals(StunMode.USE_CUSTOM.toString())) {
                stunServerPref.setEnabled(true);
                stunPortPref.setEnabled(true);
                stunRefreshPeriodPref.setEnabled(true);
            } else {
                stunServerPref.setEnabled(false);
                stunPortPref.setEnabled(false);
                stunRefreshPeriodPref.setEnabled(false);
            }
        }
    }

    /**
     * Unlike updateStunFields, the default and no-STUN branches also reset the cache to the
     * resource defaults. A loaded account in no-STUN mode that is switched to custom therefore
     * shows the defaults.
     */
    private void applyStunSettings(AccountConfig acc) {
        final String useStun = acc.getUseStun();
        if(useStun.equals(StunMode.USE_CUSTOM.toString())) {
            stunServerPref.setText(acc.getStunServer());
            stunPortPref.setText(acc.getStunPort());
            stunRefreshPeriodPref.setText(acc.getStunRefreshPeriod());
        } else if(useStun.equals(StunMode.USE_DEFAULT.toString())){
            final Resources res = getResources();
            stunServerPref.setText(getString(R.string.stun_server_default));
            stunPortPref.setText(String.valueOf(res.getInteger(R.integer.stun_port_default)));
            stunRefreshPeriodPref.setText(String.valueOf(res.getInteger(R.integer.stun_refresh_period_default)));
            setStunValues(getString(R.string.stun_server_default), String.valueOf(res.getInteger(R.integer.stun_port_default)),
                    String.valueOf(res.getInteger(R.integer.stun_refresh_period_default)));
        } else if(useStun.equals(StunMode.NO.toString())) {
            final Resources res = getResources();
            setStunValues(getString(R.string.stun_server_default), String.valueOf(res.getInteger(R.integer.stun_port_default)),
                    String.valueOf(res.getInteger(R.integer.stun_refresh_period_default)));
            stunServerPref.setText("");
            stunPortPref.setText("");
            stunRefreshPeriodPref.setText("");
        }
    }

    /**
     * Replaces all three cached values together; the field texts are left as they are.
     */
    private void setStunValues(String stunServer, String stunPort, String stunRefreshPeriod) {
        savedStunServer = stunServer;
        savedStunPort = stunPort;
        savedStunRefreshPeriod = stunRefreshPeriod;
    }
}
