// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * The NAT type a STUN binding discovers. E_NETWORK_UNKNOWN means the discovery gave no answer.
 */
public enum NatType {
    E_NETWORK_UNKNOWN,
    E_NETWORK_BLOCKED,
    E_NETWORK_FULLCONE_NAT,
    E_NETWORK_RESTRICTEDCONE_NAT,
    E_NETWORK_PORTRESTRICTED_NAT;
}
