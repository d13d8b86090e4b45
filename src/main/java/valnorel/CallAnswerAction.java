package valnorel;

public class CallAnswerAction extends CallAction
{

    public CallAnswerAction(Call basecall)
    {
        super(basecall);
    }

    @Override
    protected void execute()
    {
        try
        {
            // A failed answer is reported, and no other handler runs here.
            VoipContext.getInstance().answerCall(Integer.valueOf(call.getId()));
        }
        catch(ServiceException serviceexception)
        {
            serviceexception.printStackTrace();
        }
    }
}
