/*
 * Binds providers to rows showing a logo, loaded through the app's image loader, and a name. It
 * passes the provider of a tapped row to a ProviderClickListener. The list is replaced through
 * setProviders, after which the caller refreshes the adapter.
 */
package valnorel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.voipproviders.ProviderXml;

import java.util.List;

/**
 * Adapter to bind data for the list of Providers
 */

public class ProviderAdapter extends RecyclerView.Adapter<ProviderAdapter.ProviderViewHolder> {
	private ValnorelApp app;
	private Context context;
	private List<ProviderXml> providers;
	private ProviderClickListener listener;

	public ProviderAdapter(Context context, ValnorelApp app, List<ProviderXml> providerViews, ProviderClickListener listener) {
		this.context = context;
		this.app = app;
		this.providers = providerViews;
		this.listener = listener;
	}

	@Override
	public ProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View container = LayoutInflater.from(context).inflate(R.layout.provider_row_item, parent, false);

		return new ProviderViewHolder(container);
	}

	@Override
	public void onBindViewHolder(ProviderViewHolder holder, int position) {
		// The position indexes the list set last, and getItemCount keeps it in range.
		final ProviderXml provider = providers.get(position);

		final String logoUrl = provider.getUrlLogo();
		final NetworkImageView logoView = holder.logoView;
		logoView.setImageUrl(logoUrl, app.billing.getImageLoader());

		final TextView nameView = holder.nameView;
		nameView.setText(provider.getProviderName());
	}

	@Override
	public int getItemCount() {
		// Evaluates to providers.size() in every case, including zero.
		return this.providers.size() != 0 ? this.providers.size() : 0;
	}

	public void setProviders(List<ProviderXml> providers) {
		// Only replaces the reference; without a following notifyDataSetChanged, the rows show
		// stale data.
		this.providers = providers;
	}


	public class ProviderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private TextView nameView;
		private NetworkImageView logoView;

		public ProviderViewHolder(View v) {
			super(v);
			this.nameView = (TextView) v.findViewById(R.id.provider_display_name);
			this.logoView = (NetworkImageView) v.findViewById(R.id.current_provider_logo);

			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The provider is looked up at click time from the current list, so after setProviders
			// a tap reports the entry now at that position.
			final ProviderXml provider = providers.get(getAdapterPosition());

			listener.onProviderClicked(provider);
		}
	}

	public interface ProviderClickListener {
		void onProviderClicked(ProviderXml provider);
	}

}
