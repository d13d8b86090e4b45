package valnorel;

/**
 * The contact_phone_primary table: for a contact with several numbers, the one to call without
 * asking (its default number).
 */
public class ContactPhonePrimaryTable {

    public static String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS contact_phone_primary (" +
                " contact_id INTEGER NOT NULL PRIMARY KEY," +
                "number VARCHAR(128) NOT NULL" +
                " );";
    }
}
