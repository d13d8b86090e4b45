/*
 * A Volley POST string request (method 1) whose form parameters come from the params map, which
 * callers or subclasses fill before the request is sent.
 */
package valnorel;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class ParamsRequest extends StringRequest {

    protected Map<String, String> params;

    public ParamsRequest(String url, Response.Listener<String> callback, Response.ErrorListener errorCallback) {
        super(1, url, callback, errorCallback);
        params = new HashMap<>();
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
