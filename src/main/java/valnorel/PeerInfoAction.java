/*
 * Task that selects a user in VoipContext and then requests peer info for peer.
 */
package valnorel;

public class PeerInfoAction extends CallTask
{

    public PeerInfoAction(int userId, String peer)
    {
        this.userId = userId;
        this.peer = peer;
    }

    @Override
    protected void execute()
    {
        try
        {
            VoipContext voipcontext = VoipContext.getInstance();
            // The user is selected before the request; the output buffer is created here and not
            // read afterwards.
            voipcontext.selectUser(userId);
            voipcontext.requestPeerInfo(userId, peer, new StringBuffer());
        }
        catch(ServiceException serviceexception) { }
    }

    /**
     * These fields are protected so PeerInfoFallbackAction can read them.
     */
    protected final int userId;
    protected final String peer;
}
