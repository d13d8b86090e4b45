package valnorel;

/**
 * Marker interface.
 */
public interface Observer2 {
}
