/*
 * Drives the look-and-feel preference screens under Robolectric, with a stub server started on a
 * per-test temporary folder. Without a purchase, the colour picker row must show its lock, and a
 * tap must open the upgrade prompt instead of a screen. The other tests first record a gold
 * purchase and wait for the licence check to confirm it. They then open Change colours through
 * that row and pick colours in the picker dialog. They check default shared preferences, the theme
 * colour resolver, or a main screen started before the colours were applied.
 */
package valnorel;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.valnorel.android.ui.MainActivity;
import com.valnorel.android.ui.MainScreenTest;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The look-and-feel screen: the colour picker row stays gold-locked for an unpaid user; with gold,
 * a colour picked on Change colours is stored and applied with the theme, and shows on the main
 * screen; the picker's hue slider colours a grey.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizePreferenceFragmentTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        StubServer.start(uploads.getRoot());
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void colourPickerRowStaysLockedForAnUnpaidUser() {
        // The extra picks the fragment the container shows; 113 is also what openChangeColours
        // opens as the look-and-feel screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValnorelPreferenceActivityContainer.class)
                .putExtra("PreferenceFragmentTag", 113);
        ValnorelPreferenceActivityContainer activity =
                Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, intent).setup().get();
        // Runs queued main-looper work so the fragment has been added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        Preference colours = fragment.findPreference(activity.getString(R.string.color_picker_button_pref_key));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        int position = 0;
        // Finds the row by identity with the colour preference's object.
        while (adapter.getItem(position) != colours) {
            position++;
        }
        // Builds the row view as the list would, so its lock icon can be read without scrolling.
        View row = adapter.getView(position, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.premium_lock).getVisibility());

        // Clicks through the ListView so the screen's own item-click handling runs.
        list.performItemClick(row, position, adapter.getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        DialogFragment prompt = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("GetPremiumFeaturesDialogFragment");
        assertTrue(prompt.getDialog().isShowing());
    }

    /** The user bought gold in the store; the app's licence check verifies it with the server. */
    private static void buyGold() throws Exception {
        // Records a purchase of valnorel_gold with purchase state 0 through the billing helper's
        // test hook.
        BillingHelper.addPurchaseForTest(RuntimeEnvironment.getApplication(), new Purchase("inapp",
                "{\"orderId\":\"GPA.0001\",\"packageName\":\"com.voxsun.www\",\"productId\":\"valnorel_gold\","
                        + "\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"token\"}",
                "signature"));
        LicenseFactory.createLicenseChecker().start2();
        // Polls up to 100 rounds of idling the main looper and sleeping 100 ms, about 10 seconds,
        // since the confirmation arrives asynchronously; the assert below fails the test if it
        // never does.
        for (int i = 0; i < 100 && !ValnorelApp.getInstance().isValnorelGoldPurchased(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(ValnorelApp.getInstance().isValnorelGoldPurchased());
    }

    /** Opens Change colours from the look-and-feel screen, as its row does. */
    private static ValnorelPreferenceActivityContainer openChangeColours() {
        ValnorelPreferenceActivityContainer customize = PreferenceTests.open(113);
        PreferenceTests.tap(PreferenceTests.fragmentOf(customize), customize.getString(R.string.color_picker_button_pref_key));
        // With gold bought, the row's tap starts an activity rather than the prompt, and that
        // started intent is opened as the Change colours screen.
        return PreferenceTests.open(shadowOf(customize).getNextStartedActivity());
    }

    /** Picks the colour for the row of the key in its picker's hex field and presses OK. */
    private static void pick(ValnorelPreferenceActivityContainer colours, int key, String hex) {
        PreferenceTests.tap(PreferenceTests.fragmentOf(colours), colours.getString(key));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.hexEdit)).setText(hex);
        // button_1 confirms the typed hex; idling lets the click's posted work finish before
        // callers read preferences.
        picker.findViewById(R.id.button_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void colourPickedOnChangeColoursIsStoredAndAppliedWithTheTheme() throws Exception {
        buyGold();
        ValnorelPreferenceActivityContainer colours = openChangeColours();
        String key = colours.getString(R.string.accent_color_pref_key_temp);
        // The picker writes to the temporary key; only applying the theme copies the value to the
        // live accent key.
        pick(colours, R.string.accent_color_pref_key_temp, "ff2196f3");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(colours);
        // 0xff2196f3 is opaque with red 0x21, green 0x96 and blue 0xf3; as an int literal it is
        // negative, matching the signed value getInt returns.
        assertEquals(0xff2196f3, prefs.getInt(key, 0));

        shadowOf(colours).clickMenuItem(R.id.apply_theme);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xff2196f3, prefs.getInt(colours.getString(R.string.accent_color_pref_key), 0));
        // The resolver now answers R.color.accent with the picked colour.
        assertEquals(0xff2196f3, ThemeColorResolver.getInstance().getColor(R.color.accent));
    }

    @Test
    public void appliedColoursShowOnTheRebuiltMainScreen() throws Exception {
        // Started first, so a live main screen is there when the colours are applied.
        ActivityController<MainActivity> main = MainScreenTest.start(null);
        buyGold();
        ValnorelPreferenceActivityContainer colours = openChangeColours();
        pick(colours, R.string.primary_color_pref_key_temp, "ff2196f3");
        pick(colours, R.string.accent_color_pref_key_temp, "ffe91e63");
        shadowOf(colours).clickMenuItem(R.id.apply_theme);
        shadowOf(Looper.getMainLooper()).idle();

        // The ColorsChanged broadcast rebuilt the main screen.
        MainActivity rebuilt = main.get();
        assertEquals(0xff2196f3, ((ColorDrawable) rebuilt.findViewById(R.id.toolbar_id).getBackground()).getColor());
        // The floating button's background is a ripple whose first layer is the gradient shape
        // that carries the accent colour.
        RippleDrawable fab = (RippleDrawable) rebuilt.findViewById(R.id.floating_action_button).getBackground();
        assertEquals(0xffe91e63, ((GradientDrawable) fab.getDrawable(0)).getColor().getDefaultColor());
        // The pages' texts take the theme's text colour for their background (white on the default theme).
        assertEquals(0xffffffff, ((TextView) rebuilt.findViewById(R.id.empty_list_view_message)).getCurrentTextColor());
    }

    @Test
    public void hueSliderMovedOnAGreyGivesAColour() throws Exception {
        buyGold();
        ValnorelPreferenceActivityContainer colours = openChangeColours();
        // The default theme's primary colour, #646464, is a grey.
        String key = colours.getString(R.string.primary_color_pref_key_temp);
        // Opens the picker on the primary colour, so its starting value is that grey.
        PreferenceTests.tap(PreferenceTests.fragmentOf(colours), key);
        Dialog picker = ShadowDialog.getLatestDialog();
        View hue = picker.findViewById(R.id.hueSatView);
        // A point a third of the way across and halfway down, taken from the laid-out size of the
        // hue view.
        float x = hue.getWidth() / 3f;
        float y = hue.getHeight() / 2f;
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        picker.findViewById(R.id.button_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        int picked = PreferenceManager.getDefaultSharedPreferences(colours).getInt(key, 0);
        // Passes if any two channels differ; #646464 has all three at 0x64 and would fail. The hex
        // string is the failure message.
        assertTrue(Integer.toHexString(picked), Color.red(picked) != Color.green(picked) || Color.green(picked) != Color.blue(picked));
    }
}
