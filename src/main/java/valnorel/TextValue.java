/*
 * Returns the stored text unchanged; a null field yields null.
 */
package valnorel;

public final class TextValue extends SummaryBase {
    private String text;

    @Override
    public String toText() {
        return text;
    }
}
