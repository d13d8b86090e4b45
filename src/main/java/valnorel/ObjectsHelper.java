package valnorel;

import java.util.Arrays;

/**
 * Helper functions that can operate on any {@code Object}.
 */
public final class ObjectsHelper {

    private ObjectsHelper() {
        // prevent from instantiation
    }

    /**
     * Generates a hash code for a sequence of input values. The hash code is
     * generated as if all the input values were placed into an array, and that
     * array were hashed by calling {@link Arrays#hashCode(Object[])}.
     *
     * <p>This method is useful for implementing {@link Object#hashCode()} on
     * objects containing multiple fields. For example, if an object that has
     * three fields, {@code x}, {@code y}, and {@code z}, one could write:
     *
     * <pre>
     * &#064;Override public int hashCode() {
     *   return ObjectsHelper.hashCode(x, y, z);
     * }
     * </pre>
     *
     * <b>Warning: </b> When a single object is supplied, the returned hash code
     * does not equal the hash code of that object.
     *
     * @param objects the objects to be hashed
     * @return a hash code for all objects
     */
    public static int hashCode(Object... objects) {
        return Arrays.hashCode(objects);
    }

    /**
     * The label is the simple name of the object's runtime class. A null object throws
     * NullPointerException.
     */
    public static ToStringHelper toStringHelper(Object targetObject) {
        return new ToStringHelper(simpleNameOf(targetObject.getClass()));
    }

    /**
     * Determines whether two possibly-null objects are equal.
     *
     * @param a first object to compare
     * @param b second object to compare
     * @return {@code true} if the objects are equal, {@code false} if they do
     *         not reference the same object and one of them is {@code null}.
     *         If both objects are not {@code null} equality is performed by
     *         invoking first object {@code equals} method
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * "a.b.Plain" gives "Plain" and "a.b.Outer$Inner" gives "Inner". "a.b.Outer$1$Inner" becomes
     * "a.b.Outer$$Inner", which also gives "Inner".
     */
    private static String simpleNameOf(Class<?> clazz) {
        String name = clazz.getName();

        // Numeric suffixes of anonymous classes are collapsed before the last '$' or '.' is searched.

        name = name.replaceAll("\\$[0-9]+", "\\$");

        // A nested name is cut after its last '$'. Only names without '$' fall back to the last
        // '.'.
        int start = name.lastIndexOf('$');

        if (start == -1)
            start = name.lastIndexOf('.');

        return name.substring(start + 1);
    }

    public static final class ToStringHelper {

        private final String className;
        /**
         * holderHead is an empty sentinel. Entries start at holderHead.next, and holderTail is
         * always the last node.
         */
        private ValueHolder holderHead = new ValueHolder();
        private ValueHolder holderTail = holderHead;
        private boolean omitNullValues = false;

        private ToStringHelper(String className) {
            this.className = Preconditions.checkNotNull(className);
        }

        public ToStringHelper add(String name, Object value) {
            return addValue(name, value);
        }

        /**
         * The value is stored as a string, so the output matches add() with a boxed value.
         */
        public ToStringHelper addInt(String name, int value) {
            return addValue(name, String.valueOf(value));
        }

        public ToStringHelper addLong(String name, long value) {
            return addValue(name, String.valueOf(value));
        }

        @Override
        public String toString() {
            // Two entries print as "Foo{a=1, b=null}", and no entries print as "Foo{}".
            boolean omitNullValues2 = omitNullValues;
            String nextSeparator = "";
            StringBuilder builder = new StringBuilder(32).append(className).append(
                '{');

            for (ValueHolder valueHolder = holderHead.next; valueHolder != null; valueHolder = valueHolder.next) {
                Object value = valueHolder.value;

                if (!omitNullValues2 || value != null) {
                    builder.append(nextSeparator);
                    // The first printed entry gets no separator, and every later one gets ", ".
                    nextSeparator = ", ";
                }

                if (valueHolder.name != null)
                    builder.append(valueHolder.name).append('=');

                builder.append(value);
            }

            return builder.append('}').toString();
        }

        private ToStringHelper addValue(String name, Object value) {
            ValueHolder valueHolder = appendHolder();
            valueHolder.value = value;
            valueHolder.name = Preconditions.checkNotNull(name);

            return this;
        }

        /**
         * Appends at the tail in constant time, so the output keeps insertion order.
         */
        private ValueHolder appendHolder() {
            ValueHolder valueHolder = new ValueHolder();
            holderTail.next = valueHolder;
            holderTail = valueHolder;
            return valueHolder;
        }

        static final class ValueHolder {
            String name;
            Object value;
            ValueHolder next;

            private ValueHolder() { }
        }
    }
}
