/*
 * Lets the user pick a provider by country. Each time the fragment becomes visible, it requests
 * the country list, fills a vertical country list and selects the entry matching the code from
 * CountryHelper. Selecting a country attaches the one shared ProviderAdapter to that row's nested
 * list and requests that country's providers. The reply is cut to three entries, and the row
 * expands if it is still laid out. Show more swaps in the full list kept in providers, and a
 * provider tap goes to the ProviderChoiceListener.
 */
package valnorel;

import android.support.annotation.Nullable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.voipproviders.ProviderXml;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Fragment which displays the list of providers
 */

public class ChooseProviderFragment extends Fragment implements CountryAdapter.CountryEventListener, ProviderAdapter.ProviderClickListener {
	private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

	private ValnorelApp app = ValnorelApp.getInstance();

	private List<Country> countries = new ArrayList<>();
	/**
	 * Holds the full provider list from the last reply; the adapter may show only its first three,
	 * and show more hands over this full list.
	 */
	private List<ProviderXml> providers = new ArrayList<>();

	private CountryAdapter countryAdapter;
	private ProviderAdapter providerAdapter;

	private RecyclerView countryList;

	private ProviderChoiceListener listener;

	/**
	 * Always "account" once onCreateView has run; it fills the type slot of the provider list
	 * request.
	 */
	private String type;
	private String countryCode;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// Runs on every switch to visible, so each one issues a new country request; the reply
			// needs countryAdapter and countryList from onCreateView.
			loadCountries();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.choose_provider_fragment, container, false);

		providerAdapter = new ProviderAdapter(getContext(), app, providers, this);
		type = "account";

		countryCode = CountryHelper.getCountryCode(getContext());
		countryList = (RecyclerView) content.findViewById(R.id.country_list);
		countryAdapter = new CountryAdapter(getContext(), app, countries, this);
		countryList.setAdapter(countryAdapter);
		final LinearLayoutManager countryLayout = new LinearLayoutManager(content.getContext(), LinearLayoutManager.VERTICAL, false);
		countryList.setLayoutManager(countryLayout);

		return content;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final int initialColor = ContextCompat.getColor(getContext(), R.color.login_activity_background);
		View initialColorView = view.findViewById(R.id.choose_provider_fragment);
		initialColorView.setBackgroundColor(initialColor);
	}

	public void setListener(ProviderChoiceListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCountrySelected(Country country, View v, int position) {
		// The shared provider adapter is attached to the tapped row before loading, so the later
		// reply fills that row's list.
		setupProviderList(v);
		selectCountry(country.getIso2(), position);
	}

	@Override
	public void onShowMoreClicked() {
		// Passes the full stored list, not the three-item cut that setProviders gave the adapter.
		updateProviders(this.providers);
	}

	@Override
	public void onProviderClicked(ProviderXml provider) {
		listener.onProviderSelected(provider);
	}

	private void loadCountries() {
		final XmlRequest req = new XmlRequest<CountryList>(
			"https://www.softphone-vendor.example/en/voip-softphone/download/getcountrylist/android/xml",
			CountryList.class,
			new Response.Listener<CountryList>() {
				@Override
				public void onResponse(CountryList response) {
					countries = response.getCountries();
					countryAdapter.setCountries(countries);
					countryAdapter.notifyDataSetChanged();

					// Auto-selects the matching country, which scrolls to it and starts its
					// provider request; -1 means no match, and nothing is selected.
					int myCountryPosition = findSelectedCountryIndex();
					if (myCountryPosition > -1)
						selectCountry(countries.get(myCountryPosition).getIso2(), myCountryPosition);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showNetworkError(error.getMessage());
				}
			}
		);
		app.billing.addRequest(req);
	}

	/**
	 * Returns the index of the first country whose ISO2 matches countryCode, ignoring case, or -1.
	 * Scrolls the list to a match before returning it.
	 */
	private int findSelectedCountryIndex() {
		for (int i = 0; i < countries.size(); i++) {
			// A null countryCode matches no entry, because equalsIgnoreCase returns false for
			// null.
			if (countries.get(i).getIso2().equalsIgnoreCase(countryCode)) {
				countryList.scrollToPosition(i);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Loads the providers of the given country on a background thread.
	 */
	private void selectCountry(final String countryIso, final int position) {
		// A null ISO code fails here on the caller's thread rather than inside the worker thread.
		if (countryIso == null) throw new NullPointerException();

		final Thread getProviders = new Thread() {
			@Override
			public void run() {
				// The worker thread only builds and queues the request; results come back through
				// the request's listeners.
				loadProviders(countryIso, position);
			}
		};
		getProviders.start();
	}

	private void loadProviders(String countryIso, final int position) {
		// The three slots take, in order, the country ISO code, type and the app version name, for
		// example "fr", "account" and the current version.
		String getProvidersUrl = String.format("https://www.softphone-vendor.example/en/voip-softphone/download/getproviderlist/%s/android/xml/%s/%s", countryIso, type, app.versionName);

		if (DBG) DebugLogger.log("ChooseProviderFragment", " - addProviderRequest url=" + getProvidersUrl);

		final XmlRequest req = new XmlRequest<ProviderList>(
			getProvidersUrl,
			ProviderList.class,
			new Response.Listener<ProviderList>() {
				@Override
				public void onResponse(ProviderList response) {
					providers = response.getProviders();
					setProviders(providers);

					// Null when no row is laid out at that position, for example after scrolling
					// away; then the providers are stored but no row expands.
					final CountryAdapter.CountryViewHolder countryHolder = (CountryAdapter.CountryViewHolder) countryList
						.findViewHolderForAdapterPosition(position);
					if (countryHolder != null) {
						setupProviderList(countryHolder.itemView);
						// expand shows the show more button only above three providers, the same
						// bound limitProviders uses.
						countryHolder.expand(providers.size());
						scrollToCountry(position);
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showNetworkError(error.getMessage());
				}
		});

		app.billing.addRequest(req);
	}

	private void showNetworkError(String extraInfo) {
		// Country and provider failures both show the generic network error text plus the request
		// message. The text comes from the app, as the reply may arrive after this fragment left.
		AppUtils.showQrParseError("ChooseProviderFragment", app.getString(R.string.toast_network_connection_error), extraInfo);
	}

	private void setupProviderList(View countryView) {
		final RecyclerView countryProviders = (RecyclerView) countryView.findViewById(R.id.country_providers_list);

		countryProviders.setAdapter(providerAdapter);
		final LinearLayoutManager countryProviderLayout = new LinearLayoutManager(countryView.getContext(), LinearLayoutManager.VERTICAL, false);
		countryProviders.setLayoutManager(countryProviderLayout);

	}

	private void setProviders(List<ProviderXml> providers) {
		final List<ProviderXml> providerDisplayed = limitProviders(providers);
		providerAdapter.setProviders(providerDisplayed);
		providerAdapter.notifyDataSetChanged();
	}

	private List<ProviderXml> limitProviders(List<ProviderXml> providers) {
		// Example: five providers give a new list of the first three, while three or fewer return
		// the same list object unchanged.
		final int maxSize = 3;

		if(providers.size() > maxSize) {
			final List<ProviderXml> limited = new ArrayList<>();
			for (int i = 0; i < maxSize; i++) {
				limited.add(providers.get(i));
			}
			return limited;
		}

		return providers;
	}

	private void scrollToCountry(int position) {
		final LinearLayoutManager countryScroll = (LinearLayoutManager) countryList.getLayoutManager();
		final int firstPos = countryScroll.findFirstVisibleItemPosition();
		final int lastPos = countryScroll.findLastVisibleItemPosition();

		// Scrolls one row past the tapped row, toward the side where it sits. With visible rows 10
		// to 20, the split point is 20 - 10/2 = 15, so position 12 scrolls to 11 and position 17
		// scrolls to 18.
		final int pos = position <= (lastPos - (lastPos - firstPos) / 2) ? position - 1 : position + 1;
		countryScroll.scrollToPosition(pos);
	}

	private void updateProviders(List<ProviderXml> providers) {
		providerAdapter.setProviders(providers);
		providerAdapter.notifyDataSetChanged();
	}

	/**
	 * Implemented by the host to receive the provider the user tapped.
	 */
	public interface ProviderChoiceListener {
		void onProviderSelected(ProviderXml provider);
	}
}
