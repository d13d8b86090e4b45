/*
 * Sends digits as signaling DTMF on the active call, parsing its string id as the native handle.
 */
package valnorel;

public class SignalingDtmfSender extends DtmfSender {
    public SignalingDtmfSender(NativeMediaApi nativeApi) {
        super(nativeApi);
    }

    @Override
    protected void sendDigit(char character) {
        final Call call = CallManager.getInstance().getActiveCallOnly();

        // With no active call, the digit is not sent.
        if (call != null) {
            int handle = Integer.parseInt(call.getId());
            nativeApi.sendSignalingDtmf(handle, NativeConverter.toDtmfCode(character));
        }
    }
}
