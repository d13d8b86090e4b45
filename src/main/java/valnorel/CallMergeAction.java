/*
 * Task that merges the base call with a peer call through VoipContext.
 */
package valnorel;

public class CallMergeAction extends CallAction
{

    public CallMergeAction(Call basecall, Call peerCall)
    {
        super(basecall);
        this.peerCall = peerCall;
    }

    @Override
    protected void execute()
    {
        try
        {
            VoipContext.getInstance().mergeCalls(Integer.valueOf(call.getId()).intValue(), Integer.valueOf(peerCall.getId()).intValue());
            // The peer's number is recorded on the base call's video session only after the merge
            // succeeds; a ServiceException skips it.
            call.getVideoSession().setResultNumber(peerCall.getNumber());
        }
        catch(ServiceException serviceexception) { }
    }

    private final Call peerCall;
}
