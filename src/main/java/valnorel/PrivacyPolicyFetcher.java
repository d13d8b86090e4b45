package valnorel;

import java.io.IOException;
import java.io.StringReader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Posts an empty request for the current policy version and reports the parsed status and version
 * to the listener.
 */
public class PrivacyPolicyFetcher {

    public interface PolicyListener {
        void onPolicyLoaded(PolicyInfo policyInfo);
        void onError();
    }

    private PolicyListener listener;

    public PrivacyPolicyFetcher(PolicyListener listener) {
        this.listener = listener;
    }

    public void fetch() {
        OkHttpClient client = new OkHttpClient();
        String url = "https://www.softphone.example/api/privacy-policy-terms-and-conditions-version";

        // The POST carries an empty body with no media type.
        RequestBody body = RequestBody.create(null, new byte[0]);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A null result means the body could not be parsed, so the caller gets onError.
                PolicyInfo policyInfo = parsePolicy(response);
                if (policyInfo != null) {
                    listener.onPolicyLoaded(policyInfo);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Reads the whole body into memory before parsing. START_DOCUMENT is the first event, so
     * policyInfo exists before any tag is seen. After an XmlPullParserException or a
     * NumberFormatException, the method returns null.
     */
    private PolicyInfo parsePolicy(Response response) throws IOException {
        String res = response.body().string();
        XmlPullParserFactory factory = null;
        PolicyInfo policyInfo = null;
        try {
            factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(res));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        policyInfo = new PolicyInfo();
                        break;

                    case XmlPullParser.START_TAG:
                        String xmlTag = xpp.getName();
                        if(xmlTag.equalsIgnoreCase("status")) {
                            // Non-numeric text throws NumberFormatException, which the
                            // handler below catches.
                            policyInfo.setStatus(Integer.parseInt(xpp.nextText()));
                        } else if(xmlTag.equalsIgnoreCase("version")) {
                            // replace the . of the string with nothing, so that we have for e.g. 22 instead of 2.2
                            policyInfo.setVersion(Integer.parseInt(xpp.nextText().replace(".","")));
                        }
                        break;
                }
                // nextText() stops on the closing tag, so next() moves on to the following event.
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | NumberFormatException e) {
            e.printStackTrace();
            policyInfo = null;
        }
        return policyInfo;
    }

}
