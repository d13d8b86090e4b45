package valnorel;

/**
 * A very simple CSV parser.
 */
public class CsvParser {
    private final char separator;

    private final char quote;

    private final char escape;

    private boolean inTokenError = false;

    private final boolean strictQuotes;

    private final boolean trimWhitespace;

    /**
     * Uses commas (,) to separate fields, double quotes (") as the quote character and a backslash as the escape
     * character. Whitespace is trimmed.
     */
    public CsvParser() {
        // Defaults to strictQuotes false and trimWhitespace true.
        this(',', '"', '\\');
    }

    /**
     * Create a CSV parser with the specified delimiter and escape characters.
     *
     * @param separator field separator character.
     * @param quote     field quote character.
     * @param escape    escape sequence character.
     */
    public CsvParser(char separator, char quote, char escape) {
        this(separator, quote, escape, false);
    }

    /**
     * Create a CSV parser with the specified delimiter and escape characters and the parameter to determine if
     * characters outside the quotes are ignored.
     *
     * @param separator      field separator character.
     * @param quote          field quote character.
     * @param escape         escape sequence character.
     * @param strictQuotes   sets if characters outside the quotes are ignored
     */
    public CsvParser(char separator, char quote, char escape,
                     boolean strictQuotes) {
        this(separator, quote, escape, strictQuotes, true);
    }

    /**
     * Create a CSV parser with the specified delimiter and escape characters and the parameter to determine if
     * whitespace should be trimmed.
     *
     * @param separator      field separator character.
     * @param quote          field quote character.
     * @param escape         escape sequence character.
     * @param strictQuotes   sets if characters outside the quotes are ignored
     * @param trimWhitespace sets if whitespace should be trimmed
     */
    public CsvParser(char separator, char quote, char escape,
                     boolean strictQuotes, boolean trimWhitespace) {
        // '\0' marks an unused character. So (',', '\0', '\0') passes, while (',', ',', '"')
        // fails.
        if (hasDuplicateChars(separator, quote, escape)){
            throw new UnsupportedOperationException("The separator, quote, and escape characters must be different!");
        }

        // Only the separator must be set, while quote and escape may be '\0'.
        if (separator == '\0') {
            throw new UnsupportedOperationException("The separator character must be defined!");
        }

        this.separator = separator;
        this.quote = quote;
        this.escape = escape;
        this.strictQuotes = strictQuotes;
        this.trimWhitespace = trimWhitespace;
    }

    private boolean hasDuplicateChars(char a, char b, char c) {
        return isSameChar(a, b) || isSameChar(a, c) || isSameChar(b, c);
    }

    /**
     * Two '\0' values never count as duplicates; only a real shared character does.
     */
    private boolean isSameChar(char a, char b) {
        return a != '\0' && a == b;
    }
}
