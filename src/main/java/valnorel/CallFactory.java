/*
 * Keeps one shared registry of live conferences, obtained through getInstance, that creates
 * conferences and finds the one holding a given call. Each conference it creates gets the registry
 * as its listener, so a conference that ends is dropped from the list through onConferenceEnded.
 * As a call-state listener it acts only on state changes, taking the changed call out of whichever
 * conference holds it. Adding, removing, the empty check and the lookup all lock on the instance.
 */
package valnorel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;

public class CallFactory implements CallManager.CallStateListener, Conference.ConferenceListener {
    private static CallFactory instance;
    private final Collection<Conference> conferences;

    private CallFactory() {
        this.conferences = new ArrayList<>();
    }

    public synchronized Conference createConference(Collection<Call> calls) {
        Conference conference = new Conference(calls, this);

        conferences.add(conference);

        return conference;
    }

    public synchronized boolean isEmpty() {
        return conferences.isEmpty();
    }

    @Override
    public void onConferenceEnded(Conference conference) {
        removeConference(conference);
    }

    public synchronized void removeConference(Conference conference) {
        conferences.remove(conference);
    }

    @Override
    public void onCallAdded(Call call) {
    }

    @Override
    public void onAttached(CallManager manager) {
    }

    @Override
    public void onCallRemoved(Call call) {
    }

    /**
     * A call that is in no conference makes findConference throw, and the exception is swallowed,
     * so the state change is ignored.
     */
    @Override
    public void onCallStateChanged(Call call) {
        try {
            Conference conference = findConference(call);
            conference.removeCall(call);
        } catch (CallCreationException ex) {
        }
    }

    /**
     * Scans conferences in list order and returns the first one holding a call equal to the
     * argument. A call found in none ends the scan with CallCreationException.
     */
    public synchronized Conference findConference(Call call) throws CallCreationException {
        for (Conference conference : conferences) {
            for (Call callFromConference : conference.getCalls()) {
                if (callFromConference.equals(call)) {
                    return conference;
                }
            }
        }
        throw new CallCreationException();
    }

    public Conference getFirstConference() {
        Conference conference = null;

        try {
            // On an empty list next() throws NoSuchElementException, so null is returned.
            conference = conferences.iterator().next();
        } catch (NoSuchElementException e) {
        }

        return conference;
    }

    public static CallFactory getInstance() {
        if (instance == null) {
            instance = new CallFactory();
        }
        return instance;
    }
}
