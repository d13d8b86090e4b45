package valnorel;

/**
 * The contact_pinned table: the contacts pinned to the favourites (PinnedContacts), each with its
 * place in the pinned order, lowest first.
 */
public class ContactPinnedTable {

    public static String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS contact_pinned (" +
                " contact_id INTEGER NOT NULL PRIMARY KEY," +
                "pinned_position INTEGER NOT NULL DEFAULT 0" +
                " );";
    }
}
