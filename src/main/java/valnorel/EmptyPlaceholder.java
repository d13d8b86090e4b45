package valnorel;

/**
 * No fields or methods; instances carry no state.
 */
public class EmptyPlaceholder {
}
