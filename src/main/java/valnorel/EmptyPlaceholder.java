package valnorel;

/**
 * No fields or methods; instances carry no state.
 * Declares no fields or methods and carries no behaviour.
 */
public class EmptyPlaceholder {
}
