/*
 * Ignores every Volley error, so a failed request shows nothing.
 */
package valnorel;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class UpdateErrorListener implements Response.ErrorListener
{

    @Override
    public void onErrorResponse(VolleyError exception)
    {
    }
}
