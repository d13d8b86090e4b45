package valnorel;

/**
 * Declares no fields or methods and carries no behaviour.
 */
public class EmptyPlaceholder {
}
