/*
 * Shows the top-level settings list and opens the screen for the chosen entry. Items come from
 * FeatureFlags.getSettingsItems as string maps. A click reads the map's "configIndex" value and
 * hands it to UiUtils.handleMenuAction, unless the upgrade dialog is shown instead. A
 * ColorsChangedReceiver registered in onCreate and removed in onDestroy rebuilds the screen when
 * the theme colours change.
 */
package com.valnorel.android.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnorel.FeatureFlags;
import valnorel.Log2;
import valnorel.PreferenceStyler;
import valnorel.SettingsListAdapter;
import valnorel.ThemeHelper;
import valnorel.ThemedActivity;
import valnorel.UiHelper;
import valnorel.UiUtils;

/**
 * @class SettingsActivity<br>
 * @brief This is the activity which will contain the Settings tab
 */
public class SettingsActivity extends ThemedActivity implements AdapterView.OnItemClickListener {
	private ArrayAdapter<Map<String, String>> settingsAdapter;
	private List<Map<String, String>> settingItems;

	private ColorsChangedReceiver colorsReceiver;

	private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

	/** {@inheritDoc} */
	@Override
	public void onItemClick(AdapterView<?> item, View itemView, int position, long x) {
		// Each item must be a HashMap whose "configIndex" holds a decimal number; Integer.valueOf
		// throws NumberFormatException otherwise.
		HashMap<String, String> actionHashMap = (HashMap<String, String>) settingItems.get(position);
		Integer actionCode = Integer.valueOf(actionHashMap.get("configIndex"));

		// entry 17 is only opened when the gold features are available
		if (actionCode.intValue() == 17 && !FeatureFlags.hasGoldFeatures()) {
			UiHelper.showMessageDialog(this, getString(R.string.get_valnorel_gold_dialog_title).toUpperCase(),
					getString(R.string.get_valnorel_gold_dialog_message));
		} else {
			UiUtils.handleMenuAction(this, actionCode.intValue());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		ThemeHelper.setupHomeUpIndicator(getSupportActionBar(), this);

		settingItems = FeatureFlags.getSettingsItems();
		
		// The adapter and onItemClick share the same settingItems list, so a clicked position maps
		// straight to its entry.
		settingsAdapter = new SettingsListAdapter(this, R.layout.settins_list_item, settingItems);
		ListView settingsList = (ListView) findViewById(R.id.settings_list);
		settingsList.setAdapter(settingsAdapter);
		settingsList.setOnItemClickListener(this);

		PreferenceStyler.styleListView(this, settingsList);

		// Registered for the whole life of the screen, so a colour change made on a screen opened
		// from here still rebuilds it; onDestroy releases it.
		colorsReceiver = new ColorsChangedReceiver();
		registerReceiver(colorsReceiver, new IntentFilter("com.valnorel.android.util.themeframework.ColorsChanged"));
		if (DBG) Log2.log("SettingsActivity", "onCreate");
	}

	@Override
	public boolean onSupportNavigateUp() {
		// The up arrow just closes this screen, and returning true marks the navigation as
		// handled.
		finish();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (DBG) Log2.log("SettingsActivity", "onResume");
		// Redraws every row each time the screen comes back to the foreground.
		settingsAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(colorsReceiver);
		if (DBG) Log2.log("SettingsActivity", "onDestroy");
	}

	/**
	 * @class ColorsChangedReceiver
	 * @brief Recreates the activity when the theme colors change
	 */
	public class ColorsChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.valnorel.android.util.themeframework.ColorsChanged")) {
				// recreate runs the activity through onCreate again, so the layout and list
				// styling are reapplied with the new colours.
				SettingsActivity.this.recreate();
			}
		}
	}

}
