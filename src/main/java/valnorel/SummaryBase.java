package valnorel;

/**
 * A value shown as one line of summary text, built from its parts.
 */
public abstract class SummaryBase {

    public abstract String toText();

    /**
     * Appends a part, after ", " when the text already has something. A null or empty part is
     * left out, so "a", null, "b" gives "a, b".
     */
    protected static void appendPart(String part, StringBuilder sb) {
        if (part == null || part.length() == 0) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(part);
    }

    /**
     * Appends each part in order, as {@link #appendPart(String, StringBuilder)} does; a null array
     * adds nothing.
     */
    protected static void appendPart(String[] parts, StringBuilder sb) {
        if (parts == null) {
            return;
        }
        for (String part : parts) {
            appendPart(part, sb);
        }
    }
}
