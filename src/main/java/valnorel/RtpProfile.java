package valnorel;

/**
 * Reordering constants changes the results of ordinal() and compareTo().
 */
public enum RtpProfile {
    E_RTP_PROFILE_AVP,
    E_RTP_PROFILE_AVPF,
    E_RTP_PROFILE_BOTH, /* Offers both AVP and AVPF */
    E_RTP_PROFILE_AVP_REMOVED, /* Removes AVP */
    E_RTP_PROFILE_AVPF_REMOVED, /* Removes AVPF */
    E_RTP_PROFILE_BOTH_REMOVED; /* Removes both AVP and AVPF */
}
