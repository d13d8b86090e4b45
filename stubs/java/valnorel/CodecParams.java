// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * The parameters of a negotiated codec, as the engine reports them with a codec change.
 */
public final class CodecParams {
    public final int payloadType;
    public final int clockRate;
    public final int channels;

    public CodecParams(int payloadType, int clockRate, int channels) {
        this.payloadType = payloadType;
        this.clockRate = clockRate;
        this.channels = channels;
    }

    @Override
    public String toString() {
        return "pt=" + payloadType + " rate=" + clockRate + " channels=" + channels;
    }
}
