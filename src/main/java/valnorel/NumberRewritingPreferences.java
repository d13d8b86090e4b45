/*
 * Edits one account's dialing rules. These say whether dial characters are stripped and which
 * ones, and whether numbers are rewritten with a country and a prefix. Values come from a parcel
 * in the launching intent, from the account database, or from resource and preference defaults. On
 * home or back they are packed into a NumberRewritingParcel and returned as the activity result.
 * bindPreferences must run before any field is filled, because it looks up every preference and
 * starts a background task that builds the country labels behind a blocking progress dialog.
 */
package valnorel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.voxsun.www.R;
import com.valnorel.android.context.database.model.NumberRewritingParcel;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.api.ListPreferenceWithOther;

public class NumberRewritingPreferences extends BasePreferenceFragment {

	/**
	 * Read only in setDefaults, to find the stored default country.
	 */
	private SharedPreferences preferences;

	private CheckBoxPreference stripDialCharsPreference;
	private EditTextPreference stripCharsPreference;
	private CheckBoxPreference enableRewritingPreference;
	private ListPreferenceWithOther countryListPreference;
	private EditTextPreference rewritingPrefixPreference;

	/**
	 * Holds -1 when the launching intent carries no account_id, and that case selects the
	 * defaults.
	 */
	private int accountId;

	// Country Names and phone codes.
	private String[] countryNames;
	/**
	 * Aligned with countryNames by index. These codes become the list's entry values and are what
	 * findCountryIndex matches against.
	 */
	private String[] countryCodes;
	private CountryCodeLookup countryLookup = CountryCodeLookup.getInstance();
	private ProgressDialog progressDialog;
	/**
	 * Written on the background thread by buildCountryEntries and read only in onPostExecute.
	 */
	private String[] countryEntries;

