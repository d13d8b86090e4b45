package valnorel;

import java.util.HashMap;
import java.util.Map;

public class ParamsRequest extends StringRequest {

    protected Map<String, String> params;

    public ParamsRequest(String url, RequestCallbacks.SuccessCallback<String> callback, RequestCallbacks.ErrorCallback errorCallback) {
        super(1, url, callback, errorCallback);
        params = new HashMap<>();
    }

    @Override
    protected Map<String, String> getParams() {
        // Returns the live map, so entries added before sending become the request parameters.
        return params;
    }
}
