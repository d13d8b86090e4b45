package valnorel;

/**
 * Marker interface for enums.
 */
public interface EnumTag {
}
