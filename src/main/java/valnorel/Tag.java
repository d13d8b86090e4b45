package valnorel;

/**
 * Marker interface.
 */
public interface Tag {
}
