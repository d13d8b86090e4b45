/*
 * Task that asks VoipContext to end the call by its id; a ServiceException is caught and dropped.
 */
package valnorel;

public class CallEndAction extends CallAction
{

    public CallEndAction(Call basecall)
    {
        super(basecall);
    }

    @Override
    protected void execute()
    {
        try
        {
            VoipContext.getInstance().endCall(Integer.valueOf(call.getId()));
        }
        catch(ServiceException serviceexception) { }
    }
}
