/*
 * Chooses the column list by API level. Indexes 0 to 7 name the same columns in both lists.
 */
package valnorel;

import android.support.annotation.RequiresApi;

@RequiresApi(16)
final class ContactProjections {
    public static String[] getProjection() {
        final String[] projection;
        if (VersionCheck.isAtLeastJellyBean()) {
            projection = ContactProjectionV16.columns;
        } else {
            projection = LegacyContactProjection.columns;
        }
        return projection;
    }
}
