/*
 * Task that asks the shared VoipContext to stop the conference it was built with.
 */
package valnorel;

public class AccountStopAction extends CallTask
{

    public AccountStopAction(Conference conference)
    {
        account = conference;
    }

    @Override
    protected void execute()
    {
        try
        {
            // Any ServiceException from the service is caught here and not passed on.
            VoipContext.getInstance().stopConference(Integer.valueOf(account.getConferenceId()));
        }
        catch(ServiceException serviceexception) { }
    }

    private final Conference account;
}
