/*
 * Checked exception carrying only a message, declared by Logger.toJson.
 */
package valnorel;

public class LoggerException extends Exception {
    public LoggerException(String msg) {
        super(msg);
    }
}
