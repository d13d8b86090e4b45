/*
 * Immutable wrapper around a string id that must not be null.
 */
package valnorel;

public class Identifier
{

    public Identifier(String id)
    {
        // A null id throws IllegalArgumentException, so getId never returns null.
        if(id == null)
        {
            throw new IllegalArgumentException("The identificator cannot be null");
        } else
        {
            value = id;
            return;
        }
    }

    public String getId()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // For the id "42" this gives "Identificator { id=42; }".
        return "Identificator { id=" + value + "; }";
    }

    private final String value;
}
