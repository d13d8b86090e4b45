/*
 * Shows an account information screen whose next text view reports taps to a NextClickListener
 * supplied by the host through setListener, and paints its root view with the login background
 * color once the view exists.
 */
package valnorel;

import android.support.annotation.Nullable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.voxsun.www.R;

/**
 * Fragment for account details.
 */

public class AccountInfoFragment extends Fragment {
	private NextClickListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater,
		ViewGroup c, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.account_info_fragment, c, false);

		TextView next = (TextView) content.findViewById(R.id.account_info_text_next_id);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener comes only from setListener, which must run before the user taps
				// next; with no listener set, this call throws NullPointerException.
				listener.onNextClicked();
			}
		});

		return content;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final int initialColor = ContextCompat.getColor(getContext(), R.color.login_activity_background);
		View initialColorView = view.findViewById(R.id.account_info_fragment);
		initialColorView.setBackgroundColor(initialColor);
	}

	public void setListener(NextClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Callback for the next tap; the host decides what comes after this screen.
	 */
	public interface NextClickListener {
		void onNextClicked();
	}

}
