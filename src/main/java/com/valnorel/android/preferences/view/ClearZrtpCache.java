/*
 * A clickable preference that clears a cache file kept under the application's home folder. The
 * row is enabled only when FeatureFlags.isZrtpEnabled() returns true. A click deletes the file
 * only while PollEventsService is running, and in either case a dialog tells the user what
 * happened.
 */
package com.valnorel.android.preferences.view;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.voxsun.www.R;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.api.PreferenceWrapper;

import java.io.File;

import valnorel.AppUtils;
import valnorel.BaseDialogFragment;
import valnorel.DialogFragmentBase;
import valnorel.ServiceException;
import valnorel.VoipContext;
import valnorel.FeatureFlags;

public final class ClearZrtpCache extends PreferenceWrapper implements Preference.OnPreferenceClickListener {

    public ClearZrtpCache(Context context) {
        super(context);
    }

    public ClearZrtpCache(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClearZrtpCache(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context context = getContext();

        // When the service is not running, nothing is deleted and only the not-running message is
        // shown.
        if(PollEventsService.isRunning()) {
            clearZrtpCacheFile();

            DialogFragmentBase dFragment = new BaseDialogFragment();
            dFragment.builder().setMessage(context.getString(R.string.zrtp_cache_clear_dialog_msg));

            // Both branches cast the context to Activity for its fragment manager, so the row
            // needs an Activity host.
            dFragment.show(((Activity)context).getFragmentManager());
        } else {
            DialogFragmentBase dFragment = new BaseDialogFragment();
            dFragment.builder().setMessage(context.getString(R.string.zrtp_cache_clear_service_not_running_dialog_msg));

            dFragment.show(((Activity)context).getFragmentManager());
        }

        return false;
    }

    @Override
    public void initialize() {
        super.initialize();
        setOnPreferenceClickListener(this);
        setEnabled(FeatureFlags.isZrtpEnabled());
    }

    /**
     * In order, the engine's cache directory is changed away from the file's path, the file at
     * home folder plus "cache" is deleted, and the directory is set back to that same path. A
     * ServiceException from either engine call is logged; if the first call throws, the file is
     * left in place.
     */
    private void clearZrtpCacheFile() {
        try {
            VoipContext context = VoipContext.getInstance();
            String zrtpCache = ValnorelApp.getInstance().homeFolder + "cache";
            context.setCacheDirectory("");
            final File f = new File(zrtpCache);
            f.delete();
            context.setCacheDirectory(zrtpCache);

        }catch(ServiceException exc) {
            AppUtils.logException("ClearZrtpCache", exc);
        }
    }
}
