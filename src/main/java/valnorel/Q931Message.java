/*
 * Mutable holder pairing a message string with an integer code; toString prints them joined by one
 * space.
 */
package valnorel;

public final class Q931Message {

    private String message;
    private int code;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return message + " " + code;
    }
}
