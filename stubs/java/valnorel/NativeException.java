// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * Unchecked error raised by the engine's media and NAT-traversal calls.
 */
public class NativeException extends RuntimeException {

    public NativeException(String message) {
        super(message);
    }
}
