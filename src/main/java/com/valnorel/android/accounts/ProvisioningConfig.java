/*
 * Turns a parsed provisioning document into a list of AccountConfig objects, one per account
 * entry. getAccountList first checks the provisioning version and customer SID, applies the
 * diagnostics setting, then fills each AccountConfig field by field through small parse helpers.
 * Each helper turns raw XML text into a typed value and falls back to a default when the value is
 * absent or unrecognised. Every problem a helper finds is written into a per-account map of
 * setting label to offending value, and getUnavalableValues exposes those maps afterwards. Some
 * steps also write shared preferences or start services as side effects.
 */
package com.valnorel.android.accounts;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnorel.LicenseFactory;
import valnorel.ProvisioningException;
import valnorel.Log2;
import valnorel.AppUtils;
import valnorel.NumberRewritingEntry;
import valnorel.KeepAliveMode;
import valnorel.VoipContext;
import valnorel.Codec;
import valnorel.ServiceException;
import valnorel.DtmfMode;
import valnorel.Protocol;
import valnorel.TransportType;
import valnorel.StunMode;
import valnorel.AccountConfig;
import valnorel.CodecData;
import valnorel.CodecWrapper;
import valnorel.AccountCodecBase;
import valnorel.FeatureFlags;

/**
 * Single-use translator bound to one ProvisioningXml, so getUnavalableValues only makes sense
 * after getAccountList has run on the same instance.
 */
public class ProvisioningConfig {
    private static final String LOG_TAG = "ProvisioningConfig";
    private ProvisioningXml xml;
    /**
     * These lowercase tokens are what getTimeMode and getKeepAliveMode return, and callers compare
     * against them with case-sensitive equals, so the parsers must always return these exact
     * constants.
     */
    private static final String STRING_DEFAULT = "default";
    private static final String STRING_CUSTOM = "custom";
    private static final String STRING_DISABLED = "disabled";

    /**
     * Keyed by the account's position in the XML list, which is also its index in the returned
     * list; each inner map goes from a localised setting label to the raw bad value or a "missing"
     * message.
     */
    private Map<Integer, Map<String, String>> accountsUnavalableValues = new HashMap<Integer, Map<String, String>>();

    private ValnorelApp app = ValnorelApp.getInstance();

    public ProvisioningConfig(ProvisioningXml xml) {
        super();
        this.xml = xml;
    }

