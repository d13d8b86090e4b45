/*
 * Security modes for a call; CallNetworkState starts each channel at E_CALL_SECURITY_NONE.
 */
package valnorel;

public enum CallSecurityMode {
    E_CALL_SECURITY_NONE, 
    E_CALL_SECURITY_ZRTP_UNCOFRIMED,
    E_CALL_SECURITY_ZRTP_SRTP,
    E_CALL_SECURITY_SDES_SRTP;
}
