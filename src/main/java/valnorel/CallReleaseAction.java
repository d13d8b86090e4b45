/*
 * Task that releases a call through VoipContext and then runs CallRejectHandler whatever the
 * outcome.
 */
package valnorel;

public class CallReleaseAction extends CallAction
{

    public CallReleaseAction(Call basecall)
    {
        super(basecall);
    }

    @Override
    protected void execute()
    {
        try
        {
            // Video start is suppressed before the release request and stays set even if the
            // request fails.
            call.setSuppressVideoStart(true);
            VoipContext.getInstance().releaseCall(Integer.valueOf(call.getId()));
        }
        catch(ServiceException serviceexception)
        {
            // The return still runs the finally block, so CallRejectHandler runs on failure too.
            return;
        }
        finally
        {
            (new CallRejectHandler()).handle(CallManager.getInstance(), call);
        }
    }
}
