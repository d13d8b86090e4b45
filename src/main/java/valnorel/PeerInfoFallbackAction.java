/*
 * Task that first tries fetchPeerInfo and, on ServiceException, falls back to the parent's
 * select-and-request path.
 */
package valnorel;

public class PeerInfoFallbackAction extends PeerInfoAction
{

    public PeerInfoFallbackAction(int userId, String peer)
    {
        super(userId, peer);
    }

    @Override
    protected void execute()
    {
        try
        {
            VoipContext.getInstance().fetchPeerInfo(userId, peer);
        }
        catch(ServiceException serviceexception)
        {
            // A second ServiceException there is caught by the parent's own handler.
            super.execute();
        }
    }
}
