/*
 * Task that asks VoipContext to resume the call by its id; any ServiceException is caught and
 * dropped.
 */
package valnorel;

public class CallResumeAction extends CallAction
{

    public CallResumeAction(Call basecall)
    {
        super(basecall);
    }

    @Override
    protected void execute()
    {
        try
        {
            VoipContext.getInstance().resumeCall(Integer.valueOf(call.getId()));
        }
        catch(ServiceException serviceexception) { }
    }
}
