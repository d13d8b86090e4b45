package valnorel;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.voxsun.www.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.simpleframework.xml.core.Persister;

public class XmlRequest<T> extends Request<T> {

    private final Class<T> responseClass;
    private final Response.Listener<T> listener;

    public XmlRequest(String url, Class<T> clazz,
                      Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // Passes method 0 on to Request; the other constructor lets the caller choose.
        super(0, url, errorListener);
        this.responseClass = clazz;
        this.listener = listener;
    }

    public XmlRequest(int method, String url, Class<T> clazz,
                      Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.responseClass = clazz;
        this.listener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> callbacks;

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
            callbacks = Response.success(xmlObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            callbacks = Response.error(new ParseError(e));
        }
        return callbacks;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    /**
     * Sends this request on the application's default queue.
     */
    public void execute() {
        RequestManager.getInstance().addRequest(this);
    }

    /**
     * True when the request failed on the TLS handshake, for example on a server certificate the
     * platform does not trust: the user may accept it and send the request again (see retry).
     */
    public static boolean shouldRetry(VolleyError error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof SSLException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the user whether to go on despite the certificate error in message; either answer is
     * stored for the URL's domain and the request is sent again as an HttpsRequest, to the same
     * listeners.
     */
    public static <T> void retry(Activity activity, String message, String url, Class<T> clazz,
                                 Response.Listener<T> listener, Response.ErrorListener errorListener) {
        if (activity == null || activity.isFinishing()) {
            Log2.log("XmlRequest", "No activity to ask about the certificate of " + url);
            return;
        }
        new HttpsCertAcceptDialog(activity, url, clazz, listener, errorListener, String.valueOf(message))
                .show(activity.getFragmentManager());
    }

    /**
     * True when the server refused the credentials in the URL: an authentication failure, or an
     * {@code <error>} answer.
     */
    public static boolean needsCredentials(VolleyError error) {
        return error instanceof AuthFailureError || error.getCause() instanceof XmlErrorException;
    }

    /**
     * Asks for a username and password, showing the server's error text, then saves them as the
     * provisioning credentials and sends the request again with them in the URL's u and p
     * parameters.
     */
    public static <T> void requestWithCredentials(final Activity activity, String message, String url,
                                                  final Class<T> clazz, final Response.Listener<T> listener,
                                                  final Response.ErrorListener errorListener) {
        if (activity == null || activity.isFinishing()) {
            Log2.log("XmlRequest", "No activity to ask for the credentials of " + url);
            return;
        }
        final Uri uri = Uri.parse(url);
        ProviderCredentialsDialog dialog = new ProviderCredentialsDialog(new ProviderCredentialsDialog.CredentialsListener() {
            @Override
            public void onCredentialsEntered(String username, String password) {
                ProvisioningPrefs.saveCredentials(activity, username, password);
                new XmlRequest<T>(withCredentials(uri, username, password), clazz, listener, errorListener).execute();
            }
        }, uri.getQueryParameter("u"));
        dialog.builder()
                .setTitle(activity.getString(R.string.msg_enter_credentials))
                .setNegativeButton(activity.getString(R.string.button_cancel));
        if (message != null) {
            // "valnorel.XmlErrorException: Wrong password" shows as "Wrong password".
            dialog.builder().setMessage(message.substring(message.indexOf(':') + 1).trim());
        }
        dialog.show(activity.getFragmentManager());
    }

    /**
     * The URL with its u and p query parameters set to the given credentials; the other
     * parameters keep their order and values.
     */
    private static String withCredentials(Uri uri, String username, String password) {
        Uri.Builder builder = uri.buildUpon().clearQuery();
        boolean hasUser = false;
        boolean hasPassword = false;
        for (String name : uri.getQueryParameterNames()) {
            if (name.equals("u")) {
                builder.appendQueryParameter(name, username);
                hasUser = true;
            } else if (name.equals("p")) {
                builder.appendQueryParameter(name, password);
                hasPassword = true;
            } else {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        if (!hasUser) {
            builder.appendQueryParameter("u", username);
        }
        if (!hasPassword) {
            builder.appendQueryParameter("p", password);
        }
        return builder.build().toString();
    }
}
