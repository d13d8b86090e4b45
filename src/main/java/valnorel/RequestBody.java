package valnorel;

/**
 * The body of an {@link HttpRequest}: its bytes and their media type (null sends none).
 */
public class RequestBody {
    private final String contentType;
    private final byte[] content;

    protected RequestBody(String contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content != null ? content : new byte[0];
    }

    public static RequestBody create(String contentType, byte[] content) {
        return new RequestBody(contentType, content);
    }

    public String contentType() {
        return contentType;
    }

    public byte[] bytes() {
        return content;
    }
}
