/*
 * Tests the codec screen by opening it for a new account with an intent that carries the account
 * id, codec type and protocol. The tests reorder codecs by dragging, tick them with the checkbox
 * or the name label, tap a locked codec, and look at the IAX subset. They then read what
 * CodecActivity returns: a ParcelEntry of codecs numbered from 1 in list order. A locked codec
 * only shows the purchase dialog and leaves the result cancelled. A last test reaches the general
 * codecs from the settings list and checks that a change is written back to AccountDatabase.
 */
package com.valnorel.android.preferences;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.context.database.model.ParcelEntry;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import valnorel.AccountBuilder;
import valnorel.AccountConfig;
import valnorel.AccountDatabase;
import valnorel.Codec;
import valnorel.ParcelCodec;
import valnorel.Protocol;
import valnorel.TransportType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The codec screen of an account, opened for a result as the account form opens it: ticking,
 * dragging, the locked codecs and the IAX subset; and the general codecs, from the settings list.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecActivityTest {

    private static int newAccount(Protocol protocol) {
        AccountConfig config = new AccountBuilder("sip.example", "secret", protocol,
                TransportType.E_TRANSPORT_UDP, "alice").createAccount(RuntimeEnvironment.getApplication());
        // insertAccount returns a long row id; it is narrowed to int because the account_id extra
        // is sent as an int.
        return (int) AccountDatabase.getInstance().insertAccount(config);
    }

    private static CodecActivity open(int accountId, String type, Protocol protocol) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodecActivity.class)
                .putExtra("account_id", accountId).putExtra("codec_type", type)
                .putExtra("account_type", protocol.toString());
        CodecActivity activity = Robolectric.buildActivity(CodecActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads Codec.name from the adapter at every position, including rows that are not laid out on
     * screen.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Codec) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /**
     * Sends one synthetic touch at x = 10 and the given y, with both down time and event time set
     * to now. The event is recycled once it has been dispatched.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Fails unless the result is RESULT_OK, then unwraps the codec list from the ParcelEntry
     * extra.
     */
    private static ArrayList<Codec> result(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ParcelEntry entry = shadowOf(activity).getResultIntent()
                .getParcelableExtra("com.voxsun.www.ui.CodecActivity.CodecEntryList");
        return entry.getEntries();
    }

    @Test
    public void tickedAndDraggedCodecsGoBackToTheAccount() {
        CodecActivity activity = open(newAccount(Protocol.PROTO_SIP), "audio_codec", Protocol.PROTO_SIP);
        ListView list = activity.findViewById(R.id.codec_list);
        List<String> before = names(list);
        // At least four codecs are needed so that rows 0 to 2 exist and the drag can cross two
        // rows.
        assertTrue(before.size() > 3);

        // A long press picks the first row up; it is let go over the third.
        View first = list.getChildAt(0);
        View third = list.getChildAt(2);
        // The y value is the row's centre in list coordinates. For example, a row with top 120 and
        // height 60 gives 120 + 30 = 150.
        touch(list, MotionEvent.ACTION_DOWN, first.getTop() + first.getHeight() / 2f);
        // The looper is advanced past the long-press timeout plus 50 ms, so the row is picked up
        // before the move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(list, MotionEvent.ACTION_MOVE, third.getTop() + third.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, third.getTop() + third.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
        // Dropping row 0 onto row 2 turns [A, B, C, D] into [B, C, A, D]: the old first codec
        // lands at index 2 and the old second moves to index 0.
        assertEquals(before.get(0), names(list).get(2));
        assertEquals(before.get(1), names(list).get(0));

        // After the drag, child 1 holds the codec that was third before.
        CheckBox box = list.getChildAt(1).findViewById(R.id.codecItemIsActiveId);
        boolean wasActive = box.isChecked();
        box.performClick();

        // Going back finishes with the list in its on-screen order. Each entry must be a
        // ParcelCodec whose order runs 1, 2, 3 and so on, and only the ticked row is checked for a
        // flipped flag.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        ArrayList<Codec> back = result(activity);
        assertEquals(before.size(), back.size());
        for (int i = 0; i < back.size(); i++) {
            assertTrue(back.get(i) instanceof ParcelCodec);
            assertEquals(names(list).get(i), back.get(i).name);
            assertEquals(i + 1, back.get(i).order);
        }
        assertEquals(!wasActive, back.get(1).active);
    }

    @Test
    public void tappingACodecsNameTicksItAsItsBoxDoes() {
        CodecActivity activity = open(newAccount(Protocol.PROTO_SIP), "audio_codec", Protocol.PROTO_SIP);
        View row = ((ListView) activity.findViewById(R.id.codec_list)).getChildAt(0);
        boolean wasActive = ((CheckBox) row.findViewById(R.id.codecItemIsActiveId)).isChecked();
        // Clicking the name label flips the same active flag as the checkbox, which the returned
        // first codec shows.
        row.findViewById(R.id.codecItemNameId).performClick();

        activity.onBackPressed();
        assertEquals(!wasActive, result(activity).get(0).active);
    }

    @Test
    public void lockedCodecOnlyOffersItsPurchase() {
        CodecActivity activity = open(newAccount(Protocol.PROTO_SIP), "audio_codec", Protocol.PROTO_SIP);
        ListView list = activity.findViewById(R.id.codec_list);
        // G.729 must be in the list; if it is not, the failure message prints the names that were
        // found.
        int g729 = names(list).indexOf("G.729");
        assertTrue(names(list).toString(), g729 >= 0);
        // getView builds a fresh row for that position even when it is off screen.
        View row = list.getAdapter().getView(g729, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.codec_lock).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.codecItemIsActiveId).getVisibility());

        // On a locked row, tapping the name opens the premium-features dialog, whose title is the
        // feature title in upper case.
        row.findViewById(R.id.codecItemNameId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("GetPremiumFeaturesDialogFragment");
        assertTrue(prompt.getDialog().isShowing());
        assertEquals(activity.getString(R.string.get_individual_feature_dialog_title).toUpperCase(),
                ((TextView) prompt.getDialog().findViewById(R.id.alertTitle)).getText().toString());

        // Nothing changed: the caller gets no result.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Because nothing changed, going back returns RESULT_CANCELED and no result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void iaxShowsTheBaseCodecsAndKeepsTheOthersAfterThem() {
        int account = newAccount(Protocol.PROTO_IAX);
        // Counts every audio codec stored for the account before the screen opens, so it can be
        // compared with the returned list.
        int all = AccountDatabase.getInstance().getAudioCodecsForAccount(account).size();
        CodecActivity activity = open(account, "audio_codec", Protocol.PROTO_IAX);
        ListView list = activity.findViewById(R.id.codec_list);
        // For IAX the screen shows only six codecs out of all that are stored.
        assertEquals(6, list.getAdapter().getCount());

        list.getChildAt(0).findViewById(R.id.codecItemIsActiveId).performClick();
        activity.onBackPressed();
        ArrayList<Codec> back = result(activity);
        // The result holds every stored codec. The six shown come first, in on-screen order, and
        // order runs from 1 to the total without gaps; with 10 codecs, for example, it is 1 to 10.
        assertEquals(all, back.size());
        assertEquals(names(list), names(back.subList(0, 6)));
        for (int i = 0; i < back.size(); i++) {
            assertEquals(i + 1, back.get(i).order);
        }
    }

    @Test
    public void generalCodecsOpenFromTheSettingsListAndKeepAChange() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.settings_list);
        String label = settings.getString(R.string.config_label_codecs);
        // Searches the settings rows for the codecs label, and the last matching row wins. If no
        // row matches, codecsRow stays -1 and the click below goes to position -1.
        int codecsRow = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (label.equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("configTextItemId"))) {
                codecsRow = i;
            }
        }
        // The click is made with a null view, using the row index as both position and id.
        rows.performItemClick(null, codecsRow, codecsRow);
        Intent started = shadowOf(settings).getNextStartedActivity();
        CodecActivity activity = Robolectric.buildActivity(CodecActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen opens and stays open even though this intent comes from settings and carries
        // no account extras.
        assertFalse(activity.isFinishing());
        ListView list = activity.findViewById(R.id.codec_list);
        // The list shows the general audio codecs in the order they are stored.
        assertEquals(names(AccountDatabase.getInstance().getGeneralAudioCodecs()), names(list));

        CheckBox box = list.getChildAt(0).findViewById(R.id.codecItemIsActiveId);
        boolean wasActive = box.isChecked();
        box.performClick();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The back press writes the change itself, so reading the general codecs from the database
        // again shows the first codec flipped.
        Codec stored = AccountDatabase.getInstance().getGeneralAudioCodecs().get(0);
        assertEquals(names(list).get(0), stored.name);
        assertEquals(!wasActive, stored.active);
    }

    /**
     * This overload builds the same list of names from a plain Codec list, such as the returned
     * result or the codecs read from the database.
     */
    private static List<String> names(List<Codec> codecs) {
        List<String> names = new ArrayList<String>();
        for (Codec codec : codecs) {
            names.add(codec.name);
        }
        return names;
    }
}
