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
        // A null call is skipped. Otherwise the notifier is cleared before preparing, even if
        // prepareCall then fails.
        if(call != null)
        {
            CallNotifier callnotifier = call.getCallNotifier();
            callnotifier.clear();
            try
            {
                VoipContext.getInstance().prepareCall(Integer.valueOf(call.getId()));
            }
            catch(ServiceException serviceexception) { }
        }
    }
}
