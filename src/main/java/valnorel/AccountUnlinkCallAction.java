/*
 * Task that asks the shared VoipContext to unlink the given call from the conference, passing both
 * ids through Integer.valueOf.
 */
package valnorel;

public class AccountUnlinkCallAction extends CallTask
{

    public AccountUnlinkCallAction(Conference conference, Call call)
    {
        account = conference;
        this.call = call;
    }

    @Override
    protected void execute()
    {
        try
        {
            // A ServiceException is caught here and ends the task with no result.
            VoipContext.getInstance().unlinkConferenceCall(Integer.valueOf(account.getConferenceId()), Integer.valueOf(call.getId()));
        }
        catch(ServiceException serviceexception) { }
    }

    private final Conference account;
    private final Call call;
}
