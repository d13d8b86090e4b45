/*
 * Builds a single-choice list whose rows and positions both come from STATUSES, so row index i
 * always stands for status code STATUSES[i]. On creation it checks the row matching the status of
 * getOwnPresence(). A tap writes the code into the PresenceInfo from getOwnPresence, starts the
 * watcher manager and hands that object to setOwnPresence.
 */
package com.valnorel.android.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import valnorel.PresenceIconCache;
import valnorel.PresenceInfo;
import valnorel.PresenceWatcherManager;
import valnorel.ThemedActivity;

/**
 * Lets the user pick the own presence status. The current one is checked; a tap publishes the
 * chosen status to the watchers and closes the screen.
 */
public class SetUserPresenceActivity extends ThemedActivity implements AdapterView.OnItemClickListener {

    /**
     * Status codes in the order shown (see PresenceInfo.getStatusText).
     */
    private static final Integer[] STATUSES = {1, 3, 4, 5, 6, 7, 8, 2};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new StatusAdapter());
        list.setOnItemClickListener(this);
        setContentView(list);

        int current = PresenceWatcherManager.getInstance().getOwnPresence().status;
        for (int i = 0; i < STATUSES.length; i++) {
            // The Integer element is unboxed, so this compares numbers. A status missing from
            // STATUSES leaves no row checked.
            if (STATUSES[i] == current) {
                list.setItemChecked(i, true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PresenceWatcherManager manager = PresenceWatcherManager.getInstance();
        PresenceInfo presence = manager.getOwnPresence();
        // The position indexes STATUSES in the same order as the adapter's rows, so tapping the
        // second row (position 1) sets status 3.
        presence.status = STATUSES[position];
        manager.start();
        manager.setOwnPresence(presence);
        finish();
    }

    /**
     * One row per status: its icon and its name.
     */
    private class StatusAdapter extends ArrayAdapter<Integer> {

        StatusAdapter() {
            // The platform activity_list_item layout supplies the text1 and icon views that
            // getView fills in.
            super(SetUserPresenceActivity.this, android.R.layout.activity_list_item, android.R.id.text1, STATUSES);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass fills text1 with the Integer's toString(), and the next lines
            // overwrite it with the status name.
            View row = super.getView(position, convertView, parent);
            // A new PresenceInfo is built per row only to turn the code into its name and icon, so
            // the user's own presence is not touched.
            PresenceInfo presence = new PresenceInfo();
            presence.status = getItem(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(presence.getStatusText());
            ((ImageView) row.findViewById(android.R.id.icon)).setImageDrawable(
                    PresenceIconCache.getInstance().getDrawableForStatus(presence.status));
            return row;
        }
    }
}
