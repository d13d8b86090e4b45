package valnorel;

/**
 * The contacts pinned to the favourites, kept in the app database table contact_pinned (made by
 * ContactPinnedTable).
 */
public class PinnedContacts {
    static final String TABLE = "contact_pinned";

    private PinnedContacts() {
    }

    /**
     * Unpins every contact by deleting every row of the table.
     */
    public static void clearAll() {
        AccountDatabase.getInstance().getDatabase().delete(TABLE, null, null);
    }
}
