/*
 * Groups three empty static nested classes with no fields or methods.
 */
package valnorel;

public class Markers {

    public static class Tag {
    }

    public static class Label {
    }

    public static class Flag {
    }
}
