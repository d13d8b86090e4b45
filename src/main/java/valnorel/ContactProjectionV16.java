/*
 * Contact query columns for API 16 and later, with normalized_number added last.
 */
package valnorel;

import android.support.annotation.RequiresApi;

@RequiresApi(16)
interface ContactProjectionV16 {
    String[] columns = { "_id", "display_name", "type", "label", "number", "photo_id", "lookup", "photo_uri", "normalized_number" };
}
