/*
 * Task that clears the DTMF queue held by the call's contact info.
 */
package valnorel;

public class CallStopRingAction extends CallAction
{

    public CallStopRingAction(Call basecall)
    {
        super(basecall);
    }

    @Override
    protected void execute()
    {
        RegisteredUser registereduser = call.getContactInfo();
        // A call with no contact info leaves everything as it is.
        if(registereduser != null)
        {
            DtmfSender dtmfsender = registereduser.getDtmfSender();
            dtmfsender.clearQueue();
        }
    }
}
