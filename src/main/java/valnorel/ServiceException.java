package valnorel;

/**
 * Failure reported by the VoIP engine or the services built on it. Unchecked, so callers catch it
 * only where they can recover.
 */
public class ServiceException extends RuntimeException {
    public ServiceException(String message) {
        super(message);
    }
}
