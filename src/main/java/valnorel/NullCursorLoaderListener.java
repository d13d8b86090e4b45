/*
 * Adapter-base subclass whose cursor callback does nothing; it passes null to the base
 * constructor.
 */
package valnorel;

import android.content.CursorLoader;

/**
 * Listener that ignores every loaded result.
 */
public class NullCursorLoaderListener extends ContactListAdapterBase {
    @Override
    public void onCursorLoaded(CursorLoader loader, long cursor) {
    }

    protected NullCursorLoaderListener() {
        super(null);
    }
}
