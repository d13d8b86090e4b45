// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * What a call recording holds; MIXED is both directions mixed into one track.
 */
public enum RecordingMode {
    E_RECORDING_MIXED;
}
