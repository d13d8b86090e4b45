package valnorel;

/**
 * State of the device's own telephony line, as TelephonyManager reports it.
 */
public enum PhoneState {
    IDLE,
    RINGING,
    OFFHOOK
}
