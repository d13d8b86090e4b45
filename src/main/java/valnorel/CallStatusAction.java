/*
 * Task that reads the transfer status of the call and completes the video session's transfer with
 * it.
 */
package valnorel;

public class CallStatusAction extends CallAction
{

    public CallStatusAction(Call basecall)
    {
        super(basecall);
    }

    @Override
    protected void execute()
    {
        StringBuffer stringbuffer = new StringBuffer();
        try
        {
            // getTransferStatus fills the StringBuffer; a ServiceException leaves the session
            // untouched.
            VoipContext.getInstance().getTransferStatus(Integer.valueOf(call.getId()), stringbuffer);
            CallSession calltransfer = call.getVideoSession();
            calltransfer.completeTransfer(String.valueOf(stringbuffer));
        }
        catch(ServiceException serviceexception) { }
    }
}