    /**
     * Returns null, not an empty list, when the version is missing or unusable or when the
     * document has no account list; a customer SID mismatch throws instead.
     */
    public List<AccountConfig> getAccountList() throws ProvisioningException {
        List<AccountConfig> accountList = null;
        List<AccountConfig> defaultAccountList = new ArrayList<AccountConfig>();

        // a missing or non-numeric provisioning version only shows a toast and returns no accounts
        String provVersion = this.xml.getProvVersion();

        if (provVersion == null || provVersion.equals("")) {
            AppUtils.showLongToast(R.string.provisioning_version_is_missing);
            return accountList;
        }
        // Dots are removed so a dotted version becomes one integer, e.g. "1.1.3" becomes "113",
        // which versionSpecificUpdates later compares with 113.
        provVersion = provVersion.replace(".", "").trim();
        // check if provisioned provVersion is integer
        if (!isInteger(provVersion)) {
            AppUtils.showLongToast(R.string.provisioning_version_is_missing);
            return accountList;
        }

        String customerSid = this.xml.getCustomerSid();

        // A null SID skips the check entirely. Otherwise, when the predefined SID resource is
        // non-empty, the SID must equal either it or the test SID, or provisioning fails with the
        // mismatch message.
        if (customerSid != null) {
            if (!app.getResources().getString(R.string.predefined_qr_customer_sid).equals("")
                    && !customerSid.equals(app.getResources().getString(R.string.predefined_qr_customer_sid))
                    && !customerSid.equals(app.getResources().getString(R.string.valnorel_test_qr_customer_sid))) {
                throw new ProvisioningException(app.getString(R.string.toast_qr_provider_mismatch));
            }
        }

        // Diagnostics are applied before any accounts are parsed, so the debug-log preference
        // changes even when the account list later turns out to be null.
        setDiagnostic();

        List<AccountXml> accountsFromProvXml = this.xml.getAccountList();

        if (accountsFromProvXml != null) {
            accountList = defaultAccountList;
            for (int i = 0; i < accountsFromProvXml.size(); i++) {
                AccountXml account = accountsFromProvXml.get(i);
                AccountConfig accountConfig = new AccountConfig();
                // Shared by all helpers for this one account and stored under index i once the
                // account is fully built.
                Map<String, String> unavalableValue = new HashMap<String, String>();
                accountConfig.setAccountId(-1);
                accountConfig.setCustomerSid(customerSid);

                accountConfig.setName(getPrimaryValue(account.getAccountName(), app.getString(R.string.pref_label_account_name), unavalableValue));
                accountConfig.setUsername(getPrimaryValue(account.getUsername(), app.getString(R.string.pref_label_username), unavalableValue));
                accountConfig.setPassword(getPrimaryValue(account.getPassword(), app.getString(R.string.pref_label_password), unavalableValue));
                // An unrecognised or missing protocol yields PROTO_UNKNOWN; such an account gets
                // neither host, SIP nor IAX fields, but is still added to the list.
                Protocol accountType = getAccountType(account.getProtocol(), unavalableValue);
                accountConfig.setType(accountType);

                // A locked host ignores the XML entirely; otherwise SIP takes its host from the
                // SIP domain and IAX from the IAX2 host.
                if (app.getResources().getBoolean(R.bool.lock_host_field)) {
                    accountConfig.setHost(app.getResources().getString(R.string.lock_host_value));
                } else {
                    if (accountType.equals(Protocol.PROTO_SIP)) {
                        accountConfig.setHost(getPrimaryValue(account.getSipDomain(), app.getString(R.string.pref_label_host), unavalableValue));
                    } else if (accountType.equals(Protocol.PROTO_IAX)) {
                        accountConfig.setHost(getPrimaryValue(account.getIax2Host(), app.getString(R.string.pref_label_host), unavalableValue));
                    }
                }

                if (accountType.equals(Protocol.PROTO_SIP)) {
                    accountConfig.setAuthenticationUser(getStringValue(account.getSipAuthUsername()));


                    // Boolean.parseBoolean gives false for null or any text other than "true" in
                    // any case, so the XML proxy is used only when the lock flag is off and the
                    // flag reads true; in every other case the locked value is stored.
                    Boolean showOutboundProxy = Boolean.parseBoolean(account.getSipUseOutboundProxy());
                    if (app.getResources().getBoolean(R.bool.outbound_proxy_lock_field) == false && showOutboundProxy) {
                        accountConfig.setOutboundProxy(getStringValue(account.getSipOutboundProxy()));
                    } else {
                        accountConfig.setOutboundProxy(app.getResources().getString(R.string.outbound_proxy_lock_value));
                    }
                    accountConfig.setCallerId(getStringValue(account.getSipCallerId()));
                    // The transport must be set here before setKeepAlive and
                    // setRegistratrionExpireTime run, because both read it back from accountConfig
                    // to choose their defaults.
                    TransportType transportType = getTransportType(account.getSipTransportType(), app.getString(R.string.pref_label_transport_type), unavalableValue);
                    accountConfig.setTransportType(transportType.toString());
                    StunMode stunType = getStunType(account.getStun().getUseStun(), app.getString(R.string.pref_label_use_stun), unavalableValue);
                    accountConfig.setUseStun(stunType.toString());
                    // Server, port and refresh period are read only for custom STUN; for default
                    // or disabled STUN those fields are left unset.
                    if (stunType.equals(StunMode.USE_CUSTOM)) {
                        accountConfig.setStunServer(getPrimaryValue(account.getStun().getStunHost(), app.getString(R.string.pref_label_stun_server), unavalableValue));
                        accountConfig.setStunPort(getStunPort(account.getStun().getStunPort(), app.getString(R.string.pref_label_stun_port), unavalableValue));
                        accountConfig.setStunRefreshPeriod(getTime(account.getStun().getStunRefreshPeriod(), app.getString(R.string.pref_label_stun_refresh_period), unavalableValue));
                    }
                    accountConfig.setUseRportForSignaling(getBooleanValue(account.getSipUseRport(), app.getString(R.string.pref_label_use_rport_for_signalling), unavalableValue));
                    accountConfig.setUseRportForMedia(getBooleanValue(account.getSipUseRportMedia(), app.getString(R.string.pref_label_use_rport_for_media), unavalableValue));
                    DtmfMode dtmfStyle = getDTMFType(account.getSopDtmfStyle(), app.getString(R.string.pref_label_dtmf_style), unavalableValue);
                    accountConfig.setDtmfStyle(dtmfStyle.toString());

                    setPresence(account, accountConfig, unavalableValue);
                    setKeepAlive(account, accountConfig, unavalableValue);

                    accountConfig.setUseStrp(getSRTP(account.getSipSrtpMode(), app.getString(R.string.pref_label_srtp_enable), unavalableValue));
                    accountConfig.setUsePreconditions(getBooleanValue(account.getUsePreconditions(), app.getString(R.string.pref_label_use_preconditions), unavalableValue));
                    accountConfig.setEnableUserRegEvent(getBooleanValue(account.getEnableUseRegEvent(), app.getString(R.string.pref_label_enable_user_reg_event), unavalableValue));
                    // IPv6 is turned off for every SIP account regardless of the document.
                    accountConfig.setEnableIPv6(false);
                } else if (accountType.equals(Protocol.PROTO_IAX)) {
                    accountConfig.setCallerId(getStringValue(account.getIax2CallerId()));
                    accountConfig.setContext(getStringValue(account.getIax2Context()));
                    accountConfig.setCallerNumber(getStringValue(account.getIax2CallerNumber()));
                }
                // Runs for both protocols; for IAX it never reads the transport type, which IAX
                // accounts never set.
                setRegistratrionExpireTime(account, accountType, accountConfig, unavalableValue);
                accountConfig.setEnableOnStart(getBooleanValue(account.getRegisterOnStartup(), app.getString(R.string.pref_label_enable_on_start), unavalableValue));

                accountConfig.setBalanceUrl(app.getResources().getBoolean(R.bool.enable_provisioning_balance) ? account.getBalanceUrl() : null);
                accountConfig.setRateUrl(app.getResources().getBoolean(R.bool.enable_provisioning_rate) ? account.getRateUrl() : null);

                accountConfig.setBalanceUrl(app.getResources().getBoolean(R.bool.enable_provisioning_balance) ? getStringValue(account.getBalanceUrl()) : null);
                accountConfig.setRateUrl(app.getResources().getBoolean(R.bool.enable_provisioning_rate) ? getStringValue(account.getRateUrl()) : null);
                accountConfig.setVoicemailExtensions(getStringValue(account.getVoicemailCheckExtension()));

                accountConfig.setNumberRewritingEntry(getNumberRewritingValues(account, unavalableValue));

                // the token is appended to the token url
                String token = account.getToken();
                String tokenUrl = account.getTokenUrl();
                // The token is concatenated directly onto the URL with no separator, e.g. "base/"
                // and "abc" give "base/abc"; if either is null or empty, no token URL is stored.
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(tokenUrl)) {
                    tokenUrl += token;
                    accountConfig.setTokenUrl(tokenUrl);
                }

                accountConfig.setCodecList(getCodecList(account.getCodecList()));
                accountConfig.setEnablePushNotification(getBooleanValue(account.getEnablePushNotifications(), app.getString(R.string.pref_label_enable_push_notification), unavalableValue));

                // Runs last so that settings which depend on the provisioning version can override
                // or add to what was set above.
                versionSpecificUpdates(provVersion, accountConfig, account, accountType, unavalableValue);

                accountList.add(accountConfig);
                // Written only after the account is complete, so every helper's findings for this
                // account are included.
                accountsUnavalableValues.put(i, unavalableValue);
            }
        }

