package valnorel;

/**
 * Columns of the app's own call log (table call_log of the app's provider), in the index order of
 * CallLogColumnsV3, followed by mark_local, which only the app's own rows have: a row with that
 * column belongs to the app's log, one without it to the platform's.
 */
final class CallLogEntryColumns {

    static final String[] PROJECTION = {
            "_id",
            "number",
            "date",
            "duration",
            "type",
            "name",
            "numbertype",
            "numberlabel",
            "presentation",
            "countryiso",
            "mark_local"
    };

    private CallLogEntryColumns() {
    }
}
