package valnorel;

import android.content.ContentValues;

/**
 * The constant table (key/value pairs) and the row it starts with. setConstantValue only changes
 * existing keys, so every key the app writes is seeded here.
 */
public class ConstantValues {

    public static final String[] COLUMNS = {
            "key",
            "value"
    };

    /**
     * Whether the app is running, read and written through AppUtils; it starts as "false".
     */
    public static ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("key", "com.voxsun.www.common.model.constant.key.IS_VALNOREL_RUNNING");
        values.put("value", String.valueOf(false));
        return values;
    }
}
