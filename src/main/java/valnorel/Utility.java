package valnorel;

/**
 * Final with a private constructor, so no instance or subclass can exist.
 */
public final class Utility {
	private Utility() {
		// prevent from instantation
	}
}
