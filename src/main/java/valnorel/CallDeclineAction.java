/*
 * Task that asks VoipContext to decline video for the call; a ServiceException is caught and
 * dropped.
 */
package valnorel;

public class CallDeclineAction extends CallAction
{

    public CallDeclineAction(Call basecall)
    {
        super(basecall);
    }

    @Override
    protected void execute()
    {
        try
        {
            VoipContext.getInstance().declineVideo(Integer.valueOf(call.getId()));
        }
        catch(ServiceException serviceexception) { }
    }
}
