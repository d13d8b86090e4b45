/*
 * Shows a searchable list of VoIP providers fetched per country, with a dialog for choosing the
 * country. onCreate asks for the country list. When it arrives, the stored default country, or the
 * device locale's country, is looked up in it, and providers are requested for that country, or
 * for every country if there is no match. Each provider reply goes through showProviders, which
 * fills both the visible list and the list the search filter reads from. Tapping a provider either
 * opens its settings screen or fetches a QR id and starts provisioning, depending on the
 * "has_provider" intent extra. Network errors end the activity.
 */
package com.valnorel.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.valnorel.android.voipproviders.ProviderXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import valnorel.AnalyticsListActivity;
import valnorel.AppUtils;
import valnorel.Country;
import valnorel.CountryList;
import android.annotation.SuppressLint;
import valnorel.Log2;
import valnorel.ProviderList;
import valnorel.QrAccountCreator;
import android.support.annotation.RequiresApi;
import valnorel.XmlRequest;

@SuppressLint("DefaultLocale")
public class ProviderActivity extends AnalyticsListActivity implements View.OnClickListener{
	
	/**
	 * Read once when the class loads; it only controls debug logging of request URLs.
	 */
	private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
	
	private ValnorelApp app = ValnorelApp.getInstance();
	
	private static final String PROGRESS_BAR_VISIBILITY = "PROGRESS_BAR_VISIBILITY";
	
	/**
	 * True while the blocking loading dialog is up; it is saved across recreation so onCreate can
	 * show the dialog again.
	 */
	private boolean progressVisible;
	
	private ListView providerList;
	private ListView countryList;

	private TextView countryNameView;
	private RelativeLayout countryNameLayout;
	private TextView bottomMessage;

	private ProviderAdapter providerAdapter;
	private CountryAdapter countryAdapter;

	private ProgressBar providersProgress;

	/**
	 * Filled by the country-list reply with the all-countries entry first and the server's
	 * countries after it, then sorted; both the country dialog and loadAllProviders read it.
	 */
	private List<Country> countries = new ArrayList<Country>();
	/**
	 * Pseudo-country whose iso2 is "ALL_COUNTRIES"; code elsewhere compares against that string to
	 * mean every country.
	 */
	private Country allCountries = new Country();
	private Dialog countryDialog;
	
	/**
	 * Set by updateSelectedCountry before any provider request is made, so getView can read it
	 * once rows exist.
	 */
	private Country selectedCountry;
	
	protected EditText searchField;
	private ProgressBar loadingSpinner;
	private Dialog loadingDialog;
	
	private String defaultCountry;
			
	/**
	 * Comes from the "has_provider" intent extra; it picks the "account" or "no-account" part of
	 * the provider URL and decides what a tap on a provider does.
	 */
	private boolean hasProvider;

	private String type;
	
	/**
	 * Used for single-country requests; each reply replaces the shown list.
	 */
	Response.Listener<ProviderList> providersCallback = new Response.Listener() {
		@Override
		public void onResponse(Object response) {
			ProviderList providerList = (ProviderList) response;
			handleProviders(providerList);			
		}
		
		public void handleProviders(ProviderList providerList) {
			List<ProviderXml> providers = providerList.getProviders();
			showProviders(providers);
		}
	};
		
	/**
	 * Union of the replies in all-countries mode; as a HashSet it merges duplicates according to
	 * ProviderXml's equals and hashCode.
	 */
	private Set<ProviderXml> allProviders = new HashSet<ProviderXml>();
	/**
	 * Each per-country reply is merged into allProviders and the whole union is shown again, so
	 * the list grows as replies come in.
	 */
	Response.Listener<ProviderList> allProvidersCallback = new Response.Listener() {
		@Override
		public void onResponse(Object response) {
			ProviderList providerList = (ProviderList) response;
			handleAllProviders(providerList);			
		}
		
		public void handleAllProviders(ProviderList providerList) {
			List<ProviderXml> providers = providerList.getProviders();
			allProviders.addAll(providers);
			// Reuses the reply's list object to hold the full union, which showProviders then
			// sorts.
			providers.clear();
			providers.addAll(allProviders);
			showProviders(providers);
		}
	};

