/*
 * Maps one account element of a provisioning document onto plain string fields through Simple XML
 * annotations, which fill the fields by reflection when the document is read. Child elements of
 * the sip and iax2 wrappers land in their own fields through @Path, while the other settings sit
 * directly under account. Nothing here parses or checks a value: each getter hands back the text
 * as read. A field whose element was absent stays null, except stun, which keeps its default
 * instance. Codecs and ZRTP go to CodecXml and ZrtpXml, and strict = false lets unknown elements
 * pass without failing the read.
 */
package com.valnorel.android.accounts;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * One account of a provisioning document. SIP settings sit under {@code <sip>}, IAX2 settings
 * under {@code <iax2>}; STUN, codecs and ZRTP are nested elements. Values are kept as the text
 * the server sent, and every one is optional: ProvisioningConfig checks them and reports what is
 * missing or wrong.
 */
@Root(name = "account", strict = false)
public class AccountXml {

    /**
     * Like every field below, this is declared required = false, so a document lacking the element
     * still reads and the field stays null.
     */
    @Element(name = "account_name", required = false)
    private String accountName;

    @Element(name = "username", required = false)
    private String username;

    @Element(name = "password", required = false)
    private String password;

    /**
     * "SIP" or "IAX2".
     */
    @Element(name = "protocol", required = false)
    private String protocol;

    @Path("sip")
    @Element(name = "domain", required = false)
    private String sipDomain;

    @Path("sip")
    @Element(name = "auth_username", required = false)
    private String sipAuthUsername;

    /**
     * Kept as raw text, so "true", "TRUE" or "yes" all arrive unchanged; turning it into a flag is
     * left to whoever reads this class.
     */
    @Path("sip")
    @Element(name = "use_outbound_proxy", required = false)
    private String sipUseOutboundProxy;

    @Path("sip")
    @Element(name = "outbound_proxy", required = false)
    private String sipOutboundProxy;

    @Path("sip")
    @Element(name = "caller_id", required = false)
    private String sipCallerId;

    /**
     * "UDP", "TCP" or "TLS".
     */
    @Path("sip")
    @Element(name = "transport_type", required = false)
    private String sipTransportType;

    /**
     * Flags like this one are strings, not booleans, so a missing element gives null rather than
     * false.
     */
    @Path("sip")
    @Element(name = "use_rport", required = false)
    private String sipUseRport;

    @Path("sip")
    @Element(name = "use_rport_media", required = false)
    private String sipUseRportMedia;

    @Path("sip")
    @Element(name = "subscribe_presence", required = false)
    private String sipSubscribePresence;

    /**
     * "default", "custom" or "disabled".
     */
    @Path("sip")
    @Element(name = "keep_alive_mode", required = false)
    private String sipKeepAliveMode;

    /**
     * Stored as text, not a number, so a value such as "30s" is not rejected by this class.
     */
    @Path("sip")
    @Element(name = "keep_alive_timeout", required = false)
    private String sipKeepAliveTimeout;

    /**
     * "NONE" or "SDES".
     */
    @Path("sip")
    @Element(name = "srtp_mode", required = false)
    private String sipSrtpMode;

    /**
     * "RFC_2833", "SIP_INFO_NUMERIC", "SIP_INFO_ASCII", "INBAND" or "DISABLED".
     */
    @Path("sip")
    @Element(name = "dtmf_style", required = false)
    private String sipDtmfStyle;

    /**
     * IAX2 values are read from account/iax2. A document without an iax2 element leaves these four
     * fields null.
     */
    @Path("iax2")
    @Element(name = "host", required = false)
    private String iax2Host;

    @Path("iax2")
    @Element(name = "caller_id", required = false)
    private String iax2CallerId;

    @Path("iax2")
    @Element(name = "context", required = false)
    private String iax2Context;

    @Path("iax2")
    @Element(name = "caller_number", required = false)
    private String iax2CallerNumber;

    @Element(name = "use_preconditions", required = false)
    private String usePreconditions;

    @Element(name = "enable_use_reg_event", required = false)
    private String enableUseRegEvent;

    /**
     * "default" or "custom"; a custom mode takes reregistration_time in seconds.
     */
    @Element(name = "reregistration_mode", required = false)
    private String reregistrationMode;

    /**
     * Seconds as text, for example "600". It is read whatever reregistration_mode says, so a
     * default mode with a time present still fills this field.
     */
    @Element(name = "reregistration_time", required = false)
    private String reregistrationTime;

    @Element(name = "register_on_startup", required = false)
    private String registerOnStartup;

    @Element(name = "balance_url", required = false)
    private String balanceUrl;

    @Element(name = "rate_url", required = false)
    private String rateUrl;

    @Element(name = "voicemail_check_extension", required = false)
    private String voicemailCheckExtension;

    @Element(name = "use_strip_dial_chars", required = false)
    private String useStripDialChars;

    /**
     * Read independently of use_strip_dial_chars, so the characters are kept even when that flag
     * is "false".
     */
    @Element(name = "strip_dial_chars", required = false)
    private String stripDialChars;

    @Element(name = "use_number_rewriting", required = false)
    private String useNumberRewriting;

