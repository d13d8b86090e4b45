/*
 * Shows one preference screen in a single activity, picked by an integer code passed in the
 * launching intent under "PreferenceFragmentTag". On first creation onCreate hands that code to
 * showFragment, which swaps the matching fragment into the container view. After recreation the
 * fragment manager restores the earlier fragment instead. Back presses never reach the superclass:
 * every registered BackListener is called in the order it was added, so the activity closes on
 * back only if some listener acts.
 */
package com.valnorel.android.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.voxsun.www.R;

import java.util.ArrayList;
import java.util.List;

import valnorel.NumberRewritingPreferences;
import valnorel.AdvancedPreferences;
import valnorel.AudioPreferences;
import valnorel.CallsPreferenceFragment;
import valnorel.ColorPickerPreferenceFragment;
import valnorel.ConnectivityPreferenceFragment;
import valnorel.ContactsPreferenceFragment;
import valnorel.CustomizePreferenceFragment;
import valnorel.DiagnosticPreferenceFragment;
import valnorel.IaxAccountPreferences;
import valnorel.ProviderInfoFragment;
import valnorel.SipPreferencesFragment;
import valnorel.VideoPreferencesFragment;
import valnorel.ThemedActivity;
import valnorel.ThemeHelper;

public class ValnorelPreferenceActivityContainer extends ThemedActivity
{
	/**
	 * Kept in registration order with no way to remove an entry; a listener added twice is called
	 * twice per back press.
	 */
	private List<BackListener> listeners = new ArrayList<BackListener>();

	@Override
	public void onBackPressed()
	{
		// Skipping super.onBackPressed() drops the default finish, which leaves back handling
		// entirely to the listeners.
		notifyBackListeners();
	}

	public interface BackListener
	{
		public void onBack();
	}

	public void addBackListener(BackListener listener)
	{
		listeners.add(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_valnorel_preference_container);
		Intent intent = getIntent();
		// A missing extra yields 0, which matches no case in showFragment, so the container stays
		// empty.
		int preferencesToShow = intent.getIntExtra("PreferenceFragmentTag", 0);
		// Runs only on first creation; on recreation the restored fragment is kept, since
		// replacing it would discard its state for a fresh instance.
		if (savedInstanceState == null) {
			showFragment(preferencesToShow);
		}

		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);
	
		ThemeHelper.setupHomeUpIndicator(getSupportActionBar(), this);
	}
	
	private void showFragment(int preferenceId)
	{
		// Codes 101, 103 to 109 and 111 to 115 each map to one fragment; 102, 110 and any other
		// value do nothing.
		switch (preferenceId) {
			case 111: {
				getFragmentManager().beginTransaction()
						.replace(R.id.container, new SipPreferencesFragment())
						.commit();
				break;
			}
			case 106: {
				getFragmentManager().beginTransaction()
						.replace(R.id.container, new AdvancedPreferences())
						.commit();
				break;
			}

			case 107: {
				getFragmentManager().beginTransaction()
						.replace(R.id.container, new ContactsPreferenceFragment())
						.commit();
				break;
			}

			case 115: {
				getFragmentManager().beginTransaction()
						.replace(R.id.container, new CallsPreferenceFragment())
						.commit();
				break;
			}
			// Tagged so the fragment can later be found by name; of all the cases, only this one
			// and 103 get a tag.
			case 104: {
				getFragmentManager().beginTransaction()
						.replace(R.id.container, new DiagnosticPreferenceFragment(), "DiagnosticPreferenceFragment")
						.commit();
				break;
			}

			case 108: {
				getFragmentManager().beginTransaction()
						.replace(R.id.container, new VideoPreferencesFragment())
						.commit();
				break;
			}

			case 101: {
				getFragmentManager().beginTransaction()
						.replace(R.id.container, new AudioPreferences())
						.commit();
				break;
			}

			case 113: {
				getFragmentManager().beginTransaction()
						.replace(R.id.container, new CustomizePreferenceFragment())
						.commit();
				break;
			}

			case 114: {
				getFragmentManager().beginTransaction()
						.replace(R.id.container, new ColorPickerPreferenceFragment())
						.commit();
				break;
			}

			case 103: {
				getFragmentManager().beginTransaction()
						.replace(R.id.container, new NumberRewritingPreferences(), "AccountNumberRewritingPreferencesFragment")
						.commit();
				break;
			}

			case 109: {
				getFragmentManager().beginTransaction()
						.replace(R.id.container, new ProviderInfoFragment())
						.commit();
				break;
			}

			case 112: {
				getFragmentManager().beginTransaction()
						.replace(R.id.container, new IaxAccountPreferences())
						.commit();
				break;
			}

			case 105: {
				getFragmentManager().beginTransaction()
						.replace(R.id.container, new ConnectivityPreferenceFragment())
						.commit();
				break;
			}
		}
	}

	private void notifyBackListeners()
	{
		// A listener that registers another listener during this loop would make the list iterator
		// throw ConcurrentModificationException.
		for (BackListener listener : listeners) {
			listener.onBack();
		}
	}
}
