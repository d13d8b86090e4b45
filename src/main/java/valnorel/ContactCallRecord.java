/*
 * Pairs a contact id with a call count and hands persistence to a new ContactCallPersister on each
 * call. Equality and hashing use only contactId, so two records for one contact with different
 * counts are equal.
 */
package valnorel;

import java.util.List;

public class ContactCallRecord {
    private long contactId;
    private int callCount;

    public ContactCallRecord(long contactId) {
        this.callCount = 0;

        this.contactId = contactId;
    }

    public ContactCallRecord(long contactId, int callCount) {
        this.callCount = 0;

        this.contactId = contactId;
        this.callCount = callCount;
    }

    public long getContactId() {
        return contactId;
    }

    public int getCallCount() {
        return callCount;
    }

    public void increment() {
        // Changes only the stored count; this object's callCount stays as it was until reloaded
        // through getAll.
        new ContactCallPersister().incrementCount(this);
    }

    public void delete() {
        new ContactCallPersister().deleteCount(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContactCallRecord that = (ContactCallRecord) o;

        if (contactId != that.contactId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the id together, the same scheme Long.hashCode uses.
        return (int) (contactId ^ (contactId >>> 32));
    }

    public static List<ContactCallRecord> getAll() {
        return new ContactCallPersister().getList();
    }

    public static void clearAll() {
        new ContactCallPersister().deleteAll();
    }
}
