/*
 * Appends items, then prefix, then suffix through appendPart and returns the result; 100 is only
 * the starting capacity.
 */
package valnorel;

public final class ListText extends SummaryBase {
    private String prefix;
    private String[] items;
    private String suffix;

    @Override
    public String toText() {
        StringBuilder sb = new StringBuilder(100);
        appendPart(items, sb);
        appendPart(prefix, sb);
        appendPart(suffix, sb);
        return sb.toString();
    }
}
