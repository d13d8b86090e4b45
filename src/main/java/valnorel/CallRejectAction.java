/*
 * Task that rejects a transfer on the call, passing code 21 to VoipContext.
 */
package valnorel;

public class CallRejectAction extends CallAction
{

    public CallRejectAction(Call basecall)
    {
        super(basecall);
    }

    @Override
    protected void execute()
    {
        try
        {
            VoipContext.getInstance().rejectTransfer(Integer.valueOf(call.getId()), 21);
            CallSession calltransfer = call.getVideoSession();
            // The session is rejected and then reset, and only after rejectTransfer returns
            // without ServiceException.
            calltransfer.reject();
            calltransfer.reset();
        }
        catch(ServiceException serviceexception) { }
    }
}