	static class ProviderViewHolder {
		NetworkImageView logoView;
		TextView nameText;
		TextView countryText;
	}
	
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Lowercased here because the filter compares it against lowercased names, which makes
			// matching case-insensitive; an empty field restores the full list.
			String filterValue = searchField.getText().toString().toLowerCase(Locale.getDefault());
			providerAdapter.getFilter().filter(filterValue);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
	
	/**
	 * The superclass is given the same list object as filteredItems, so what the list shows is
	 * edited in place. The filter matches into a new list on its own thread, which replaces the
	 * shown items on the UI thread. allItems is a separate copy that the filter can always restore
	 * from.
	 */
	class ProviderAdapter extends ArrayAdapter<ProviderXml> implements Filterable {
		private final Context context;
		/**
		 * The same list object the superclass stores, so replaceItems changes what the ListView
		 * shows.
		 */
		private List<ProviderXml> filteredItems;

		/**
		 * Volatile because the filter reads it on its own thread while setAllItems swaps it on the
		 * UI thread.
		 */
		private volatile List<ProviderXml> allItems;

		public ProviderAdapter(Context context, int textViewResourceId, List<ProviderXml> providers) {
			super(context, textViewResourceId, providers);
			this.context = context;
			this.filteredItems = providers;
			this.allItems = new ArrayList<ProviderXml>();
			this.allItems.addAll(filteredItems);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProviderViewHolder holder;
			ProviderXml provider = getItem(position);

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(ValnorelApp.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.voip_providers_list_item, null);

				holder = new ProviderViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.voip_providers_name);
				holder.logoView = (NetworkImageView) convertView.findViewById(R.id.voip_providers_logo);
				holder.countryText = (TextView) convertView.findViewById(R.id.voip_country_text);

				convertView.setTag(holder);
			} else {
				holder = (ProviderViewHolder) convertView.getTag();
			}

			holder.nameText.setText(provider.getProviderName());
			if (!selectedCountry.getIso2().equals("ALL_COUNTRIES")) {
				holder.countryText.setText(selectedCountry.getIso2());
			} else {
				holder.countryText.setText("");
			}
			
