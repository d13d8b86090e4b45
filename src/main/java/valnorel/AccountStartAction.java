/*
 * Task that asks the shared VoipContext to start the conference it was built with.
 */
package valnorel;

public class AccountStartAction extends CallTask
{

    public AccountStartAction(Conference conference)
    {
        account = conference;
    }

    @Override
    protected void execute()
    {
        try
        {
            // Any ServiceException from the service is caught here and not passed on.
            VoipContext.getInstance().startConference(Integer.valueOf(account.getConferenceId()));
        }
        catch(ServiceException serviceexception) { }
    }

    private final Conference account;
}
