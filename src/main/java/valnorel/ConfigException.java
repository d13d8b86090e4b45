package valnorel;

/**
 * Thrown by the engine when the settings given for a user are refused.
 */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }
}