			holder.logoView.setImageUrl(provider.getUrlLogo(), app.billing.getImageLoader());
			return convertView;
		}

		@RequiresApi(11)
		public void replaceItems(List<ProviderXml> items) {
			clear();
			if (items != null) {
				addAll(items);
			}
		}

		public void setAllItems(List<ProviderXml> allItems) {
			// A new list, so a filter still reading the old one on its own thread is not disturbed.
			this.allItems = new ArrayList<ProviderXml>(allItems);
		}

		Filter filter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults result = new FilterResults();
				// Starting from an empty list means a null constraint leaves the list empty. An
				// empty string restores every item.
				List<ProviderXml> matches = new ArrayList<ProviderXml>();
				if (constraint != null && allItems != null) {
					if (constraint.length() == 0) {
						matches.addAll(allItems);
					}
					else {
						for (ProviderXml provider: allItems) {
							// The constraint is already lowercase, so a search for "tel" matches a
							// provider named "Alpha Tel".
							if (provider.getProviderName().toLowerCase(Locale.getDefault()).contains(constraint)) {
								matches.add(provider);
							}
						}
					}
				}

				result.values = matches;
				result.count = matches.size();
				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence contraint, FilterResults results) {
				// Runs on the UI thread. With no matches the list is invalidated instead of just
				// being marked changed.
				replaceItems((List<ProviderXml>) results.values);
				if (results.count > 0) {
					notifyDataSetChanged();
				}
				else {
					notifyDataSetInvalidated();
				}

			}
		};

		@Override
		public Filter getFilter() {
			return filter;
		}
	}

	class CountryAdapter extends ArrayAdapter<Country> {
		private final Context context;

		public CountryAdapter(Context context, int textViewResourceId, List<Country> countries ) {
			super(context, textViewResourceId, countries);
			this.context = context;
		}

		@RequiresApi(11)
		public void replaceItems(List<Country> items) {
			clear();
			if (items != null) {
				addAll(items);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(ValnorelApp.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.country_adapter_item, null);
			TextView countryName = (TextView) rowView
					.findViewById(R.id.country_adapter_item_text);

			countryName.setText(getItem(position).getDisplayName());
			return rowView;
		}
	}
	
	// The click listener for the provider list
	class ProviderItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// With an existing account the provider's QR-id URL is fetched; otherwise the
			// provider's settings screen opens.
			if (hasProvider) {
                loginWithQrProvider(providerAdapter.getItem(position).getUrlGetQrId());
            } else {
				ProviderXml provider = providerAdapter.getItem(position);
                openProvider(provider);
            }
		}
	}

	class CountryItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// This local name hides the field of the same name, which is why the field is reached
			// through ProviderActivity.this.
			Country selectedCountry = countryAdapter.getItem(position);
			
			// Picking the country that is already selected only closes the dialog, with no reload.
			if (ProviderActivity.this.selectedCountry.getIso2().equalsIgnoreCase(selectedCountry.getIso2())) {
				countryDialog.dismiss();
				return;
			}
			// Clears the search so the old text does not filter the new country's list.
			searchField.setText("");
			ProviderActivity.this.selectedCountry = selectedCountry;
			countryNameView.setText(selectedCountry.getDisplayName());
			// The list stays empty and the spinner shows until the new country's reply reaches
			// showProviders.
			providerAdapter.clear();
			bottomMessage.setVisibility(View.GONE);
			providersProgress.setVisibility(View.VISIBLE);
			loadProvidersForCountry(selectedCountry.getIso2());
			
			countryDialog.dismiss();
		}
	}


	@Override
	@SuppressLint("DefaultLocale")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voip_providers_setup_dialog);
		
		if (savedInstanceState != null) {
			progressVisible = savedInstanceState.getBoolean(PROGRESS_BAR_VISIBILITY);	
		}
		
		// Set up before any request, because the country-list reply inserts this entry and
		// compares against its code.
		allCountries.setIso2("ALL_COUNTRIES");
		allCountries.setDisplayName(getString(R.string.coutries_adapter_all_countries));

		loadDefaultCountry();
		Intent thisIntent = getIntent();
		hasProvider = thisIntent.getBooleanExtra("has_provider",false);
		countryNameView = (TextView) findViewById(R.id.countryName);
		countryNameLayout = (RelativeLayout) findViewById(R.id.countryNameLayout);
		countryNameLayout.setOnClickListener(this);
		bottomMessage = (TextView) findViewById(R.id.provider_bottom_msg);
		bottomMessage.setVisibility(View.GONE);
		providersProgress = (ProgressBar) findViewById(R.id.voip_providers_progress);
		searchField = (EditText) findViewById(R.id.providers_search);
		searchField.addTextChangedListener(new SearchTextWatcher());
		loadingSpinner = (ProgressBar) findViewById(R.id.progressBar);
		type = (hasProvider == true) ? "account":"no-account";
		// Stays hidden until updateSelectedCountry has a country to show.
		countryNameLayout.setVisibility(View.GONE);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// The adapters must exist before requestCountryList, because its reply calls into them.
		setupProviderList();
		setupCountryDialog();
		requestCountryList();
		
		// Brings back the blocking dialog if it was visible before recreation.
		if (progressVisible) {
			setLoading(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(PROGRESS_BAR_VISIBILITY, progressVisible);
	}


	/**
	 * Uses the stored preference. If that still equals the default-marker resource, it falls back
	 * to the locale's country, so a device in locale en_GB gives "GB".
	 */
	private void loadDefaultCountry() {
		defaultCountry = app.getPrefs().getString(getString(R.string.pref_key_number_rewriting_defauilt_country),
				getString(R.string.number_rewriting_country_default));
		if (defaultCountry.equals(getString(R.string.number_rewriting_country_default))) {
			defaultCountry =  getResources().getConfiguration().locale.getCountry();
		}
	}


	private void setupProviderList() {
		/*
		 * Setup List and Adapter of providers
		 */
		List<ProviderXml> providers = new ArrayList<ProviderXml>();
		providerAdapter = new ProviderAdapter(this, R.layout.voip_providers_list_item, providers);

		providerList = (ListView) findViewById(android.R.id.list);
		providerList.setAdapter(providerAdapter);

		// Set the list's click listener
		providerList.setOnItemClickListener(new ProviderItemClickListener());
	}

	private void setupCountryDialog() {
		/*
		 * Setup List and Adapter of countries
		 */

		countryDialog = new Dialog(this);
		countryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		countryDialog.setContentView(R.layout.country_adapter_view);

		countryList = (ListView) countryDialog.findViewById(R.id.country_adapter_list_view);

		List<Country> countries = new ArrayList<Country>();
		countryAdapter = new CountryAdapter(this, R.layout.country_adapter_item, countries);

		// Setup countryAdapter
		countryList.setAdapter(countryAdapter);

		// Set the countryList's click listener
		countryList.setOnItemClickListener(new CountryItemClickListener());
	}
	
	/**
	 * Sorts the countries, then scans them case-insensitively for defaultCountry, so "gb" matches
	 * an entry "GB"; if several match, the last one wins. With a match, that country's providers
	 * load. Otherwise the all-countries entry is selected and every country is requested.
	 */
	private void updateSelectedCountry() {
		Collections.sort(countries);
		boolean contains = false;
		for (int i = 0; i < countries.size(); i++) {
			if (countries.get(i).getIso2().equalsIgnoreCase(defaultCountry)) {
				contains = true;
				selectedCountry = countries.get(i);
			}	
		}
		if (contains) {
			countryNameView.setText(selectedCountry.getDisplayName());
			loadProvidersForCountry(selectedCountry.getIso2());
		} else {
			selectedCountry = allCountries;
			countryNameView.setText(allCountries.getDisplayName());
			loadAllProviders();
		}
		
		countryNameLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * On success the all-countries entry is added first, then the server's countries, and the
	 * selection is made. On failure the activity ends.
	 */
	private void requestCountryList() {
		final XmlRequest<CountryList> countryListRequest = new XmlRequest<CountryList>("https://www.softphone-downloads.example/en/voip-softphone/download/getcountrylist/android/xml",
				CountryList.class,
				new Response.Listener<CountryList>() {

			@Override
			public void onResponse(CountryList response) {
				handleCountries(response);
			}

			public void handleCountries(CountryList countryList) {
				countries.add(allCountries);
				countries.addAll(countryList.getCountries());
				updateSelectedCountry();
			}
		},
		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				showNetworkError(error.getMessage());
			}

		});
		app.billing.addRequest(countryListRequest);
	}

	/**
	 * The URL is built from the country code, the account type and the app version. Requests are
	 * tagged with this activity so loadProvidersForCountry can cancel them.
	 */
	private void requestProviders(String countryCode,
			Response.Listener<ProviderList> callback) {

		String providerListURL = String.format("https://www.softphone-downloads.example/en/voip-softphone/download/getproviderlist/%s/android/xml/%s/%s", countryCode, type, app.versionName);

		if(DBG) { Log2.debug("ProviderActivity"," - addProviderRequest url="+providerListURL); }

		final XmlRequest<ProviderList> providerListRequest = new XmlRequest<ProviderList>(providerListURL,
		                                                                                         ProviderList.class,
		                                                                                         callback,
		                                                                                         new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				showNetworkError(error.getMessage());
			}

		});
		providerListRequest.setTag(this);
		app.billing.addRequest(providerListRequest);
	}	
	

	/**
	 * A null code is rejected at once, before any request is cancelled.
	 */
	private void loadProvidersForCountry(final String countryCode) {
		if (countryCode == null) {
			throw new NullPointerException();
		}
		// Replies still pending for an earlier selection are dropped, so they can't replace this
		// one's list.
		app.billing.getDefaultQueue().cancelAll(this);
		// The thread only queues the requests; the replies come back through the callbacks.
		final Thread worker = new Thread() {
			@Override
			public void run() {
				if (countryCode.equalsIgnoreCase("ALL_COUNTRIES")) {
					loadAllProviders();
				} else {
					requestProviders(countryCode, providersCallback);
				}		
			}
		};

		worker.start();
	}
	
	/**
	 * Empties the union first, then sends one request for each real country, all sharing
	 * allProvidersCallback. Skipping the all-countries entry keeps its pseudo code out of any URL.
	 */
	private void loadAllProviders() {
		final Thread worker = new Thread() {
			@Override
			public void run() {
				allProviders.clear();
				for (int i = 0; i < countries.size();i++) {
					if (!countries.get(i).getIso2().equals("ALL_COUNTRIES")) {
						requestProviders(countries.get(i).getIso2(), allProvidersCallback);
					}
				}
			}
		};

		worker.start();
	}

	/**
	 * Sorts in place, shows the list, then gives the filter its own copy. Both steps are needed:
	 * without setAllItems, a later search would filter the previous list.
	 */
	private void showProviders(List<ProviderXml> providers) {
		Collections.sort(providers);
		providerAdapter.replaceItems(providers);
		providerAdapter.setAllItems(providers);

		providersProgress.setVisibility(View.GONE);
		bottomMessage.setVisibility(View.VISIBLE);
		providerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set. The
	 * provider's name and URLs are passed as extras, together with the fragment tag value as it
	 * stands.
	 */
	private void openProvider(ProviderXml provider) {
		Intent intent = new Intent(app,	ValnorelPreferenceActivityContainer.class);
        intent.putExtra("provider_name", provider.getProviderName());
        intent.putExtra("url_rates", provider.getUrlRates());
        intent.putExtra("url_signup", provider.getUrlSignup());
        intent.putExtra("url_qr", provider.getUrlGetQrId());
        intent.putExtra("PreferenceFragmentTag", 109);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(intent);
	}

	/**
	 * Blocks input with the loading dialog, then reads "qr_id" from the JSON reply. Provisioning
	 * is posted to the main looper from a worker thread, and the dialog is cleared afterwards. A
	 * JSON error shows the error and clears the dialog; a network error ends the activity.
	 */
	private void loginWithQrProvider(String url) {
		setLoading(true);
		AppUtils.sendEvent("A Providers Category", "A Providers Event", "A Existing Provider");
		
		StringRequest request = new StringRequest(
		                                         0,
			                                         url,
			                                         new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					handleQrResponse(response);
				}

				public void handleQrResponse(String response) {
					try {
						JSONObject responseJSON = new JSONObject(response);
						final String qrId = responseJSON.getString("qr_id");
						final ProviderActivity context = ProviderActivity.this;
						Runnable task = new Runnable() {
							@Override
							public void run() {
								Handler handler = new Handler(getMainLooper());
								handler.post(new Runnable() {
									@Override
									public void run() {
										QrAccountCreator qrAccountCreator = new QrAccountCreator(context, qrId);
										qrAccountCreator.startProvisioning();
										setLoading(false);
									}
									
								});
								
							}
						};
						Thread thread = new Thread(task);
						thread.start();

					} catch (JSONException e) {
						showNetworkError(e.getMessage());
						setLoading(false);
					}
					
				}
			},
			                                         new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					showNetworkError(error.getMessage());
				}

			});
		app.billing.addRequest(request);
	}

	/**
	 * Every caller's error ends here, so each failure shows the error and then closes the screen.
	 */
	private void showNetworkError(String message) {
		AppUtils.showQrParseError("ProviderActivity", getString(R.string.toast_network_connection_error), message);
		finish();
	}


	/**
	 * The country dialog is refilled from countries each time it opens, so it reflects the list
	 * once it has loaded.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.countryNameLayout) {
			countryAdapter.clear();
			countryAdapter.replaceItems(countries);
			countryAdapter.notifyDataSetChanged();
			countryDialog.show();
		}
	}
	
	/**
	 * The panel dialog cannot be cancelled, so it blocks input while loading. Calling with false
	 * expects an earlier call with true, since it dismisses the dialog created there.
	 */
	private void setLoading(boolean loading) {
		if (loading) {
			loadingSpinner.setVisibility(View.VISIBLE);
			loadingDialog = new Dialog(this, android.R.style.Theme_Panel);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			progressVisible = true;
		} else {
			loadingSpinner.setVisibility(View.GONE);
			loadingDialog.dismiss();
			progressVisible = false;
		}

	}
}
