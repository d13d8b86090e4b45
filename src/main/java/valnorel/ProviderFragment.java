/*
 * Shows the provider stored as the "provider" extra of the host activity's intent. Two buttons
 * open its sign-up or rates page through an ACTION_VIEW intent, and a third fetches its
 * configuration. Fetching blocks input with a progress bar and a non-cancelable empty dialog, then
 * requests a JSON reply whose "qr_id" feeds a QrAccountCreator; the block lifts once provisioning
 * starts or the request fails. If provisioning is cancelled, an ErrorRetryDialog offers retry,
 * which repeats the fetch, or dismissal. The progress flag survives recreation through the saved
 * state.
 */
package valnorel;

import android.support.annotation.Nullable;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.voipproviders.ProviderXml;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that will be displayed after choosing provider in ChooseProviderFragment.
 */

public class ProviderFragment extends Fragment implements View.OnClickListener, QrAccountCreator.CancelListener, ErrorRetryDialog.ErrorRetryListener {
	private static final String LOG_TAG = ProviderFragment.class.getSimpleName();

	private ValnorelApp app = ValnorelApp.getInstance();

	private ProgressBar progressBar;
	private Dialog progressDialog;
	/**
	 * True while the blocking progress is up; saved in onSaveInstanceState and restored in
	 * onCreateView.
	 */
	private boolean progressShowing;

	private ProviderXml provider;

	private NetworkImageView logoView;
	private TextView providerNameView;
	private BaseDialogFragment configTask;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			final Activity activity = getActivity();
			final Intent intent = activity.getIntent();
			// Read again each time the fragment becomes visible; the header views it fills come
			// from onCreateView, which must already have run.
			provider = intent.getParcelableExtra("provider");
			if (provider != null) {
				final String url = provider.getUrlLogo();
				logoView.setImageUrl(url, app.billing.getImageLoader());

				providerNameView.setText(provider.getProviderName());
			}

			// Restores the progress block after recreation, using the flag read back in
			// onCreateView.
			if (progressShowing)
				showProgress(true);
		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View content = inflater.inflate(R.layout.provider_fragment_layout, container, false);

		logoView = (NetworkImageView) content.findViewById(R.id.header_logo);
		providerNameView = (TextView) content.findViewById(R.id.header_provider_name);

		Button signUp = (Button) content.findViewById(R.id.button_signup);
		signUp.setOnClickListener(this);

		Button rates = (Button) content.findViewById(R.id.button_rates);
		final Drawable buttonDrawable = rates.getBackground();
		// mutate keeps the tint on this button's drawable instead of on drawable state it could
		// share with other views.
		buttonDrawable.mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.secondary_light), PorterDuff.Mode.SRC_IN);
		rates.setOnClickListener(this);

		Button getConfig = (Button) content.findViewById(R.id.button_get_configuration);
		getConfig.setOnClickListener(this);

		if(savedInstanceState != null) {
			progressShowing = savedInstanceState.getBoolean("PROGRESS_BAR_VISIBILITY");
		}

		progressBar = (ProgressBar) content.findViewById(R.id.progressBar);

		return content;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final int initialColor = ContextCompat.getColor(getContext(), R.color.login_activity_background);
		View initialColorView = view.findViewById(R.id.provider_fragment_layout);
		initialColorView.setBackgroundColor(initialColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("PROGRESS_BAR_VISIBILITY", progressShowing);
	}

	@Override
	public void onClick(View v) {
		// With no provider loaded, every button does nothing.
		if (provider != null) {
			String url = null;
			switch (v.getId()) {
				case R.id.button_signup:
					url = provider.getUrlSignup();
					break;
				case R.id.button_rates:
					url = provider.getUrlRates();
					break;
				case R.id.button_get_configuration:
					// This case fetches directly and leaves url null, so no view intent starts.
					fetchConfiguration(provider.getUrlGetQrId());
					break;
				default:
					break;
			}

			if (url != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		}
	}

	@Override
	public void onCancelled() {
		// Stored so that onDismissRequested can close the same dialog.
		configTask = new ErrorRetryDialog(getContext(), this);
		configTask.show(getActivity().getFragmentManager());
	}

	@Override
	public void onRetryRequested() {
		fetchConfiguration(provider.getUrlGetQrId());
	}

	@Override
	public void onDismissRequested() {
		configTask.dismiss(getActivity().getFragmentManager());
	}

	private void showProgress(boolean on) {
		if (on) {
			progressBar.setVisibility(View.VISIBLE);

			// Create an empty panel dialog to disable everything.
			progressDialog = new Dialog(getActivity(), android.R.style.Theme_Panel);
			progressDialog.setCancelable(false);
			progressDialog.show();

			progressShowing = true;
		} else {
			progressBar.setVisibility(View.GONE);
			// Assumes an earlier showProgress(true) created progressDialog.
			progressDialog.dismiss();

			progressShowing = false;
		}
	}


	private void fetchConfiguration(String url) {
		showProgress(true);
		AppUtils.sendEvent("A Providers Category", "A Providers Event", "A Existing Provider");

		// Method 0 is Volley's GET.
		final StringRequest qrIdRequest = new StringRequest(0, url,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject qrIdObject = new JSONObject(response);
						// A reply without "qr_id" throws JSONException, which is handled below by
						// showing an error and lifting the block.
						final String qrId = qrIdObject.getString("qr_id");

						// The thread does nothing but post back to the main looper, so
						// QrAccountCreator is built and started on the UI thread; getActivity()
						// there needs the fragment still attached.
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								// Post on UI thread
								new Handler(getActivity().getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										QrAccountCreator qrAccountCreator = new QrAccountCreator(getActivity(), qrId, ProviderFragment.this);
										qrAccountCreator.startProvisioning();
										// The block lifts after startProvisioning returns.
										showProgress(false);
									}
								});
							}
						});
						thread.start();


					} catch (JSONException e) {
						showError(e.getMessage());
						showProgress(false);
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showError(error.getMessage());
					// showError has already hidden the bar and dialog; this only clears the flag
					// that showProgress(false) would otherwise reset.
					progressShowing = false;
				}
			}
		);

		app.billing.addRequest(qrIdRequest);
	}

	private void showError(String errorMessage) {
		// Uses the same network error text as the provider list screen, plus the failure's
		// message.
		AppUtils.showQrParseError(LOG_TAG, getString(R.string.toast_network_connection_error), errorMessage);
		progressBar.setVisibility(View.GONE);
		progressDialog.dismiss();
	}

}
