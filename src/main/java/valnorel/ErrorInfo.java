/*
 * Holds an integer error code with an optional description. The one-argument constructor leaves
 * the description null, and neither value changes after construction.
 */
package valnorel;

public final class ErrorInfo {

    private int code;
    private CharSequence description;

    public ErrorInfo(int code) {
        this.code = code;
    }

    public ErrorInfo(int code, CharSequence description) {
        this.code = code;
        this.description = description;
    }

    public CharSequence getDescription() {
        return description;
    }

    public int getCode() {
        return code;
    }

}
