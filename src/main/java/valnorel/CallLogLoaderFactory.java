package valnorel;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

/**
 * Loaders for the call log screen. The call log itself is read by ContentQueryHelper; the loader
 * here only holds the fragment's loader slot from onStart until the first call list has arrived,
 * which keeps loaders that other fragments of the screen start from running before it.
 */
public final class CallLogLoaderFactory {

    private CallLogLoaderFactory() {
    }

    /**
     * Callbacks of a loader that loads nothing and never delivers a result.
     */
    public static class LoaderCallbacks implements LoaderManager.LoaderCallbacks<Object> {

        private final Context context;

        public LoaderCallbacks(Activity activity) {
            this.context = activity;
        }

        @Override
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            // The base Loader does no work: it is started and stopped with the fragment and is
            // destroyed by the fragment once the data is there.
            return new Loader<>(context);
        }

        @Override
        public void onLoadFinished(Loader<Object> loader, Object data) {
            // Never called: the loader delivers nothing.
        }

        @Override
        public void onLoaderReset(Loader<Object> loader) {
            // Nothing was handed out that would have to be released.
        }
    }
}
