/*
 * Contract for call-state handlers: act on a call through the manager and report an integer id.
 */
package valnorel;

public interface CallStateHandler {
    void handle(CallManager controller, Call call);

    int getId();
}