    /**
     * Country and prefix are likewise filled whether or not use_number_rewriting is "true".
     */
    @Element(name = "number_rewriting_country", required = false)
    private String numberRewritingCountry;

    @Element(name = "number_rewriting_prefix", required = false)
    private String numberRewritingPrefix;

    @Element(name = "token", required = false)
    private String token;

    @Element(name = "token_url", required = false)
    private String tokenUrl;

    @Element(name = "enable_push_notifications", required = false)
    private String enablePushNotifications;

    @Element(name = "enabled_video_fmtp", required = false)
    private String enabledVideoFmtp;

    /**
     * Starts empty, so an account without a stun element reads as "use_stun missing".
     */
    @Element(name = "stun", required = false)
    private Stun stun = new Stun();

    /**
     * Each codec entry becomes one CodecXml in document order. Without a codecs element the field
     * stays null rather than an empty list.
     */
    @ElementList(name = "codecs", entry = "codec", required = false)
    private List<CodecXml> codecList;

    /**
     * Unlike stun, this has no default instance, so it is null when the document has no zrtp
     * element.
     */
    @Element(name = "zrtp", required = false)
    private ZrtpXml zrtpXml;

    /**
     * The getters return the stored reference unchanged; null means the element was missing.
     */
    public String getAccountName() {
        return accountName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public String getSipAuthUsername() {
        return sipAuthUsername;
    }

    public String getSipUseOutboundProxy() {
        return sipUseOutboundProxy;
    }

    public String getSipOutboundProxy() {
        return sipOutboundProxy;
    }

    public String getSipCallerId() {
        return sipCallerId;
    }

    public String getSipTransportType() {
        return sipTransportType;
    }

    public String getSipUseRport() {
        return sipUseRport;
    }

    public String getSipUseRportMedia() {
        return sipUseRportMedia;
    }

    public String getSipSubscribePresence() {
        return sipSubscribePresence;
    }

    public String getSipKeepAliveMode() {
        return sipKeepAliveMode;
    }

    public String getSipKeepAliveTimeout() {
        return sipKeepAliveTimeout;
    }

    public String getSipSrtpMode() {
        return sipSrtpMode;
    }

    /**
     * Returns sipDtmfStyle; callers must use this exact method name.
     */
    public String getSopDtmfStyle() {
        return sipDtmfStyle;
    }

    public String getIax2Host() {
        return iax2Host;
    }

    public String getIax2CallerId() {
        return iax2CallerId;
    }

    public String getIax2Context() {
        return iax2Context;
    }

    public String getIax2CallerNumber() {
        return iax2CallerNumber;
    }

    public String getUsePreconditions() {
        return usePreconditions;
    }

    public String getEnableUseRegEvent() {
        return enableUseRegEvent;
    }

    public String getReregistrationMode() {
        return reregistrationMode;
    }

    public String getReregistrationTime() {
        return reregistrationTime;
    }

    public String getRegisterOnStartup() {
        return registerOnStartup;
    }

    public String getBalanceUrl() {
        return balanceUrl;
    }

    public String getRateUrl() {
        return rateUrl;
    }

    public String getVoicemailCheckExtension() {
        return voicemailCheckExtension;
    }

    public String getUseStripDialChars() {
        return useStripDialChars;
    }

    public String getStripDialChars() {
        return stripDialChars;
    }

    public String getUseNumberRewriting() {
        return useNumberRewriting;
    }

    public String getNumberRewritingCountry() {
        return numberRewritingCountry;
    }

    public String getNumberRewritingPrefix() {
        return numberRewritingPrefix;
    }

    public String getToken() {
        return token;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getEnablePushNotifications() {
        return enablePushNotifications;
    }

    public String getEnabledVideoFmtp() {
        return enabledVideoFmtp;
    }

    /**
     * When the stun element is absent, this returns the default Stun, whose four fields are all
     * null.
     */
    public Stun getStun() {
        return stun;
    }

    /**
     * Returns the list the library built, not a copy, or null when codecs is absent.
     */
    public List<CodecXml> getCodecList() {
        return codecList;
    }

    public ZrtpXml getZrtpXml() {
        return zrtpXml;
    }

    /**
     * The STUN settings of an account:
     * {@code <stun><use_stun/><stun_host/><stun_port/><stun_refresh_period/></stun>}, where
     * use_stun is "DISABLED", "DEFAULT" or "CUSTOM".
     */
    @Root(name = "stun", strict = false)
    public static class Stun {

        /**
         * All four STUN values are read whatever use_stun says.
         */
        @Element(name = "use_stun", required = false)
        private String useStun;

        @Element(name = "stun_host", required = false)
        private String stunHost;

        /**
         * The port stays text, so both "3478" and "abc" read; no range check happens here.
         */
        @Element(name = "stun_port", required = false)
        private String stunPort;

        @Element(name = "stun_refresh_period", required = false)
        private String stunRefreshPeriod;

        public String getUseStun() {
            return useStun;
        }

        public String getStunHost() {
            return stunHost;
        }

        public String getStunPort() {
            return stunPort;
        }

        public String getStunRefreshPeriod() {
            return stunRefreshPeriod;
        }
    }
}
