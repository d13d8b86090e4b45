package valnorel;

/**
 * The server answered with an {@code <error>text</error>} document instead of the expected XML;
 * the message is the error text. XmlRequest hands it on wrapped in a ParseError.
 */
public class XmlErrorException extends Exception {

    public XmlErrorException(String message) {
        super(message);
    }
}
