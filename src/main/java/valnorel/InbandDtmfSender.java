/*
 * Sends each digit through the native inband DTMF call, catching any NativeException instead of
 * passing it on.
 */
package valnorel;

public class InbandDtmfSender extends DtmfSender {
    public InbandDtmfSender(NativeMediaApi nativeApi) {
        super(nativeApi);
    }

    @Override
    protected void sendDigit(char character) {
        try {
            nativeApi.sendInbandDtmf(NativeConverter.toDtmfCode(character));
        } catch (NativeException e) {
        }
    }
}
