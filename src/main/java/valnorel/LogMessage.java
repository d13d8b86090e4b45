/*
 * Represents one log entry, made of a timestamp, an identifier and an optional message body, and
 * renders it as JSON or as readable text. Both renderers decode bytes with the platform default
 * charset and leave out the message when it is null.
 */
package valnorel;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LogMessage {
    private long currentTime;
    private Identifier identifier;
    private byte[] message;

    static class Identifier {
        private byte[] bytes;

        Identifier() {
        }

        @Override
        public String toString() {
            return new String(this.bytes);
        }
    }

    /**
     * Uses keys 1, 2 and 3 for time, identifier and message; on JSONException it logs and returns
     * whatever fields were added before the failure.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("1", this.currentTime);
            json.put("2", this.identifier.toString());
            if (this.message != null) {
                json.put("3", new String(this.message));
            }
        } catch (JSONException e) {
            Log.d("Message", "export: Cannot export single message");
        }
        return json.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For time 5, identifier ab and no message, this yields { currentTime: 5; identifier: ab;}
        // with no space before the closing brace.
        sb.append("{ ").append("currentTime: ").append(this.currentTime).append(";");
        sb.append(" identifier: ").append(this.identifier.toString()).append(";");
        if (this.message != null) {
            sb.append(" message: ").append(new String(this.message)).append(";");
        }
        sb.append("}");
        return sb.toString();
    }
}