	@Override
	public int getPreferencesResId() {
		return R.xml.account_number_rewriting_preferences;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_preference_base,
				container, false);
		return view;
	}

	public NumberRewritingPreferences() {
		preferences = PreferenceManager.getDefaultSharedPreferences(ValnorelApp
				.getInstance());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Intent intent = getActivity().getIntent();
		accountId = intent.getIntExtra("account_id", -1);
		bindPreferences();
		// A parcel in the intent takes precedence, then a known account's stored prefix, and
		// otherwise the defaults.
		if (intent.hasExtra("number_parcel")) {
			NumberRewritingParcel parcelable = (NumberRewritingParcel) intent
					.getParcelableExtra("number_parcel");
			populateFields(parcelable.getNumberPrefix());
		} else {
			if (accountId == -1) {
				setDefaults();
			} else {
				NumberPrefix numberPrefix = AccountDatabase.getInstance()
						.getNumberPrefix(accountId);
				populateFields(numberPrefix);
			}
		}

		// Show the appropriate controls
		if (!stripDialCharsPreference.isChecked()) {
			// The change listeners fire only on user edits, so the enabled state is synced here
			// once the values are filled.
			stripCharsPreference.setEnabled(false);
		}

		if (!enableRewritingPreference.isChecked()) {
			countryListPreference.setEnabled(false);
			rewritingPrefixPreference.setEnabled(false);
		}
	}

	@Override
	public int getTitleResId() {
		return R.string.pref_label_number_rewriting;
	}

	/**
	 * Nothing is written per change, because save reads every widget's current value at once.
	 */
	@Override
	protected void onPreferenceValueChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId) {
		case android.R.id.home:
			// The home button is handled like back: it saves and consumes the event.
			save();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onBack() {
		save();
	}

	/**
	 * Save the Preferences
	 */
	private void save() {
		// This is true when the list still holds the default-country string. With rewriting
		// enabled, that case shows the discard dialog and no result is returned.
		boolean isValueSelected = countryListPreference.getValue().trim()
				.equals(getString(R.string.number_rewriting_country_default));

		if (isValueSelected && enableRewritingPreference.isChecked()) {
			showDiscardDialog();
		} else {
			// The launching intent is reused as the result, so its other extras are returned along
			// with the parcel.
			Intent i = getActivity().getIntent();
			NumberRewritingParcel parcel = new NumberRewritingParcel();
			// The parcel fields carry these values: priority holds the account id, hidden holds
			// the strip flag, user name holds the characters to strip, and verified holds the
			// rewriting flag. populateFields reads them back in the same pairing.
			parcel.setPriority(accountId);
			parcel.setHidden(stripDialCharsPreference.isChecked());
			parcel.setUserName(stripCharsPreference.getText());

			parcel.setVerified(enableRewritingPreference.isChecked());
			parcel.setNumberRewritingCountry(countryListPreference.getValue()
					.trim());
			parcel.setNumberRewritingPrefix(rewritingPrefixPreference.getText()
					.trim());
			i.putExtra("number_parcel", parcel);
			getActivity().setResult(Activity.RESULT_OK, i);
			getActivity().finish();
		}
	}

	private void showDiscardDialog() {
		// Only the dialog is shown here, and the activity stays open.
		DialogFragmentBase dialog = new ConfirmDialogFragment();
		dialog.builder()
				.setTitle(getString(R.string.discdar_changes_title))
				.setMessage(getString(R.string.number_rewriting_dialog_info))
				.setPositiveButton(getString(R.string.discard))
				.setNegativeButton(getString(R.string.button_cancel));
		dialog.show(getFragmentManager());
	}

	/**
	 * The country is the one stored under the default-country preference key, or the
	 * default-country string if none is stored. A value not found among the codes maps to index 0.
	 */
	private void setDefaults() {
		// Set the checkbox value according to the res var.
		stripDialCharsPreference.setChecked(getResources().getBoolean(
				R.bool.enable_strip_dial_characters_default));

		// Set the EditText to the default.
		stripCharsPreference
				.setText(getString(R.string.characters_to_strip_default));

		// Set the checkbox value according to the res var.
		enableRewritingPreference.setChecked(getResources().getBoolean(
				R.bool.enable_number_rewriting_default));

		// Set the Preferences to the default values
		countryListPreference.setValueIndex(findCountryIndex(preferences
				.getString(
						getString(R.string.pref_key_number_rewriting_defauilt_country),
						getString(R.string.number_rewriting_country_default))));

		// Set the EditText to the default.
		rewritingPrefixPreference
				.setText(getString(R.string.number_rewriting_prefix_default));
	}

	private void populateFields(NumberPrefix numberPrefix) {
		stripDialCharsPreference.setChecked(numberPrefix.isHidden());
		stripCharsPreference.setText(numberPrefix.getUserName());
		enableRewritingPreference.setChecked(numberPrefix.isVerified());
		countryListPreference.setValueIndex(findCountryIndex(numberPrefix
				.getNumberRewritingCountry()));
		rewritingPrefixPreference.setText(numberPrefix
				.getNumberRewritingPrefix());
	}

	/**
	 * Searches countryCodes in a linear, case-insensitive pass and returns the first match, so
	 * "us" matches "US". If nothing matches, it returns 0, the first list entry.
	 */
	private int findCountryIndex(String selectedValue) {
		TelephonyManager manager = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = manager.getSimState();
		if (simState != TelephonyManager.SIM_STATE_UNKNOWN
				|| simState != TelephonyManager.SIM_STATE_ABSENT) {
			for (int i = 0; i < countryCodes.length; i++) {
				if (countryCodes[i].equalsIgnoreCase(selectedValue)) {
					return i;
				}
			}
		}
		return 0;
	}

	private void bindPreferences() {

		stripDialCharsPreference = (CheckBoxPreference) findPreference(
				getString(R.string.pref_key_enable_strip_dial_characters));
		stripDialCharsPreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// A checkbox preference delivers its new value as a Boolean. Returning
						// true lets the change be stored.
						boolean isChecked = (Boolean) newValue;
						if (isChecked) {
							stripCharsPreference.setEnabled(true);
						} else {
							stripCharsPreference.setEnabled(false);
						}
						return true;
					}
				});

		stripCharsPreference = (EditTextPreference) findPreference(getString(R.string.pref_key_characters_to_strip));

		enableRewritingPreference = (CheckBoxPreference) findPreference(
				getString(R.string.pref_key_enable_number_rewriting));

		enableRewritingPreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean isChecked = (Boolean) newValue;
						if (isChecked) {
							countryListPreference.setEnabled(true);
							rewritingPrefixPreference.setEnabled(true);
						} else {
							countryListPreference.setEnabled(false);
							rewritingPrefixPreference.setEnabled(false);
						}
						return true;
					}
				});

		countryListPreference = (ListPreferenceWithOther) findPreference(getString(R.string.pref_key_number_rewriting_countries_list));

		rewritingPrefixPreference = (EditTextPreference) findPreference(
				getString(R.string.pref_key_number_rewriting_prefix));

		// The dialog cannot be cancelled and is dismissed only in onPostExecute, so the screen is
		// blocked until the country labels exist.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.loading_data_message));
		progressDialog.show();

		countryNames = getResources()
				.getStringArray(R.array.countries_array);
		countryCodes = getResources().getStringArray(
				R.array.countries_array_values);

		// The task starts after both arrays are loaded, because buildCountryEntries reads them.
		new CountryLoadTask().execute();
	}

	
	/**
	 * Entry 0 is copied unchanged. Every other entry becomes "Name (K code)", where K is the
	 * calling code the lookup returns for that code.
	 */
	private void buildCountryEntries() {
		int countrySize = countryNames.length;
		countryEntries = new String[countrySize];
		countryEntries[0] = countryNames[0];
		for (int i = 1; i < countrySize; i++) {

			countryEntries[i] = countryNames[i]
					+ " ("
					+ countryLookup.getCallingCode(countryCodes[i])
					+ " "
					+ countryCodes[i] + ")";
		}
	}
	
	class CountryLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and touches only arrays, never views.
			buildCountryEntries();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Entries and values are set together on the UI thread, and they stay aligned by
			// index.
			countryListPreference.setEntries(countryEntries);
			countryListPreference.setEntryValues(countryCodes);
			countryListPreference.onConfirm();
			progressDialog.dismiss();
		}
	}

}
