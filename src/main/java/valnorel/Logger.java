/*
 * Logging contract: debug writes a tagged message, and toJson returns a string form that may throw
 * LoggerException.
 */
package valnorel;

public interface Logger {
    public void debug(String tag, String message);

    public String toJson() throws LoggerException;
}
