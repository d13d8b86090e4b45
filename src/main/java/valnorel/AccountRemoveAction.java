/*
 * Task that asks the shared VoipContext to remove the conference it was built with.
 */
package valnorel;

public class AccountRemoveAction extends CallTask
{

    public AccountRemoveAction(Conference conference)
    {
        account = conference;
    }

    @Override
    protected void execute()
    {
        try
        {
            // Any ServiceException from the service is caught here and not passed on.
            VoipContext.getInstance().removeConference(Integer.valueOf(account.getConferenceId()));
        }
        catch(ServiceException serviceexception) { }
    }

    private final Conference account;
}
