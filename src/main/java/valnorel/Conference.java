/*
 * Groups calls under one ID, fetched once at construction, and turns each operation into actions
 * submitted to its executor. start takes each call off hold, links it, passes it to a release
 * handler, and then registers the conference. destroy first stops a started conference, which
 * unregisters it and unlinks each call, and then submits the stop action. answer destroys the
 * conference, submits a prepare action for each call and tells the listener the conference ended.
 * onHold and started are plain flags set after submission; only access to primaryCall is
 * synchronized.
 */
package valnorel;

import java.util.Collection;

/**
 * A conference of calls. Every provider change runs at once, in the order it is made.
 */
public class Conference implements CallActions {
    private final Collection<Call> calls;
    private final TaskExecutor queue;
    private final ConferenceListener listener;
    private final Identifier conferenceId;
    private boolean onHold;
    private Call primaryCall;

    private boolean started = false;

    public Conference(Collection<Call> calls, ConferenceListener listener) {
        // The caller's collection is kept as given, so addCall and removeCall change it in place
        // and getCalls returns that same collection.
        this.calls = calls;
        this.listener = listener;
        this.queue = new DirectExecutor();

        DirectExecutor executor = new DirectExecutor();
        IdentifierFetchAction action = new IdentifierFetchAction();
        executor.submit(action);

        // The ID is read from the action as soon as submit returns.
        this.conferenceId = action.getIdentifier();
    }

    public void start() {
        // add all calls to the conference
        for (Call call : calls) {
            call.unhold();
            queue.submit(new AccountLinkCallAction(this, call));
            new CallReleaseHandler().handle(CallManager.getInstance(), call);
        }
        queue.submit(new AccountRegisterAction(this));

        started = true;
    }

    @Override
    public void hold() {
        queue.submit(new AccountStartAction(this));
        onHold = true;
    }

    @Override
    public void unhold() {
        queue.submit(new AccountRemoveAction(this));
        onHold = false;
    }

    @Override
    public void answer() {
        // end the conference and disconnect all of its calls
        destroy();
        for (Call call : calls) {
            queue.submit(new CallPrepareAction(call));
        }
        listener.onConferenceEnded(this);
        onHold = false;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public void destroy() {
        // Unregister and unlink run only if start has run since the last stop. The stop action is
        // submitted in either case.
        if (started) {
            stop();
        }
        queue.submit(new AccountStopAction(this));
    }

    public void stop() {
        queue.submit(new AccountUnregisterAction(this));

        for (Call call : calls) {
            queue.submit(new AccountUnlinkCallAction(this, call));
        }

        started = false;
    }

    public Collection<Call> getCalls() {
        return calls;
    }

    public String getConferenceId() {
        return conferenceId.getId();
    }

    public synchronized Call getPrimaryCall() {
        return primaryCall;
    }

    public synchronized void setPrimaryCall(Call primaryCall) {
        this.primaryCall = primaryCall;
    }

    public void addCall(Call call) {
        // Null calls and calls already present are ignored, so each call is linked at most once.
        // The call joins the collection only after its link action and release handler have run.
        if (call != null && !calls.contains(call)) {
            queue.submit(new AccountLinkCallAction(this, call));
            (new CallReleaseHandler()).handle(CallManager.getInstance(), call);
            calls.add(call);
        }
    }

    public void removeCall(Call call) {
        if (call != null && calls.contains(call)) {
            queue.submit(new AccountUnlinkCallAction(this, call));
            calls.remove(call);
        }
    }

    public boolean canAddCall() {
        // True while fewer than three calls are held: two calls give true, three give false. A
        // null collection gives false.
        return calls != null && calls.size() < 3;
    }

    @Override
    public String toString() {
        return "Conference { conferenceId=" + conferenceId + ";" + "size=" + calls.size() + "; }";
    }


    public interface ConferenceListener {
        void onConferenceEnded(Conference conference);
    }
}
