/*
 * Task that asks the shared VoipContext to unregister the conference it was built with.
 */
package valnorel;

public class AccountUnregisterAction extends CallTask
{

    public AccountUnregisterAction(Conference conference)
    {
        account = conference;
    }

    @Override
    protected void execute()
    {
        try
        {
            // Any ServiceException from the service is caught here and not passed on.
            VoipContext.getInstance().unregisterConference(Integer.valueOf(account.getConferenceId()));
        }
        catch(ServiceException serviceexception) { }
    }

    private final Conference account;
}
