/*
 * Shows the terms text as HTML with clickable links tinted in the primary color, and an agree
 * button. The button tells the host through TermsAgreedListener and then removes this fragment.
 * The host becomes the listener when the fragment attaches.
 */
package valnorel;

import android.support.annotation.Nullable;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.voxsun.www.R;

public class PrivacyPolicyFragment extends Fragment implements View.OnClickListener {
	private TermsAgreedListener listener;

	@Override
	public void onClick(View v) {
		if (v != null) {
			if (v.getId() == R.id.agree_button) {
				// The host is notified before the removal is queued; commit schedules the removal
				// rather than running it at once.
				listener.onTermsAgreed();

				// remove fragment
				final Fragment me = PrivacyPolicyFragment.this;
				FragmentManager fm = this.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(me);
				ft.commit();

			}
		}
	}

	@Override
	public void onAttach(Context context) {
		// The host must implement TermsAgreedListener, or this cast throws ClassCastException. The
		// support library's onAttach(Context) also calls onAttach(Activity) when an activity hosts
		// the fragment, so both assignments run.
		listener = (TermsAgreedListener) context;
		super.onAttach(context);
	}

	@Override
	public void onAttach(Activity activity) {
		listener = (TermsAgreedListener) activity;
		super.onAttach(activity);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.privacy_policy_terms_fragment, container, false);

		final Button btn = (Button) content.findViewById(R.id.agree_button);
		btn.setOnClickListener(this);

		final TextView html = (TextView) content.findViewById(R.id.html_text);

		// Masking with 0xFFFFFF drops the alpha so the value fits six hex digits; for example,
		// 0xFF3F51B5 becomes "#3f51b5". Both format slots of the text receive this same color.
		final int hexColor = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.primary_color) & 0xFFFFFF;
		final String colorStr = String.format("#%06x", hexColor);
		final String texWithColor = String.format(getString(R.string.text_links), colorStr, colorStr);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			html.setText(Html.fromHtml(texWithColor, Html.FROM_HTML_MODE_LEGACY));
		} else {
			// Older API levels only have the single-argument overload
			//noinspection deprecation
			html.setText(Html.fromHtml(texWithColor));
		}

		// Without this movement method, links in the text would not react to taps.
		html.setMovementMethod(LinkMovementMethod.getInstance());

		return content;
	}

	/*
	Listener to react to the user acceptance of terms
	 */
	public interface TermsAgreedListener {
		void onTermsAgreed();
	}
}
