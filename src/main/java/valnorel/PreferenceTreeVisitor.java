/*
 * Flattens a preference tree into a list of (parent group, preference) pairs when it is
 * constructed; visitAll then runs a callback over that list. Because the list is a snapshot,
 * callbacks can remove preferences from their groups during a pass, and later changes to the tree
 * are not seen. Children of a category or nested screen are listed before the group itself.
 */
package valnorel;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.List;

public class PreferenceTreeVisitor {

    private List<PreferenceEntry> entries = new ArrayList<PreferenceEntry>();

    public PreferenceTreeVisitor(PreferenceScreen preferenceScreen) {
        // The root screen gets no entry of its own; only its descendants are listed.
        List<Preference> children = getChildPreferences(preferenceScreen);
        for (int i = 0; i < children.size(); i++) {
            Preference child = children.get(i);
            collect(preferenceScreen, child);
        }
    }

    public void visitAll(PreferenceVisitorCallback preferenceVisitorCallback) {
        for (PreferenceEntry entry : entries) {
            preferenceVisitorCallback.visit(entry.group, entry.preference);
        }
    }

    private void collect(PreferenceGroup group, Preference preference) {
        // Only categories and nested screens are descended into; any other preference becomes a
        // single entry.
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) preference;
            List<Preference> children = getChildPreferences(preferenceCategory);
            for (int i = 0; i < children.size(); i++) {
                Preference child = children.get(i);
                collect(preferenceCategory, child);
            }
        } else if (preference instanceof PreferenceScreen) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) preference;
            List<Preference> children = getChildPreferences(preferenceScreen);
            for (int i = 0; i < children.size(); i++) {
                Preference child = children.get(i);
                collect(preferenceScreen, child);
            }
        }
        // The entry is added after its children, so a category C holding X and Y yields X, Y, C.
        PreferenceEntry entry = new PreferenceEntry(group, preference);
        entries.add(entry);
    }

    private List<Preference> getChildPreferences(PreferenceGroup preferenceGroup) {
        // Children are copied into a new list before any recursion uses them.
        List<Preference> preferences = new ArrayList<Preference>();
        for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
            Preference preference = preferenceGroup.getPreference(i);
            preferences.add(preference);
        }
        return preferences;
    }

    public interface PreferenceVisitorCallback {
        void visit(PreferenceGroup group, Preference preference);
    }

    class PreferenceEntry {
        /**
         * The direct parent in the tree, which callbacks use to remove the preference.
         */
        public PreferenceGroup group;
        public Preference preference;

        private PreferenceEntry(PreferenceGroup group, Preference preference) {
            this.group = group;
            this.preference = preference;
        }

    }


}
