package valnorel;

/**
 * The contact_call table: how often each contact was called from the app, read and written by
 * ContactCallPersister. A contact's row is added at its first call, so the count starts at 1.
 */
public class ContactCallTable {

    public static String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS contact_call (" +
                " contact_id INTEGER NOT NULL PRIMARY KEY," +
                "call_count INTEGER NOT NULL DEFAULT 1" +
                " );";
    }
}
