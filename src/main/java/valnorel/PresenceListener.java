package valnorel;

/**
 * Notified with a PresenceInfo each time a presence changes.
 */
public interface PresenceListener {
    public void onPresenceChanged(PresenceInfo presenceInfo);
}
