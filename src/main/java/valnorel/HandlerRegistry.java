package valnorel;

import android.os.Handler;
import android.os.Message;

/**
 * Sends each event to every registration with a matching code, as a separate Message to that
 * registration's Handler.
 */
public final class HandlerRegistry implements ValueListener {

    private static HandlerRegistry instance;

    static final int APPEND_COUNT = 20; // The granularity.

    /**
     * Always equals registrations.length and grows in steps of APPEND_COUNT.
     */
    private int capacity = APPEND_COUNT;

    private Registration[] registrations;

    /**
     * Count of packed entries at the front, which is also the next free slot.
     */
    private int currentIndex = 0;

    /**
     * The constructor.
     */
    private HandlerRegistry() {
        registrations = new Registration[capacity];
    }

    /**
     * Adds a registration to this handler registry.
     * 
     * @param registration the registration to add.
     */
    public synchronized void addRegistration(Registration registration) {

        // Grows one step early, so the last slot is never filled. With capacity 20, the 20th add
        // finds currentIndex 19 and grows to 40 first.
        if (currentIndex + 1 == capacity) {
            growArray();
        }
        appendRegistration(registration);
    }

    /**
     * Removes a registration from this handler registry.
     * 
     * @param registration the registration to remove.
     */
    public synchronized void removeRegistration(Registration registration) {

        if (registration != null) {

            boolean globalNullReferenceFound = false;
            int adjustIndex = -1;
            int removeAt = -1;

            // Search the whole list to eliminate duplicates.
            int currentIndex = 0;
            // Every equal entry is cleared and counted, not just the first.
            for (; currentIndex < registrations.length; currentIndex++) {

                // This test runs before a match at the same index is cleared, so it records the
                // first slot that was already empty: the end of the packed entries.
                if (registrations[currentIndex] == null && !globalNullReferenceFound) {
                    globalNullReferenceFound = true;
                    adjustIndex = currentIndex;
                }

                if (registrations[currentIndex] != null && registrations[currentIndex].equals(registration)) {
                    registrations[currentIndex] = null;
                    this.currentIndex--;
                    removeAt = currentIndex;
                }
            }

            if (removeAt >= 0) {

                // A match beyond the first empty slot means the entries were not packed.
                if (removeAt > adjustIndex && adjustIndex > 0) {
                    throw new IllegalStateException("The removed object must be before                                first null object in the array.");
                }

                // No empty slot means the array is full, so shifting runs to its end.
                if (adjustIndex < 0) {
                    adjustIndex = registrations.length;
                }

                // Shifts the tail left over the hole. Example: with A,B,C in slots 0 to 2,
                // removing B gives adjustIndex 3, so C moves to slot 1 and slot 2 is cleared.
                while (removeAt < adjustIndex) {

                    // Skips the read past the end when the shifted slot is the last one.
                    if (removeAt + 1 != registrations.length)
                        registrations[removeAt] = registrations[removeAt + 1];

                    removeAt++;
                }

                registrations[adjustIndex - 1] = null;

                // Packs any entries left behind other cleared matches to the front.
                int packed = 0;
                for (int i = 0; i < registrations.length; i++) {
                    if (registrations[i] != null) {
                        registrations[packed] = registrations[i];
                        if (packed != i) {
                            registrations[i] = null;
                        }
                        packed++;
                    }
                }
            }
        }
    }

    /**
     * Is called when and event happens.
     * 
     * @param what the message code.
     * @param obj the object associated with this event.
     */
    @Override
    public synchronized void onEvent(int what, Object obj) {

        for (int i = 0; i < registrations.length; ++i) {

            if (registrations[i] != null && registrations[i].what == what) {

                // Message.obtain makes this handler the target; delivery happens later on that
                // handler's thread.
                Message message = Message.obtain(registrations[i].handler);
                message.what = what;
                message.obj = obj;
                registrations[i].handler.sendMessage(message);
            }
        }
    }

    // ============================ Private API ===============================

    /**
     * Appends a registration to the registration list.
     * 
     * @param registration the registration to append.
     */
    private void appendRegistration(Registration registration) {

        registrations[currentIndex] = registration;
        currentIndex++;
    }

    /**
     * Grows the array by the {@link #APPEND_COUNT}.
     */
    private void growArray() {
        capacity += APPEND_COUNT;
        Registration[] temp = new Registration[capacity];
        System.arraycopy(registrations, 0, temp, 0, registrations.length);
        registrations = temp;
    }

    /**
     * The static singleton instance method.
     * 
     * @return the singleton instance.
     */
    public static HandlerRegistry getInstance() {
        if (instance == null) {
            instance = new HandlerRegistry();
        }
        return instance;
    }

    // ==================== Inner class: Registration =========================

    /**
     * A class representing a registration for a handler.
     */
    public static class Registration {

        public int what;

        public Handler handler;

        /**
         * The constructor.
         * 
         * @param what the message code.
         * @param handler the handler associated with the code.
         */
        public Registration(int what, Handler handler) {

            // equals and onEvent depend on handler being non-null.
            if (handler == null) {

                throw new IllegalArgumentException("Handler must not be null.");
            }

            this.what = what;
            this.handler = handler;
        }

        @Override
        public boolean equals(Object o) {

            if (o instanceof Registration) {

                Registration point = (Registration)o;
                // A match needs both an equal code and an equal handler; removeRegistration relies
                // on this.
                return this.what == point.what && this.handler.equals(point.handler);
            }

            return false;
        }
    }
}
