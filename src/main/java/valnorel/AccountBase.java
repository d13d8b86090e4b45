/*
 * Holds the settings of one calling account as plain mutable fields, each with a getter and a
 * setter, and prints them with toString. No setter validates, parses or links its value; each one
 * simply overwrites the field. Numeric-looking values are kept as strings, among them the STUN
 * port, the refresh period, the registration expiry time and the keep-alive timeout. The class is
 * abstract, so instances come only from subclasses, which can also reach the protected fields
 * directly.
 */
package valnorel;

import java.util.List;

public abstract class AccountBase{
    /**
     * Starts at 0. This class does not keep it unique or tie it to the accountId held by each
     * Codec.
     */
    protected int accountId;
    protected String name;
    protected String host;
    protected String username;
    /**
     * Stored exactly as given, and the only field that toString leaves out.
     */
    protected String password;
    /**
     * Kept apart from username, so the two can differ; nothing here fills one from the other.
     */
    protected String authenticationUser;
    /**
     * Separate from host; both are free text and neither is checked against the other.
     */
    protected String outboundProxy;
    protected String callerId;
    protected String callerNumber;
    protected String context;
    /**
     * Null until setType is called; toString then prints type=null.
     */
    protected Protocol type;
    /**
     * Only a flag; this class does not compare it with codecList.
     */
    protected boolean useSpecificCodecSetup;
    /**
     * Held as text, unlike the boolean rport flags below, and this class never reads or checks its
     * value.
     */
    protected String useStun;
    protected String stunServer;
    /**
     * Port and refresh period are strings, like the expiry time and keep-alive timeout, so any
     * number parsing or range checking happens outside this class.
     */
    protected String stunPort;
    protected String stunRefreshPeriod;
    /**
     * Signaling and media have separate flags, set independently.
     */
    protected boolean useRportForSignaling;
    protected boolean useRportForMedia;
    protected String registrationExpiryTime;
    /**
     * Transport and DTMF style are free text, not enums like type.
     */
    protected String transportType;
    protected String dtmfStyle;
    /**
     * active, isDefault and enableOnStart are independent flags; nothing here limits how many
     * accounts are default or active.
     */
    protected boolean active;
    /**
     * Shares its name with the isDefault() getter; setDefault assigns it without "this." because
     * its parameter is named aDefault.
     */
    protected boolean isDefault;
    protected boolean enableOnStart;
    /**
     * May be null, in which case toString prints codecList=null; otherwise it prints each
     * element's own string form.
     */
    protected List<Codec> codecList;
    /**
     * The URL fields are plain strings, never parsed or checked here.
     */
    protected String balanceUrl;
    protected String ringtoneUrl;
    protected String rateUrl;
    protected String customerSid;
    /**
     * useZtrp and useStrp are separate booleans; nothing here stops both from being true.
     */
    protected boolean useZtrp;
    protected boolean useStrp;
    protected boolean enablePresence;
    protected boolean enableIPv6;
    /**
     * Keep-alive type and timeout are stored apart and never checked against each other.
     */
    protected String keepAliveType;
    protected String keepAliveTimeOut;
    protected boolean usePreconditions;
    protected boolean enableUserRegEvent;
    /**
     * One string; this class does not split or parse it.
     */
    protected String voicemailExtensions;
    protected boolean enableVideoFmtp;
    /**
     * A single entry, not a list, and null until set.
     */
    protected NumberRewritingEntry numberRewritingEntry;
    protected boolean enablePushNotification;
    protected String tokenUrl;

