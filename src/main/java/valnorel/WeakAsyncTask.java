/*
 * Runs an AsyncTask on behalf of a target held only weakly, so the task does not keep it alive.
 * Each phase fetches the target again and calls the subclass hook only if the target still exists.
 * Once it is collected, the hooks are skipped and doInBackground returns null.
 */
package valnorel;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result> {
    protected WeakReference<WeakTarget> targetRef;

    public WeakAsyncTask(WeakTarget target) {
        targetRef = new WeakReference<>(target);
    }
    
    /**
     * Final, like the other callbacks, so subclasses supply their work through runInBackground,
     * onPreTarget and onPostTarget.
     */
    @Override
    protected final Result doInBackground(Params... params) {
        WeakTarget target = targetRef.get();
        if (target != null) {
            return runInBackground(target, params);
        }
        return null;
    }

    @Override
    protected final void onPreExecute() {
        WeakTarget target = targetRef.get();
        if (target != null) {
            onPreTarget(target);
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        WeakTarget target = targetRef.get();
        if (target != null) {
            onPostTarget(target, result);
        }
    }

    protected void onPreTarget(WeakTarget weakTarget) {
    }

    protected void onPostTarget(WeakTarget weakTarget, Result result) {
    }

    protected abstract Result runInBackground(WeakTarget weakTarget, Params... paramsArr);
}
