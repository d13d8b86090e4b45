/*
 * Decides on each call to checkAndPrompt which rating dialog, if any, to show, using counters and
 * timestamps kept in the "apprater" shared preferences. The dialogs receive the same editor, so
 * flags they set land in the same preferences file. Three independent checks run in order: a
 * repeat prompt 60 days after an email was sent, a reminder 7 days after "later" was pressed, and
 * a first prompt after ten launches and five days. A dialog is shown only when the context
 * resolves to an activity.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Class used to show App Rater prompts.
 */
public class AppRater {

	// Compared against 60 days: 1000ms * 60s * 60m * 24h * 60d = 5184000000ms
	public static long dateEmailSent = 0L;
	// Compared against 7 days: 1000ms * 60s * 60m * 24h * 7d = 604'800'000ms 
	public static long laterTime = 0L;
         public static ValnorelApp app = ValnorelApp.getInstance();

	public static void checkAndPrompt( final Context theContext ) {

		SharedPreferences sharedPreferences = theContext.getSharedPreferences( "apprater", 0 );
		SharedPreferences.Editor editor = sharedPreferences.edit();


		if( editor != null ) {
			if( sharedPreferences.getBoolean( "second_prompt", false ) ) {
				dateEmailSent = sharedPreferences.getLong( "dateemailsent", 0 );
				// Runs only when a send time was recorded; 5184000000 ms is 60 days, so a send on
				// day 0 qualifies from day 60 on.
				if( dateEmailSent != 0 && System.currentTimeMillis() - dateEmailSent >= 5184000000L ) {
					showFirstPrompt( theContext, editor );
					editor.putBoolean( "emailsent", true );
					editor.apply();
				}

			}

			if( sharedPreferences.getBoolean( "laterPressed", false ) ) {
				laterTime = sharedPreferences.getLong( "timelaterinitalized", 0L );
				// With no stored time laterTime is 0, so the check passes at once; 604800000 ms is
				// 7 days.
				if( System.currentTimeMillis() >= laterTime + 604800000L ) {
					showLaterPrompt( theContext, editor );
					editor.putBoolean( "laterPressed", false );
				}
			}

			// Should we even count the launches?
			if( !sharedPreferences.getBoolean( "dontshowagain", false ) ) {

				// increase this and wait for 10
				long launchCount = sharedPreferences.getLong( "launchcount", 0 ) + 1;
				editor.putLong( "launchcount", launchCount );

				// how long since they installed?
				Long dateFirstLaunch = sharedPreferences.getLong( "datefirstlaunch", 0 );
				// Zero means no first launch was recorded yet, so this run becomes the first
				// launch.
				if( dateFirstLaunch == 0 ) {
					dateFirstLaunch = System.currentTimeMillis();
					editor.putLong( "datefirstlaunch", dateFirstLaunch );
				}

				// wait for at least 5 days until telling them about it.
				if( launchCount >= 10 && System.currentTimeMillis() >= dateFirstLaunch + 432000000L
				 && !sharedPreferences.getBoolean( "first_prompt", false ) ) {
					// Reached when launchCount is at least 10, 432000000 ms (five days) have
					// passed since first launch and first_prompt is unset, e.g. the tenth launch
					// on day six.
					showFirstPrompt( theContext, editor );
				}

			editor.apply();
			}
		}
	}

	public static void showEmailPrompt( Context theContext, SharedPreferences.Editor theEditor ) {
		DialogFragmentBase emailPrompt = new EmailPromptDialog( theContext, theEditor );
		Activity activity = ActivityLookup.findActivity( theContext );
		if( activity != null ) {
			emailPrompt.show( activity.getFragmentManager() );
		}

		// Unlike the other show methods, this one commits the editor synchronously after showing
		// its dialog.
		theEditor.commit();
	}

	public static void showLaterPrompt( Context theContext, SharedPreferences.Editor theEditor ) {

		DialogFragmentBase laterPrompt = new LaterPromptDialog( theContext, theEditor );
		Activity activity = ActivityLookup.findActivity( theContext );
		if( activity != null ) {
			laterPrompt.show( activity.getFragmentManager() );
		}

	}

	public static void showRatePrompt( Context theContext, SharedPreferences.Editor theEditor ) {

		DialogFragmentBase finalPrompt = new RatePromptDialog( theContext, theEditor );
		Activity activity = ActivityLookup.findActivity( theContext );

		if( activity != null ) {
			finalPrompt.show( activity.getFragmentManager() );
		}

	}

	private static void showFirstPrompt( Context theContext, SharedPreferences.Editor theEditor ) {
		DialogFragmentBase firstPrompt = new RateDialog( theContext, theEditor );
		Activity activity = ActivityLookup.findActivity( theContext );

		if( activity != null ) {
			firstPrompt.show( activity.getFragmentManager() );
		}

	}
}