    /**
     * Leaves every field at its Java default: null for strings, lists and objects, false for flags
     * and 0 for accountId.
     */
    public AccountBase() {
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAuthenticationUser() {
        return authenticationUser;
    }

    public void setAuthenticationUser(String authenticationUser) {
        this.authenticationUser = authenticationUser;
    }

    public String getOutboundProxy() {
        return outboundProxy;
    }

    public void setOutboundProxy(String outboundProxy) {
        this.outboundProxy = outboundProxy;
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    public void setCallerNumber(String callerNumber) {
        this.callerNumber = callerNumber;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    /**
     * Returns null for an account whose type was never set.
     */
    public Protocol getType() {
        return type;
    }

    public void setType(Protocol type) {
        this.type = type;
    }

    public boolean isUseSpecificCodecSetup() {
        return useSpecificCodecSetup;
    }

    public void setUseSpecificCodecSetup(boolean useSpecificCodecSetup) {
        this.useSpecificCodecSetup = useSpecificCodecSetup;
    }

    /**
     * Reads the active field, which toString prints under the label isActive.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public boolean isEnableOnStart() {
        return enableOnStart;
    }

    public void setEnableOnStart(boolean enableOnStart) {
        this.enableOnStart = enableOnStart;
    }

    /**
     * Returns the raw string, which may be null or not a number; callers parse it themselves.
     */
    public String getRegistrationExpiryTime() {
        return registrationExpiryTime;
    }

    public void setRegistrationExpiryTime(String registrationExpiryTime) {
        this.registrationExpiryTime = registrationExpiryTime;
    }

    public String getTransportType() {
        return transportType;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    public String getUseStun() {
        return useStun;
    }

    public void setUseStun(String useStun) {
        this.useStun = useStun;
    }

    public String getStunServer() {
        return stunServer;
    }

    public void setStunServer(String stunServer) {
        this.stunServer = stunServer;
    }

    /**
     * Raw text as well; no conversion to a port number happens here.
     */
    public String getStunPort() {
        return stunPort;
    }

    public void setStunPort(String stunPort) {
        this.stunPort = stunPort;
    }

    public String getStunRefreshPeriod() {
        return stunRefreshPeriod;
    }

    public void setStunRefreshPeriod(String stunRefreshPeriod) {
        this.stunRefreshPeriod = stunRefreshPeriod;
    }

    public boolean isUseRportForSignaling() {
        return useRportForSignaling;
    }

    public void setUseRportForSignaling(boolean useRportForSignaling) {
        this.useRportForSignaling = useRportForSignaling;
    }

    public boolean isUseRportForMedia() {
        return useRportForMedia;
    }

    public void setUseRportForMedia(boolean useRportForMedia) {
        this.useRportForMedia = useRportForMedia;
    }

    public String getDtmfStyle() {
        return dtmfStyle;
    }

    public void setDtmfStyle(String dtmfStyle) {
        this.dtmfStyle = dtmfStyle;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that sorts or edits it changes this
     * account's list. Codec compares by its order field, so a sort puts the list in that order.
     */
    public List<Codec> getCodecList() {
        return codecList;
    }

    /**
     * Keeps the caller's list by reference, so later changes made through that list show up here.
     */
    public void setCodecList(List<Codec> codecList) {
        this.codecList = codecList;
    }

    public String getBalanceUrl() {
        return balanceUrl;
    }

    public void setBalanceUrl(String balanceUrl) {
        this.balanceUrl = balanceUrl;
    }

    public String getRateUrl() {
        return rateUrl;
    }

    public void setRateUrl(String rateUrl) {
        this.rateUrl = rateUrl;
    }

    public String getRingtoneUrl() {
        return ringtoneUrl;
    }

    public void setRingtoneUrl(String ringtoneUrl) {
        this.ringtoneUrl = ringtoneUrl;
    }

    public String getCustomerSid() {
        return customerSid;
    }

    public void setCustomerSid(String customerSid) {
        this.customerSid = customerSid;
    }

    public boolean isUseZtrp() {
        return useZtrp;
    }

    public void setUseZtrp(boolean useZtrp) {
        this.useZtrp = useZtrp;
    }

    public boolean isUseStrp() {
        return useStrp;
    }

    public void setUseStrp(boolean useStrp) {
        this.useStrp = useStrp;
    }

    public boolean isEnablePresence() {
        return enablePresence;
    }

    public void setEnablePresence(boolean enablePresence) {
        this.enablePresence = enablePresence;
    }

    public boolean isEnableIPv6() {
        return enableIPv6;
    }

    public void setEnableIPv6(boolean enableIPv6) {
        this.enableIPv6 = enableIPv6;
    }

    public String getKeepAliveType() {
        return keepAliveType;
    }

    public void setKeepAliveType(String keepAliveType) {
        this.keepAliveType = keepAliveType;
    }

    public String getKeepAliveTimeOut() {
        return keepAliveTimeOut;
    }

    public void setKeepAliveTimeOut(String keepAliveTimeOut) {
        this.keepAliveTimeOut = keepAliveTimeOut;
    }

    public boolean isUsePreconditions() {
        return usePreconditions;
    }

    public void setUsePreconditions(boolean usePreconditions) {
        this.usePreconditions = usePreconditions;
    }

    public boolean isEnableUserRegEvent() {
        return enableUserRegEvent;
    }

    public void setEnableUserRegEvent(boolean enableUserRegEvent) {
        this.enableUserRegEvent = enableUserRegEvent;
    }

    public String getVoicemailExtensions() {
        return voicemailExtensions;
    }

    public void setVoicemailExtensions(String voicemailExtensions) {
        this.voicemailExtensions = voicemailExtensions;
    }

    public boolean isEnableVideoFmtp() {
        return enableVideoFmtp;
    }

    public void setEnableVideoFmtp(boolean enableVideoFmtp) {
        this.enableVideoFmtp = enableVideoFmtp;
    }

    /**
     * Returns the stored entry itself, so changes made to it affect this account.
     */
    public NumberRewritingEntry getNumberRewritingEntry() {
        return numberRewritingEntry;
    }

    public void setNumberRewritingEntry(NumberRewritingEntry numberRewritingEntry) {
        this.numberRewritingEntry = numberRewritingEntry;
    }

    public boolean isEnablePushNotification() {
        return enablePushNotification;
    }

    public void setEnablePushNotification(boolean enablePushNotification) {
        this.enablePushNotification = enablePushNotification;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    /**
     * Builds one line with the fields roughly sorted by name. String values are quoted, so a null
     * host prints as host='null'. The flags, accountId, type, codecList and numberRewritingEntry
     * appear unquoted.
     */
    @Override
    public String toString() {
        return "AccountBase{" +
                "accountId=" + accountId +
                ", authenticationUser='" + authenticationUser + '\'' +
                ", balanceUrl='" + balanceUrl + '\'' +
                ", callerId='" + callerId + '\'' +
                ", callerNumber='" + callerNumber + '\'' +
                ", codecList=" + codecList +
                ", context='" + context + '\'' +
                ", customerSid='" + customerSid + '\'' +
                ", dtmfStyle='" + dtmfStyle + '\'' +
                ", enableIPv6=" + enableIPv6 +
                ", enableOnStart=" + enableOnStart +
                ", enablePresence=" + enablePresence +
                ", enablePushNotification=" + enablePushNotification +
                ", enableUserRegEvent=" + enableUserRegEvent +
                ", enableVIdeoFMTP=" + enableVideoFmtp +
                ", host='" + host + '\'' +
                ", isActive=" + active +
                ", isDefault=" +isDefault +
                ", keepAliveTimeOut='" + keepAliveTimeOut + '\'' +
                ", keepAliveType='" + keepAliveType + '\'' +
                ", name='" + name + '\'' +
                ", numberRewritingEntry=" + numberRewritingEntry +
                ", outboundProxy='" + outboundProxy + '\'' +
                ", rateUrl='" + rateUrl + '\'' +
                ", registrationExpiryTime='" + registrationExpiryTime + '\'' +
                ", ringtoneUrl='" + ringtoneUrl + '\'' +
                ", stunPort='" + stunPort + '\'' +
                ", stunRefreshPeriod='" + stunRefreshPeriod + '\'' +
                ", stunServer='" + stunServer + '\'' +
                ", transportType='" + transportType + '\'' +
                ", type=" + type +
                ", usePreconditions=" + usePreconditions +
                ", useRportForMedia=" + useRportForMedia +
                ", useRportForSignaling=" + useRportForSignaling +
                ", useSpecificCodecSetup=" + useSpecificCodecSetup +
                ", useStrp=" + useStrp +
                ", useStun='" + useStun + '\'' +
                ", useZtrp=" + useZtrp +
                ", username='" + username + '\'' +
                ", voicemailExtensions='" + voicemailExtensions + '\'' +
                ", tokenUrl='" + tokenUrl + '\'' +
                '}';
    }
}
