package valnorel;

public class CallPrepareAction extends CallAction
{

    public CallPrepareAction(Call basecall)
    {
        super(basecall);
    }

    @Override
    protected void execute()
    {
        // A null call is skipped. Otherwise the call's sounds are stopped before preparing, even
        // if prepareCall then fails.
        if(call != null)
        {
            CallSoundController callnotifier = call.getCallNotifier();
            callnotifier.stopAllSounds();
            try
            {
                VoipContext.getInstance().prepareCall(Integer.valueOf(call.getId()));
            }
            catch(ServiceException serviceexception) { }
        }
    }
}
