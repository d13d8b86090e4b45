/*
 * Binds a list of countries to rows showing a flag, a name and a provider count, each with a
 * hidden nested provider list and a show more button. A row tap either collapses an open row or
 * passes the country to the CountryEventListener, which loads providers and later calls expand on
 * the holder. The adapter remembers the last expanded holder so that tapping another row collapses
 * it. Binding or recycling a row always returns it to the collapsed state.
 */
package valnorel;

import android.content.Context;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.util.List;

/**
 * Adapter to bind data for the list of Countries
 */

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

	private ValnorelApp app;

	private Context context;
	private List<Country> countries;
	private CountryEventListener listener;

	/**
	 * Shared by all holders of this adapter; set only by expand and read when another row is
	 * tapped.
	 */
	private CountryViewHolder lastExpandedHolder;

	public CountryAdapter(Context context, ValnorelApp app, List<Country> countries, CountryEventListener listener) {
		this.countries = countries;
		this.app = app;
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Only swaps the reference; the caller must then call notifyDataSetChanged, as the fragment
	 * does.
	 */
	public void setCountries(List<Country> countries) {
		this.countries = countries;
	}

	/**
	 * Inflates the layout that will hold the views for a country.
	 */
	@Override
	public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View countryRow = LayoutInflater.from(context).inflate(R.layout.country_row_item, parent, false);

		return new CountryViewHolder(countryRow);
	}

	/**
	 * Binds a data model to a viewModel
	 */
	@Override
	public void onBindViewHolder(CountryViewHolder countryViewHolder, int position) {
		final Country country = countries.get(position);

		// The country's flag value is a format pattern whose slot receives the ISO2 code.
		final String countryFlagUrl = String.format(country.getCountryFlag(), country.getIso2());

		final NetworkImageView flagView = countryViewHolder.flagView;
		flagView.setImageUrl(countryFlagUrl, app.billing.getImageLoader());

		final TextView countryName = countryViewHolder.nameView;
		countryName.setText(country.getDisplayName());

		final TextView countryProvidersCount = countryViewHolder.providerCountView;
		countryProvidersCount.setText(country.getProvidersCount());

		final RecyclerView countryProviders = countryViewHolder.providerList;
		// Binding always starts collapsed, so a row that is scrolled out and rebound loses its
		// expansion.
		countryProviders.setVisibility(View.GONE);

		final TextView showMore = countryViewHolder.showMoreButton;
		showMore.setVisibility(View.GONE);
	}

	/**
	 * Gets the number of countries available.
	 */
	@Override
	public int getItemCount() {
		return this.countries.size();
	}


	/**
	 * Model that holds views from country layout.
	 */
	public class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private ConstraintLayout rowLayout;
		private TextView nameView;
		private TextView providerCountView;
		private NetworkImageView flagView;

		private RecyclerView providerList;
		private TextView showMoreButton;

		public CountryViewHolder(View v) {
			super(v);
			this.flagView = (NetworkImageView) v.findViewById(R.id.flag_image_id);
			this.nameView = (TextView) v.findViewById(R.id.country_name_id);
			this.providerCountView = (TextView) v.findViewById(R.id.providers_count_id);

			this.providerList = (RecyclerView) v.findViewById(R.id.country_providers_list);
			this.showMoreButton = (TextView) v.findViewById(R.id.show_more);
			this.rowLayout = (ConstraintLayout) v.findViewById(R.id.row_layout);

			// set click listeners
			v.setOnClickListener(this);
			// Both the whole row and the show more button route to onClick, which tells them apart
			// by view id.
			showMoreButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.show_more) {
				listener.onShowMoreClicked();
				// The button hides once the full list is requested; only a later expand with more
				// than three providers shows it again.
				showMoreButton.setVisibility(View.GONE);
			} else {
				final TextView countryName = (TextView) v.findViewById(R.id.country_name_id);

				// A visible provider list means this row is open, so the tap closes it instead of
				// loading again.
				if (providerList.getVisibility() == View.VISIBLE) {
					providerList.setVisibility(View.GONE);
					showMoreButton.setVisibility(View.GONE);
					countryName.setTypeface(null, Typeface.NORMAL);
				} else {
					final Country country = countries.get(getAdapterPosition());
					listener.onCountrySelected(country, v, getAdapterPosition());

					// The listener only starts loading, so the old row closes here before the new
					// one expands.
					if (lastExpandedHolder != null) {
						// don't act on click of currently expanded item
						if (!lastExpandedHolder.nameView.equals(nameView))
							collapseOthers();
					}
				}
			}
		}

		public void expand(int providerCount) {
			this.nameView.setTypeface(null, Typeface.BOLD);
			providerList.setVisibility(View.VISIBLE);
			// Three matches the number of providers the fragment shows before show more is used.
			if(providerCount > 3) {
				this.showMoreButton.setVisibility(View.VISIBLE);
			}

			this.providerList.setBackgroundColor(ContextCompat.getColor(context, R.color.provider_recycler_view_background));
			this.showMoreButton.setBackgroundColor(ContextCompat.getColor(context, R.color.provider_recycler_view_background));

			lastExpandedHolder = this;

			rowLayout.invalidate();
			itemView.invalidate();
		}

		/**
		 * Collapses lastExpandedHolder without clearing the reference, so it still points at that
		 * holder.
		 */
		private void collapseOthers() {
			lastExpandedHolder.providerList.setVisibility(View.GONE);
			lastExpandedHolder.showMoreButton.setVisibility(View.GONE);
			lastExpandedHolder.nameView.setTypeface(null, Typeface.NORMAL);
		}
	}

	@Override
	public void onViewRecycled(CountryViewHolder holder) {
		super.onViewRecycled(holder);
		resetCountryHolder(holder);
	}

	/**
	 * The same reset as binding, applied when the holder goes back to the pool.
	 */
	private void resetCountryHolder(CountryViewHolder holder) {
		holder.providerList.setVisibility(View.GONE);
		holder.showMoreButton.setVisibility(View.GONE);
		holder.nameView.setTypeface(null, Typeface.NORMAL);
	}

	/**
	 * Listener for events in a CountryView
	 */
	public interface CountryEventListener {
		void onShowMoreClicked();

		void onCountrySelected(Country country, View v, int position);
	}
}
