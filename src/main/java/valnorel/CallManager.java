/*
 * Process-wide registry of calls keyed by id, created lazily by getInstance. Lookups scan the
 * calls map for a call in a given numeric state through getNthCallWithState, and the composite
 * getters chain these scans in a fixed priority order. Three listener groups are kept:
 * CallStateListeners for attach, add, remove and state-change events, per-call CallUpdateListener
 * lists for updates and progress, and TransferCallbacks for notifyStateChanged. scheduleHangUp
 * posts a delayed message to HangupHandler and records the call as pending. Delivered messages,
 * hangUpPending and tearDown pass calls to CallRingingHandler. HashMap order is unspecified, so
 * "first" among calls in the same state does not mean first added.
 */
package valnorel;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallManager {

    /**
     * Created on the first getInstance call.
     */
    private static CallManager instance;
    private final HashMap<String, Call> calls = new HashMap();
    /**
     * A CopyOnWriteArrayList is used per call id, so listeners can be added or removed while a
     * notification is iterating.
     */
    private final HashMap<String, List<CallUpdateListener>> updateListeners = new HashMap();
    /**
     * The Handler uses the Looper of the thread that first calls getInstance.
     */
    private final Handler handler = new HangupHandler();
    private final Set<CallStateListener> listeners = CollectionUtils.newSet();
    private final Set<Call> pendingHangUps = CollectionUtils.newSet();
    private final Set<CallSession.TransferCallback> stateListeners = CollectionUtils.newSet();

    private CallManager() {
    }

    public Call getPrimaryCall() {
        // Priority order: state 2, then the getRingingCall match, then state 9, then any state 6
        // call.
        Call call = this.getActiveCallOnly();
        call = call == null ? this.getRingingCall() : call;
        call = call == null ? this.getCallWithStateNine() : call;
        call = call == null ? this.getCallWithStateSix() : call;
        return call;
    }

    public Call getActiveCall() {
        // Same order as getPrimaryCall, but without the state 9 step.
        Call call = this.getActiveCallOnly();
        call = call == null ? this.getRingingCall() : call;
        call = call == null ? this.getCallWithStateSix() : call;
        return call;
    }

    public Call getCallWithStateNine() {
        return this.getCallWithState(9);
    }

    public Call getCallWithStateSix() {
        return this.getCallWithState(6);
    }

    public Call getRingingCall() {
        // Returns the first call that is in state 6, muted and not on hold. Calls that fail any of
        // these tests are skipped, and r stays null when none match.
        Call r = null;
        Iterator iterator = this.calls.values().iterator();

        while (true) {
            Call cur;
            do {
                do {
                    if (!iterator.hasNext()) {
                        return r;
                    }

                    cur = (Call) iterator.next();
                } while (cur.getState() != 6);
            } while (!cur.isMuted());

            if (!cur.isOnHold()) {
                return cur;
            }
        }
    }

    public Call getCallWithStateEight() {
        return this.getCallWithState(8);
    }

    public Call getCallWithStateFive() {
        Call call = this.getCallWithState(5);
        // Falls back to state 10 when no call is in state 5.
        call = call == null ? this.getCallWithState(10) : call;
        return call;
    }

    public Call getCallWithStateFiveOnly() {
        return this.getCallWithState(5);
    }

    public Call getCallWithStateThree() {
        Call call = this.getCallWithState(3);
        // Falls back to state 4 when no call is in state 3.
        call = call == null ? this.getCallWithState(4) : call;
        return call;
    }

    public Call getCallWithStateSeven() {
        return this.getCallWithState(7);
    }

    public Call getSecondCallWithStateSix() {
        return this.getNthCallWithState(6, 1);
    }

    /**
     * n is a zero-based count of matching calls. For example, with calls in states 6, 2 and 6 in
     * iteration order, n = 0 returns the first state 6 call and n = 1 the second. When fewer than
     * n + 1 calls match, the result is null.
     */
    public Call getNthCallWithState(int state, int n) {
        Call r = null;
        int i = 0;
        Iterator iterator = this.calls.values().iterator();

        while (true) {
            Call cur;
            do {
                if (!iterator.hasNext()) {
                    return r;
                }

                cur = (Call) iterator.next();
            } while (cur.getState() != state);

            if (i >= n) {
                return cur;
            }

            ++i;
        }
    }

    public Call getForegroundCall() {
        // Order: state 5, then state 10, then state 2.
        Call call = this.getCallWithStateFive();
        call = call == null ? this.getActiveCallOnly() : call;
        return call;
    }

    public void addListener(CallStateListener listener) {
        this.listeners.add(listener);
        // Called on every add, even when the listener was already in the set, so the new listener
        // sees the current calls right away.
        listener.onAttached(this);
    }

    public void removeListener(CallStateListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }

    }

    public void addStateListener(CallSession.TransferCallback listener) {
        this.stateListeners.add(listener);
    }

    public void removeStateListener(CallSession.TransferCallback listener) {
        if (listener != null) {
            this.stateListeners.remove(listener);
        }

    }

    public void notifyStateChanged(Call call) {
        Iterator iterator = this.stateListeners.iterator();

        while (iterator.hasNext()) {
            CallSession.TransferCallback l = (CallSession.TransferCallback) iterator.next();
            l.onTransfer(call);
        }

    }

    public void hangUpPending() {
        // Handles every pending call now instead of waiting for its delayed message. Each call is
        // taken out of the set before it is handled.
        Iterator iter = this.pendingHangUps.iterator();

        while (iter.hasNext()) {
            Call c = (Call) iter.next();
            iter.remove();
            (new CallRingingHandler()).handle(this, c);
        }

    }

    public void notifyCallAdded(Call call) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            CallStateListener l = (CallStateListener) iterator.next();
            l.onCallAdded(call);
        }

    }

    public void scheduleHangUp(Call call) {
        // The message carries the call as its object and is delivered to HangupHandler after the
        // delay. Recording the call as pending lets hangUpPending act on it early and lets
        // removeCall forget it.
        Message msg = this.handler.obtainMessage(1, call);
        int delay = this.getHangUpDelay(call);
        this.handler.sendMessageDelayed(msg, (long) delay);
        this.pendingHangUps.add(call);
    }

    public Call getBestCall() {
        // Order: states 3 and 4, then 5, then 10 (the second state 5 step only adds state 10),
        // then 9, then the getActiveCall chain, then 7, then 8.
        Call call = this.getCallWithStateThree();
        call = call == null ? this.getCallWithStateFiveOnly() : call;
        call = call == null ? this.getCallWithStateFive() : call;
        call = call == null ? this.getCallWithStateNine() : call;
        call = call == null ? this.getActiveCall() : call;
        call = call == null ? this.getCallWithStateSeven() : call;
        call = call == null ? this.getCallWithStateEight() : call;
        return call;
    }

    public boolean hasActiveOrHeldCall() {
        Call call = this.getBestCall();
        // False when the best call is the state 7 or state 8 call. For example, with only a state
        // 7 call present, the best call is that call, so the result is false.
        return call != null && call != this.getCallWithStateSeven() && call != this.getCallWithStateEight();
    }

    public void addCallListener(String callId, CallUpdateListener listener) {
        // A call's listener list is created the first time a listener is added for its id.
        List list = this.updateListeners.get(callId);
        if (list == null) {
            list = new CopyOnWriteArrayList();
            this.updateListeners.put(callId, list);
        }

        ((List) list).add(listener);
    }

    public void removeCallListener(String callId, CallUpdateListener listener) {
        List list = this.updateListeners.get(callId);
        if (list != null) {
            list.remove(listener);
        }

    }

    public void notifyCallChanged(Call call) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            CallStateListener l = (CallStateListener) iterator.next();
            l.onCallStateChanged(call);
        }

    }

    public void addCall(Call call) {
        // A call with an existing id replaces the old entry. No listener is told; notifyCallAdded
        // is a separate step.
        this.calls.put(call.getId(), call);
    }

    public void removeCall(Call call) {
        if (this.pendingHangUps.contains(call)) {
            this.pendingHangUps.remove(call);
        }

        this.calls.remove(call.getId());
    }

    public void notifyCallRemoved(Call call) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            CallStateListener cur = (CallStateListener) iterator.next();
            cur.onCallRemoved(call);
        }

    }

    public void notifyCallEvent(Call call, int what) {
        List listeners = (List) this.updateListeners.get(call.getId());
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                CallUpdateListener l = (CallUpdateListener) iterator.next();
                l.onCallProgress(what);
            }
        }

    }

    public Call getCallWithStateThreeOnly() {
        // Compares getCallState, not the getState accessor that the other lookups use.
        Call r = null;
        Iterator iterator = this.calls.values().iterator();

        Call cur;
        do {
            if (!iterator.hasNext()) {
                return r;
            }

            cur = (Call) iterator.next();
        } while (cur.getCallState() != 3);

        return cur;
    }

    public void tearDown() {
        // Drops all queued hang-up messages, then passes every call in the map to
        // CallRingingHandler at once.
        this.handler.removeMessages(1);
        Iterator iterator = this.calls.values().iterator();

        while (iterator.hasNext()) {
            Call c = (Call) iterator.next();
            (new CallRingingHandler()).handle(this, c);
        }

    }

    public boolean hasSingleCallFor(Protocol protocol) {
        // Counts only state 6 calls whose account type equals the given protocol.
        return this.getActiveCallsFor(protocol).size() == 1;
    }

    public boolean hasNoCallFor(Protocol protocol) {
        return this.getActiveCallsFor(protocol).size() == 0;
    }

    public boolean hasMultipleCalls() {
        // Counts every call, whatever its state.
        return this.calls.size() >= 2;
    }

    public Collection<Call> getAllCalls() {
        // Returns a new list, so later changes to the map do not affect callers iterating over it.
        Collection values = new ArrayList();
        Iterator iterator = this.calls.values().iterator();

        while (iterator.hasNext()) {
            Call cur = (Call) iterator.next();
            values.add(cur);
        }

        return values;
    }

    public Collection<Call> getActiveCalls() {
        Collection values = new ArrayList();
        Iterator iterator = this.calls.values().iterator();

        while (iterator.hasNext()) {
            Call cur = (Call) iterator.next();
            if (cur.getState() == 6) {
                values.add(cur);
            }
        }

        return values;
    }

    public Collection<Call> getActiveCallsFor(Protocol input) {
        Collection result = new ArrayList();
        Iterator iterator = this.calls.values().iterator();

        while (iterator.hasNext()) {
            Call call = (Call) iterator.next();
            Protocol account = call.getContactInfo().getAccount().getType();
            if (call.getState() == 6 && account.equals(input)) {
                result.add(call);
            }
        }

        return result;
    }


    public void holdActiveCall() {
        // Holds the state 2 call, if there is one.
        Call call = this.getActiveCallOnly();
        if (call != null) {
            Call.resolveCallable(call).hold();
        }

    }

    public Call getActiveCallOnly() {
        return this.getCallWithState(2);
    }

    public Call getCallWithState(int state) {
        return this.getNthCallWithState(state, 0);
    }


    public void updateCall(Call call) {
        // Per-call listeners are notified first, then every state listener gets onAttached.
        this.notifyCallUpdatedListeners(call);
        this.notifyCallsUpdated();
    }

    public void notifyCallsUpdated() {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            CallStateListener l = (CallStateListener) iterator.next();
            // onAttached doubles as a general "calls changed" signal, the same one a listener gets
            // when it first registers.
            l.onAttached(this);
        }
    }

    public void notifyCallUpdatedListeners(Call call) {
        List listeners = (List) this.updateListeners.get(call.getId());
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                CallUpdateListener l = (CallUpdateListener) iterator.next();
                l.onCallUpdated(call);
            }

        }
    }


    public Call getCallById(String id) {
        return this.calls.get(id);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = this.calls.values().iterator();

        while (iterator.hasNext()) {
            Call call = (Call) iterator.next();
            builder.append(call.toString());
            builder.append("\n");
        }

        return builder.toString();
    }


    // Delay before a pending call is handled, longer when the call carries a status code
    private int getHangUpDelay(Call call) {
        // 200 ms when there is no call or no extra info. Codes 1 to 4 give 2000 ms and any other
        // code gives 5000 ms; for example, code 3 gives 2000 and code 7 gives 5000.
        int delay = 200;
        if (call != null) {
            ErrorInfo msg = call.getExtraInfo();
            if (msg != null) {
                switch (msg.getCode()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        delay = 2000;
                        break;
                    default:
                        delay = 5000;
                }
            }
        }

        return delay;
    }

    public static CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }

        return instance;
    }

    public interface CallStateListener {
        void onAttached(CallManager callManager);

        void onCallAdded(Call call);

        void onCallRemoved(Call call);

        void onCallStateChanged(Call call);
    }

    public interface CallUpdateListener {
        void onCallUpdated(Call call);

        void onCallProgress(int what);
    }

    /**
     * Handles message 1 by passing the call in the message to CallRingingHandler, using the
     * singleton instance.
     */
    static class HangupHandler extends Handler {
        private HangupHandler() {
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    (new CallRingingHandler()).handle(CallManager.instance, (Call) msg.obj);
                default:
            }
        }
    }
}
