/*
 * Task that generates an id through VoipContext and keeps it as an Identifier for later reading.
 */
package valnorel;

public class IdentifierFetchAction extends CallTask
{

    public IdentifierFetchAction()
    {
        lock = new Object();
    }

    public Identifier getIdentifier()
    {
        synchronized(lock)
        {
            // Returns null until execute has run; the shared lock keeps a read and the write from
            // interleaving.
            return identifier;
        }
    }

    @Override
    protected void execute()
    {
        synchronized(lock)
        {
            String id = String.valueOf(VoipContext.getInstance().generateId());
            identifier = new Identifier(id);
        }
    }

    private Identifier identifier;
    private final Object lock;
}
