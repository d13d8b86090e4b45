/*
 * Task that queues one DTMF digit on the sender of the call's contact info.
 */
package valnorel;

public class DtmfSendAction extends CallAction
{

    public DtmfSendAction(Call basecall, char digit)
    {
        super(basecall);
        this.digit = digit;
    }

    @Override
    protected void execute()
    {
        RegisteredUser registereduser = call.getContactInfo();
        // Without contact info the digit is dropped.
        if(registereduser != null)
        {
            DtmfSender dtmfsender = registereduser.getDtmfSender();
            try
            {
                // InterruptedException and ServiceException from enqueue are both caught, so the
                // digit can be lost without notice.
                dtmfsender.enqueue(digit);
            }
            catch(InterruptedException interruptedexception) { }
            catch(ServiceException serviceexception) { }
        }
    }

    private final char digit;
}
