/*
 * Base preference screen whose lifecycle steps cooperate as follows. onAttach registers it as a
 * back listener with the host container. onCreate loads the preference XML and an optional title.
 * onStart and onStop send paired analytics reports when the analytics preference allows it. Each
 * onResume registers for preference changes, styles the list, removes hidden keys and binds click
 * handling to nested screens. When a nested screen is clicked, its dialog is recoloured and gets a
 * toolbar inflated from a ViewStub, and the toolbar's navigation click cancels that dialog.
 */
package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;

/**
 * Base for preference screens: loads the XML from getPreferencesResId, passes changes of this
 * screen's keys to onPreferenceValueChanged and finishes the activity on back. The host activity
 * must implement ValnorelPreferenceActivityContainer.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, ValnorelPreferenceActivityContainer.BackListener {

    /**
     * Receives a change only when the key belongs to this screen's preference tree; subclasses
     * react there.
     */
    protected abstract void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key);

    private ValnorelApp app;
    /**
     * True only between an onStart that reported an analytics start and the matching onStop, so a
     * stop is never reported without a start.
     */
    private boolean analyticsStarted;
    private Toolbar toolbar;
    /**
     * Dialog of the nested screen opened most recently; the click listener sets it and the
     * toolbar's navigation click cancels it.
     */
    private Dialog dialog;

    public abstract int getPreferencesResId();

    public BasePreferenceFragment() {
        // The application instance is taken once and reused for the tracker, preferences and
        // resources.
        app = ValnorelApp.getInstance();
        analyticsStarted = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.getTracker(ValnorelApp.TrackerType.APP_TRACKER);
        addPreferencesFromResource(getPreferencesResId());
        setHasOptionsMenu(true);
        // The default getTitleResId returns 0, which leaves the activity title unchanged;
        // subclasses override it to set one.
        if (getTitleResId() != 0) {
            getActivity().setTitle(getString(getTitleResId()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.preference_base, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPreferences = app.getPrefs();

        // A stored user choice wins; if the key was never written, the use_google_analytics
        // boolean resource gives the default.
        boolean analyticsPrefValue = sharedPreferences.getBoolean(getString(R.string.pref_key_use_google_analytics), app.getResources().getBoolean(R.bool.use_google_analytics));
        if (analyticsPrefValue) {
            analyticsStarted = true;
            GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Checking the flag instead of the preference keeps reports paired even if the preference
        // changed while the fragment was started.
        if (analyticsStarted) {
            GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
            analyticsStarted = false;
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The listener hears every key of the shared preferences; findPreference searches nested
        // groups, so only keys anywhere in this tree pass.
        if (findPreference(key) != null) {
            onPreferenceValueChanged(sharedPreferences, key);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ValnorelPreferenceActivityContainer, otherwise this
        // cast throws ClassCastException.
        ValnorelPreferenceActivityContainer container = (ValnorelPreferenceActivityContainer) activity;
        container.addBackListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so changes are delivered only while the
        // fragment is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        getResources();
        // The list with id android.R.id.list is looked up inside the preference_base layout
        // returned by onCreateView.
        ListView preferenceListView = (ListView) (getView().findViewById(android.R.id.list));
        PreferenceStyler.styleListView(getActivity(), preferenceListView);

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // The visitor copies the tree into a list first, so the first pass can remove preferences
        // from their groups without disturbing the iteration.
        PreferenceTreeVisitor treeVisitor = new PreferenceTreeVisitor(preferenceScreen);
        treeVisitor.visitAll(new HiddenPreferenceRemover());
        treeVisitor.visitAll(new PreferenceScreenClickBinder());
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home button finishes the whole activity instead of going back one
                // screen.
                getActivity().finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBack() {
        getActivity().finish();
    }

    /**
     * 0 means no title; a subclass returns a string resource id to set the activity title in
     * onCreate.
     */
    public int getTitleResId() {
        return 0;
    }

    /**
     * Depth-first search for a ViewStub: a stub is inflated with the nested screen toolbar layout
     * and stored in toolbar, and the break ends only the loop at that stub's level.
     */
    private void inflateNestedToolbar(ViewGroup parentView) {
        int nChildren = parentView.getChildCount();
        for (int childIndex = 0; childIndex < nChildren; childIndex++) {
            View childView = parentView.getChildAt(childIndex);
            if (childView instanceof ViewStub) {
                ((ViewStub) childView).setLayoutResource(R.layout.nested_pref_screen_layout);
                toolbar = (Toolbar) ((ViewStub) childView).inflate();
                break;
            }
            if (childView instanceof ViewGroup) {
                inflateNestedToolbar((ViewGroup) childView);
            }
        }
    }

    private void setupToolbar(CharSequence title) {
        // The back arrow is tinted through DrawableTinter before it becomes the navigation icon.
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_bar_back);
        DrawableTinter.applyTint(icon, R.drawable.ic_action_bar_back);
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the nested screen's dialog, returning to the list beneath it.
                dialog.cancel();
            }
        });

        if (toolbar != null) {
            toolbar.setTitle(title);
        }

        toolbar.setTitleTextColor(ThemeColorResolver.getInstance().getColor(R.color.toolbar_text_color));
    }

    class PreferenceScreenClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Anything other than a PreferenceScreen is ignored; returning true marks the click as
            // handled.
            if (preference == null || !(preference instanceof PreferenceScreen)) {
                return true;
            }

            PreferenceScreen preferenceScreen = (PreferenceScreen) preference;
            // Only a screen that has a dialog at this point is styled; otherwise the click just
            // returns true.
            if (preferenceScreen.getDialog() != null) {
                dialog = preferenceScreen.getDialog();
                int toolbarColor = ThemeColorResolver.getInstance().getColor(R.color.primary_background);
                dialog.getWindow().getDecorView().setBackgroundColor(toolbarColor);
                // The toolbar stub is searched for from the root of the dialog's decor view.
                inflateNestedToolbar((ViewGroup) dialog.getWindow().getDecorView().getRootView());
                setupToolbar(preference.getTitle());

                ViewUtils.setStatusBarTransparent(dialog.getWindow());
            }

            return true;
        }

    }

    class PreferenceScreenClickBinder implements PreferenceTreeVisitor.PreferenceVisitorCallback {
        @Override
        public void visit(PreferenceGroup group, Preference preference) {
            // Only nested screens get this listener; other preferences keep their own click
            // handling.
            if (preference instanceof PreferenceScreen) {
                preference.setOnPreferenceClickListener(new PreferenceScreenClickListener());
            }
        }
    }

    class HiddenPreferenceRemover implements PreferenceTreeVisitor.PreferenceVisitorCallback {
        @Override
        public void visit(PreferenceGroup group, Preference preference) {
            String key = preference.getKey();
            // The hidden key list comes from the hidden_preferences array resource and is re-read
            // for each visited preference; a preference without a key never matches, because
            // equals(null) is false.
            String[] hiddenPreferences = getResources().getStringArray(R.array.hidden_preferences);
            for (int i = 0; i < hiddenPreferences.length; i++) {
                String hiddenPreferenceKey = hiddenPreferences[i];
                if (hiddenPreferenceKey.equals(key)) {
                    // group is the direct parent recorded by the visitor, so removal works at any
                    // depth of the tree.
                    group.removePreference(preference);
                }
            }
        }
    }
}
