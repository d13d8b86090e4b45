package valnorel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.core.Persister;

public class XmlRequest<T> extends BaseRequest<T> {

    private final Class<T> responseClass;
    private final RequestCallbacks.SuccessCallback<T> listener;

    public XmlRequest(String url, Class<T> clazz,
                      RequestCallbacks.SuccessCallback<T> listener, RequestCallbacks.ErrorCallback errorListener) {
        // Passes method 0 on to BaseRequest; the other constructor lets the caller choose.
        super(0, url, errorListener);
        this.responseClass = clazz;
        this.listener = listener;
    }

    public XmlRequest(int method, String url, Class<T> clazz,
                      RequestCallbacks.SuccessCallback<T> listener, RequestCallbacks.ErrorCallback errorListener) {
        super(method, url, errorListener);
        this.responseClass = clazz;
        this.listener = listener;
    }

    @Override
    protected RequestCallbacks<T> parseNetworkResponse(RawNetworkResponse response) {
        RequestCallbacks<T> callbacks;

        try {
            String xmlString = new String(response.data, HttpHeaderParser.parseCharset(
                    response.headers));

            if( xmlString.contains("<error>")){
                // the server answered with an error message
                Pattern errorPattern = Pattern.compile("<error>(.+?)</error>");
                // Newlines are removed because "." does not match them, so multi-line error text
                // still matches. The lazy group takes the first error only. With no closing tag,
                // group throws, and that also ends up as a ParseError.
                Matcher matcher = errorPattern.matcher(xmlString.replace("\n",""));
                matcher.find();
                throw new XmlErrorException(matcher.group(1));
            }

            // A new Persister is made for each response; nothing is shared between requests.
            Persister persister = new Persister();
            T xmlObject = persister.read(responseClass, xmlString);
            callbacks = RequestCallbacks.success(xmlObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            callbacks = RequestCallbacks.error(new ParseError(e));
        }
        return callbacks;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
