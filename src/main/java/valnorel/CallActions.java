/*
 * Shared answer, hold and unhold contract; Call.resolveCallable returns either a Call or a
 * Conference through it.
 */
package valnorel;

public interface CallActions {
    void answer();

    void hold();

    void unhold();
}
