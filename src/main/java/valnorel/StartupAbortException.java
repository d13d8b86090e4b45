package valnorel;

/**
 * Thrown by the {@link ActivityAction} to indicate that the action chain should be broken and no further actions should occur.
 */
public class StartupAbortException extends Exception {
}
