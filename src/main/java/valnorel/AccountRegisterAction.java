/*
 * Task that asks the shared VoipContext to register the conference it was built with.
 */
package valnorel;

public class AccountRegisterAction extends CallTask
{

    public AccountRegisterAction(Conference conference)
    {
        account = conference;
    }

    @Override
    protected void execute()
    {
        try
        {
            // Any ServiceException from the service is caught here and not passed on.
            VoipContext.getInstance().registerConference(Integer.valueOf(account.getConferenceId()));
        }
        catch(ServiceException serviceexception) { }
    }

    private final Conference account;
}
