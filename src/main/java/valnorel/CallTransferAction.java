/*
 * Task that transfers the call to dst and tracks the outcome on the call's video session.
 */
package valnorel;

public class CallTransferAction extends CallAction
{

    public CallTransferAction(Call basecall, String dst)
    {
        super(basecall);
        this.dst = dst;
    }

    @Override
    protected void execute()
    {
        try
        {
            VoipContext.getInstance().transferCall(Integer.valueOf(call.getId()).intValue(), dst);
            // dst becomes the session's result number only after transferCall returns without
            // error.
            call.getVideoSession().setResultNumber(dst);
        }
        catch(ServiceException serviceexception)
        {
            CallSession calltransfer = call.getVideoSession();
            // On ServiceException the session is marked failed with this fixed message.
            calltransfer.failTransfer("Call transfer failed");
        }
    }

    private final String dst;
}