        return accountList;
    }

    public Map<Integer, Map<String, String>> getUnavalableValues() {
        return accountsUnavalableValues;
    }

    /**
     * provVersion has already been stripped of dots, so the second strip changes nothing. Below
     * 113 (e.g. "1.1.2" gives 112), SIP accounts get the resource default for video fmtp and no
     * ZRTP setting. From 113 up, both are read from the XML.
     */
    private void versionSpecificUpdates(String provVersion, AccountConfig accountConfig, AccountXml account, Protocol accountType, Map<String, String> unavalableValue) {
        int currentVersion = Integer.valueOf(provVersion.replace(".", "").trim());
        if (currentVersion < 113) {
            if (accountType.equals(Protocol.PROTO_SIP)) {
                accountConfig.setEnableVideoFmtp(app.getResources().getBoolean(R.bool.enable_video_fmtp_default));
            }
        } else {
            if (accountType.equals(Protocol.PROTO_SIP)) {
                accountConfig.setEnableVideoFmtp(getBooleanValue(account.getEnabledVideoFmtp(), app.getString(R.string.pref_label_enable_video_fmtp), unavalableValue));
                setZrtp(account.getZrtpXml(), accountConfig, unavalableValue);
            }
        }
    }

    /**
     * @param accountProviesValue value that user provides
     * @param settingsKey         key of the option
     * @param unavalableValue     unavalable values
     * @return returns the provided value; a missing or blank value is recorded as unavalable
     */
    private String getPrimaryValue(String accountProviesValue, String settingsKey, Map<String, String> unavalableValue) {
        // The raw value is returned unchanged, even when null or blank; the only effect of a
        // missing value is the entry recorded in the map.
        String result = accountProviesValue;
        if (result == null || result.trim().equals("")) {
            unavalableValue.put(settingsKey, ValnorelApp.getInstance().getString(R.string.provisioning_missing_value));
        }
        return result;
    }

    /**
     * @param accountProviesValue value that user provides
     * @return returns the provided value, or an empty string if it is not set
     */
    private String getStringValue(String accountProviesValue) {
        String result = accountProviesValue;
        if (result == null) {
            return "";
        }
        return result;
    }

    /**
     * Only "true" or "false" in any case is accepted. Null gives false and records nothing, while
     * other text such as "yes" also gives false but records "yes" under settingsKey.
     */
    private boolean getBooleanValue(String accountProvidedValue, String settingsKey, Map<String, String> unavalableValue) {
        boolean result = false;
        if (accountProvidedValue != null) {
            if (accountProvidedValue.equalsIgnoreCase("true") || accountProvidedValue.equalsIgnoreCase("false")) {
                result = Boolean.valueOf(accountProvidedValue);
            } else {
                unavalableValue.put(settingsKey, accountProvidedValue);
            }
        }
        return result;
    }

    private Protocol getAccountType(String protocolUserProvides, Map<String, String> unavalableValue) {
        Protocol acType = Protocol.PROTO_UNKNOWN;
        if (protocolUserProvides == null) {
            // A missing protocol is recorded as missing, while an unknown one such as "H323" is
            // recorded with its raw text; both cases keep PROTO_UNKNOWN.
            unavalableValue.put(ValnorelApp.getInstance().getString(R.string.accoutn_type), ValnorelApp.getInstance().getString(R.string.provisioning_missing_value));
        } else if (protocolUserProvides.equalsIgnoreCase("SIP")) {
            acType = Protocol.PROTO_SIP;
        } else if (protocolUserProvides.equalsIgnoreCase("IAX2")) {
            acType = Protocol.PROTO_IAX;
        } else {
            unavalableValue.put(ValnorelApp.getInstance().getString(R.string.accoutn_type), protocolUserProvides);
        }
        return acType;
    }

    /**
     * Accepts any text that Integer.parseInt can read, negatives included; anything else is
     * recorded as given (null included) and replaced by the registration_expiry_time_default
     * integer resource as a string.
     */
    private String getTime(String timeUserProvides, String settingsKey, Map<String, String> unavalableValue) {
        String time = timeUserProvides;
        if (time == null || !isInteger(time)) {
            unavalableValue.put(settingsKey, time);
            time = String.valueOf(app.getResources().getInteger(R.integer.registration_expiry_time_default));
        }
        return time;
    }

    private TransportType getTransportType(String transportTypeUserProvides, String settingsKey, Map<String, String> unavalableValue) {
        // UDP is the fallback for a missing or unknown value, and also for TLS when the feature
        // flag says TLS is not supported; in that case a not-supported note is recorded instead of
        // the raw value.
        TransportType trPort = TransportType.E_TRANSPORT_UDP;
        if (transportTypeUserProvides == null) {
            unavalableValue.put(settingsKey, ValnorelApp.getInstance().getString(R.string.provisioning_missing_value));
        } else if (transportTypeUserProvides.equalsIgnoreCase("UDP")) {
            trPort = TransportType.E_TRANSPORT_UDP;
        } else if (transportTypeUserProvides.equalsIgnoreCase("TCP")) {
            trPort = TransportType.E_TRANSPORT_TCP;
        } else if (transportTypeUserProvides.equalsIgnoreCase("TLS")) {
            if (FeatureFlags.isTlsSupported()) {
                trPort = TransportType.E_TRANSPORT_TLS;
            } else {
                unavalableValue.put(settingsKey, ValnorelApp.getInstance().getString(R.string.transport_type_not_supported));
            }
        } else {
            unavalableValue.put(settingsKey, transportTypeUserProvides);
        }
        return trPort;
    }

    private StunMode getStunType(String useStunUserProvides, String settingsKey, Map<String, String> unavalableValue) {
        // Missing or unknown values fall back to StunMode.NO, which means no STUN server or port
        // is read for that account.
        StunMode stunMode = StunMode.NO;
        if (useStunUserProvides == null) {
            unavalableValue.put(settingsKey, ValnorelApp.getInstance().getString(R.string.provisioning_missing_value));
        } else if (useStunUserProvides.equalsIgnoreCase("DISABLED")) {
            stunMode = StunMode.NO;
        } else if (useStunUserProvides.equalsIgnoreCase("DEFAULT")) {
            stunMode = StunMode.USE_DEFAULT;
        } else if (useStunUserProvides.equalsIgnoreCase("CUSTOM")) {
            stunMode = StunMode.USE_CUSTOM;
        } else {
            unavalableValue.put(settingsKey, useStunUserProvides);
        }
        return stunMode;
    }

    /**
     * Both a missing and an invalid port fall back to the stun_port_default integer resource. The
     * missing case records the missing message, and the invalid case records the raw text, e.g.
     * "80" or "70000".
     */
    private String getStunPort(String removePortUserProvides, String settingsKey, Map<String, String> unavalableValue) {
        String port = removePortUserProvides;
        if (port == null) {
            unavalableValue.put(settingsKey, ValnorelApp.getInstance().getString(R.string.provisioning_missing_value));
            port = String.valueOf(ValnorelApp.getInstance().getResources().getInteger(R.integer.stun_port_default));
        } else if (!isPort(port)) {
            // port must be under 65536
            unavalableValue.put(settingsKey, port);
            port = String.valueOf(ValnorelApp.getInstance().getResources().getInteger(R.integer.stun_port_default));
        }
        return port;
    }

    private DtmfMode getDTMFType(String dtmfTypeUserProvides, String settingsKey, Map<String, String> unavalableValue) {
        // Missing or unrecognised text falls back to E_DTMF_MEDIA_OUTBAND, the same mode as
        // "RFC_2833".
        DtmfMode dtmfMode = DtmfMode.E_DTMF_MEDIA_OUTBAND;
        if (dtmfTypeUserProvides == null) {
            unavalableValue.put(settingsKey, ValnorelApp.getInstance().getString(R.string.provisioning_missing_value));
        } else if (dtmfTypeUserProvides.equalsIgnoreCase("RFC_2833")) {
            dtmfMode = DtmfMode.E_DTMF_MEDIA_OUTBAND;
        } else if (dtmfTypeUserProvides.equalsIgnoreCase("SIP_INFO_NUMERIC")) {
            dtmfMode = DtmfMode.E_DTMF_SIGNALLING_OUTBAND;
        } else if (dtmfTypeUserProvides.equalsIgnoreCase("SIP_INFO_ASCII")) {
            dtmfMode = DtmfMode.E_DTMF_SIGNALLING_OUTBAND_SYMBOLIC;
        } else if (dtmfTypeUserProvides.equalsIgnoreCase("INBAND")) {
            dtmfMode = DtmfMode.E_DTMF_MEDIA_INBAND;
        } else if (dtmfTypeUserProvides.equalsIgnoreCase("DISABLED")) {
            dtmfMode = DtmfMode.E_DTMF_MEDIA_INBAND;
        } else {
            unavalableValue.put(settingsKey, dtmfTypeUserProvides);
        }
        return dtmfMode;
    }

    private boolean getSRTP(String srtpModeUserProvides, String settingsKey, Map<String, String> unavalableValue) {
        boolean useSrtp = false;
        // When SRTP is not supported, the mode is ignored completely: the result is false and
        // nothing is recorded, even for bad or missing input.
        if (FeatureFlags.isSrtpSupported()) {
            if (srtpModeUserProvides == null) {
                unavalableValue.put(settingsKey, ValnorelApp.getInstance().getString(R.string.provisioning_missing_value));
            } else if (srtpModeUserProvides.equalsIgnoreCase("NONE")) {
                // SRTP stays disabled
            } else if (srtpModeUserProvides.equalsIgnoreCase("SDES")) {
                useSrtp = true;
            } else {
                unavalableValue.put(settingsKey, srtpModeUserProvides);
            }
        }
        return useSrtp;
    }

    private List<Codec> getCodecList(List<CodecXml> codecsFromFile) {
        // Each codec entry becomes one CodecWrapper, in document order, with the order value taken
        // from the priority attribute.
        List<Codec> codecList = new ArrayList<Codec>();
        for (int i = 0; i < codecsFromFile.size(); i++) {
            CodecXml codecXml = codecsFromFile.get(i);
            // The unlock runs once for every matching entry with codec id "7", not once per
            // account; it saves a preference flag and then starts a license check.
            if (app.getResources().getBoolean(R.bool.prepaid_limited_codec_unlock)
                    && codecXml.getCodecId().equalsIgnoreCase("7")) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getInstance());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("is_g729_unlocked_with_qr", true);
                editor.apply();

                LicenseFactory.createLicenseChecker().start2();
            }
            AccountCodecBase codec = new CodecWrapper(new CodecData());
            codec.order = codecXml.getPriority();
            // Boolean.valueOf treats null or anything other than "true" in any case as false, so
            // such codecs end up inactive.
            codec.active = Boolean.valueOf(codecXml.getSelected());
            // Integer.valueOf throws NumberFormatException on a non-numeric id; nothing here
            // catches it, so it leaves getAccountList.
            codec.payloadType = Integer.valueOf(codecXml.getCodecId());
            codecList.add(codec);
        }
        return codecList;
    }

    private String getTimeMode(String timeMode, String settingsKey, Map<String, String> unavalableValue) {
        // Unrecognised text is recorded but still yields STRING_DEFAULT, so the caller then
        // applies the default expiry time.
        String result = STRING_DEFAULT;
        if (timeMode == null) {
            unavalableValue.put(settingsKey, ValnorelApp.getInstance().getString(R.string.provisioning_missing_value));
            result = STRING_DEFAULT;
        } else if (timeMode.equalsIgnoreCase(STRING_DEFAULT)) {
            result = STRING_DEFAULT;
        } else if (timeMode.equalsIgnoreCase(STRING_CUSTOM)) {
            result = STRING_CUSTOM;
        } else {
            unavalableValue.put(settingsKey, timeMode);
        }
        return result;
    }

    private void setRegistratrionExpireTime(AccountXml account, Protocol accountType, AccountConfig accountConfig, Map<String, String> unavalableValue) {
        ValnorelApp app = ValnorelApp.getInstance();
        String regTimeMode = getTimeMode(account.getReregistrationMode(), app.getString(R.string.provisioning_missing_reregistration_mode), unavalableValue);
        // With the default mode, SIP accounts choose their expiry by transport: UDP uses the plain
        // default, and TCP and TLS share the TCP default. IAX always uses the plain default.
        if (regTimeMode.equals(STRING_DEFAULT)) {
            if (accountType.equals(Protocol.PROTO_SIP)) {
                if (accountConfig.getTransportType().equals(TransportType.E_TRANSPORT_UDP.toString())) {
                    accountConfig.setRegistrationExpiryTime(String.valueOf(app.getResources().getInteger(R.integer.registration_expiry_time_default)));
                } else if (accountConfig.getTransportType().equals(TransportType.E_TRANSPORT_TCP.toString())) {
                    accountConfig.setRegistrationExpiryTime(String.valueOf(app.getResources().getInteger(R.integer.registration_expiry_time_tcp_default)));
                } else if (accountConfig.getTransportType().equals(TransportType.E_TRANSPORT_TLS.toString())) {
                    accountConfig.setRegistrationExpiryTime(String.valueOf(app.getResources().getInteger(R.integer.registration_expiry_time_tcp_default)));
                }
            } else if (accountType.equals(Protocol.PROTO_IAX)) {
                accountConfig.setRegistrationExpiryTime(String.valueOf(app.getResources().getInteger(R.integer.registration_expiry_time_default)));
            }
        } else if (regTimeMode.equals(STRING_CUSTOM)) {
            // Custom mode reads the reregistration time through getTime, so a non-integer value is
            // recorded and replaced with the default expiry.
            accountConfig.setRegistrationExpiryTime(getTime(account.getReregistrationTime(), app.getString(R.string.pref_label_registration_expiry_time), unavalableValue));
        }
    }

    /**
     * Only called for SIP accounts, after the transport type has been set; it stores a
     * KeepAliveMode name and a timeout string together.
     */
    private void setKeepAlive(AccountXml account, AccountConfig accountConfig, Map<String, String> unavalableValue) {
        ValnorelApp app = ValnorelApp.getInstance();
        String keepAliveMode = getKeepAliveMode(account.getSipKeepAliveMode(), app.getString(R.string.pref_label_keep_alive_type), unavalableValue);
        // Even when keep-alive is disabled, a timeout is stored, namely the UDP default string
        // resource, so the field is never left unset in this branch.
        if (keepAliveMode.equals(STRING_DISABLED)) {
            accountConfig.setKeepAliveType(KeepAliveMode.NO.toString());
            accountConfig.setKeepAliveTimeOut(app.getString(R.string.keep_alive_value_udp_default));
        } else if (keepAliveMode.equals(STRING_DEFAULT)) {
            accountConfig.setKeepAliveType(KeepAliveMode.USE_DEFAULT.toString());
            if (accountConfig.getTransportType().equals(TransportType.E_TRANSPORT_UDP.toString())) {
                accountConfig.setKeepAliveTimeOut(app.getString(R.string.keep_alive_value_udp_default));
            } else if (accountConfig.getTransportType().equals(TransportType.E_TRANSPORT_TCP.toString())) {
                accountConfig.setKeepAliveTimeOut(app.getString(R.string.keep_alive_value_tcp_default));
            } else if (accountConfig.getTransportType().equals(TransportType.E_TRANSPORT_TLS.toString())) {
                accountConfig.setKeepAliveTimeOut(app.getString(R.string.keep_alive_value_tcp_default));
            }
        } else if (keepAliveMode.equals(STRING_CUSTOM)) {
            accountConfig.setKeepAliveType(KeepAliveMode.USE_CUSTOM.toString());
            accountConfig.setKeepAliveTimeOut(getTime(account.getSipKeepAliveTimeout(), app.getString(R.string.pref_label_keep_alive_custom_interval), unavalableValue));
        }
    }

    private String getKeepAliveMode(String timeMode, String settingsKey, Map<String, String> unavalableValue) {
        // Same pattern as getTimeMode, with "disabled" also accepted; missing or unrecognised text
        // yields STRING_DEFAULT.
        String result = STRING_DEFAULT;
        if (timeMode == null) {
            unavalableValue.put(settingsKey, ValnorelApp.getInstance().getString(R.string.provisioning_missing_value));
            result = STRING_DEFAULT;
        } else if (timeMode.equalsIgnoreCase(STRING_DEFAULT)) {
            result = STRING_DEFAULT;
        } else if (timeMode.equalsIgnoreCase(STRING_CUSTOM)) {
            result = STRING_CUSTOM;
        } else if (timeMode.equalsIgnoreCase(STRING_DISABLED)) {
            result = STRING_DISABLED;
        } else {
            unavalableValue.put(settingsKey, timeMode);
        }
        return result;
    }

    /**
     * Shared check for the provisioning version, times and ports. A null argument makes parseInt
     * throw NumberFormatException, which is caught here, so null gives false.
     */
    private boolean isInteger(String fu) {
        boolean isInteger = false;
        try {
            Integer.parseInt(fu);
            isInteger = true;
        } catch (NumberFormatException e) {
            // do nothing
        }
        return isInteger;
    }

    private boolean isPort(String port) {
        // Valid ports lie strictly between 1024 and 65536, i.e. 1025 to 65535: "5060" passes,
        // while "1024" and "65536" fail.
        boolean isInteger = isInteger(port) && Integer.valueOf(port) < 65536 && Integer.valueOf(port) > 1024;
        return isInteger;
    }

    /**
     * Acts only on a strict "true" or "false" value. The choice is saved to the debug-log
     * preference, and the voice engine is then told to start debug logging or to pause.
     */
    private void setDiagnostic() {
        DiagnosticsXml diagnosticsXml = xml.getDiagnostics();
        if (diagnosticsXml != null) {
            String enableDebugLog = diagnosticsXml.getEnableDebugLog();
            if (enableDebugLog != null && (enableDebugLog.equalsIgnoreCase("true") || enableDebugLog.equalsIgnoreCase("false"))) {
                boolean result = Boolean.valueOf(enableDebugLog);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getInstance());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(ValnorelApp.getInstance().getString(R.string.pref_key_enable_debug_log), result);
                editor.apply();

                if (result == true) {
                    try {
                        VoipContext.getInstance().startDebugLog();
                    } catch (ServiceException e) {
                        Log2.s(LOG_TAG, e.getMessage());
                    }
                } else {
                    try {
                        VoipContext.getInstance().onPause();
                    } catch (ServiceException e) {
                        Log2.s(LOG_TAG, e.getMessage());
                    }
                }
            }
        }

    }

    /**
     * The strip-dial flag feeds setHidden, the strip characters feed setUserName and the rewriting
     * flag feeds setVerified. Country and prefix strings become "" when absent.
     */
    private NumberRewritingEntry getNumberRewritingValues(AccountXml account, Map<String, String> unavalableValue) {
        NumberRewritingEntry numberRewriting = new NumberRewritingEntry();
        numberRewriting.setHidden(getBooleanValue(account.getUseStripDialChars(), app.getString(R.string.pref_label_enable_strip_dial_characters), unavalableValue));
        numberRewriting.setUserName(getStringValue(account.getStripDialChars()));
        numberRewriting.setVerified(getBooleanValue(account.getUseNumberRewriting(), app.getString(R.string.pref_label_enable_number_rewriting), unavalableValue));
        numberRewriting.setNumberRewritingCountry(getStringValue(account.getNumberRewritingCountry()));
        numberRewriting.setNumberRewritingPrefix(getStringValue(account.getNumberRewritingPrefix()));
        return numberRewriting;
    }

    private void setZrtp(ZrtpXml zrtpXml, AccountConfig accountConfig, Map<String, String> unavalableValue) {

        // With ZRTP supported, a missing element or enabled attribute is recorded and setUseZtrp
        // is not called at all. Without support, it is forced to false without reading the XML.
        if (FeatureFlags.isZrtpSupported()) {
            if (zrtpXml == null || zrtpXml.getEnabled() == null) {
                unavalableValue.put(app.getString(R.string.pref_label_zrtp_enable), ValnorelApp.getInstance().getString(R.string.provisioning_missing_value));
            } else {
                accountConfig.setUseZtrp(getBooleanValue(zrtpXml.getEnabled(), app.getString(R.string.pref_label_zrtp_enable), unavalableValue));
            }
        } else {
            accountConfig.setUseZtrp(false);
        }

    }

    /**
     * Presence is read from the XML only when the feature flag allows it; otherwise it is forced
     * off and nothing is recorded, even for a bad value.
     */
    private void setPresence(AccountXml account, AccountConfig accountConfig, Map<String, String> unavalableValue) {
        if (FeatureFlags.isPresenceSupported()) {
            accountConfig.setEnablePresence(getBooleanValue(account.getSipSubscribePresence(), app.getString(R.string.pref_label_enable_presence), unavalableValue));
        } else {
            accountConfig.setEnablePresence(false);
        }
    }

}
