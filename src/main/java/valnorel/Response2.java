package valnorel;

import java.nio.charset.Charset;

/**
 * The answer to an {@link HttpRequest}: the status code and the whole body, read into memory.
 */
public class Response2 {
    private final int code;
    private final Body body;

    Response2(int code, byte[] content, String contentType) {
        this.code = code;
        this.body = new Body(content, contentType);
    }

    /**
     * True for a 2xx status.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public Body body() {
        return body;
    }

    /**
     * The response body; text is decoded with the charset of its content type, else UTF-8.
     */
    public static class Body {
        private final byte[] content;
        private final String contentType;

        Body(byte[] content, String contentType) {
            this.content = content != null ? content : new byte[0];
            this.contentType = contentType;
        }

        public String string() {
            return new String(content, charset());
        }

        private Charset charset() {
            if (contentType != null) {
                for (String part : contentType.split(";")) {
                    String param = part.trim();
                    if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                        try {
                            return Charset.forName(param.substring(8).replace("\"", "").trim());
                        } catch (IllegalArgumentException e) {
                            break;
                        }
                    }
                }
            }
            return Charset.forName("UTF-8");
        }
    }
}
