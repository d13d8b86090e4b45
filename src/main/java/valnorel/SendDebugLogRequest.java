/*
 * Uploads a debug log file as a Volley request and then records an exception. send builds the
 * request, reads the file into the inherited params map under "debug_log" and hands it to the
 * billing request queue. Whether the upload succeeds or fails, the matching callback ends by
 * logging the original exception through AppUtils.logException. If the file cannot be read, that
 * exception is logged at once with no upload.
 */
package valnorel;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valnorel.android.phone.ValnorelApp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class SendDebugLogRequest extends ParamsRequest {
    public SendDebugLogRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super("https://dump.example/dumppost.php", listener, errorListener);
    }

    /**
     * Reads the whole file into memory and appends "\n" after each line, so every line, the last
     * included, ends in one newline whatever separators the file used. An empty file gives an
     * empty string.
     */
    public void readDebugLog(String logFile) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(logFile));
        StringBuilder contents = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                contents.append(line + "\n");
            }
        } finally {
            br.close();
        }
        params.put("debug_log", contents.toString());
    }
    
    public static void send(String tag, Exception e, String logFile) {
        try {
            SendDebugLogRequest request = new SendDebugLogRequest(
                    new SuccessLogCallback(tag, e),
                    new ErrorLogCallback(tag, e)
            );
            request.readDebugLog(logFile);
            Log2.log("SendDebugLogRequest.send","Add send debug log file to the request queue");
            ValnorelApp.getInstance().billing.addRequest(request);
        } catch (IOException e1) {
            Log2.log("SendDebugLogRequest.send","Failed to open the debug log file");
            AppUtils.logException(tag, e);
        }
    }

    static class SuccessLogCallback extends LogCallbackBase implements Response.Listener<String> {
        SuccessLogCallback(String tag, Exception e) {
            super(tag, e);
        }

        public void onLogSent(String result) {
            Log2.log("DebugLogNormal","Debug log sent");
            reportError();
        }

        @Override
        public void onResponse(String result) {
            onLogSent(result);
        }
    }

    static class ErrorLogCallback extends LogCallbackBase implements Response.ErrorListener {
        ErrorLogCallback(String tag, Exception e) {
            super(tag, e);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log2.log("DebugLogError","Failed to send debug log");
            reportError();
        }
    }

    /**
     * Holds the tag and exception shared by both callbacks, so either one logs the same failure
     * when the upload finishes.
     */
    static class LogCallbackBase {
        protected Exception e;
        protected String tag;

        LogCallbackBase(String tag, Exception e) {
            this.e = e;
            this.tag = tag;
        }

        protected void reportError() {
            AppUtils.logException(tag, e);
        }
    }
}
