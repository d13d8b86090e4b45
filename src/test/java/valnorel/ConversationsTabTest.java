/*
 * Builds the main screen under Robolectric, turns to its last tab and checks the conversations
 * list against rows written through the content resolver. Threads are seeded with storeThread
 * before the screen opens, then found in the visible list by their sender text; deletes are
 * confirmed both in the list and by querying the tables. The badge test starts the messaging
 * engine with an account, and stopEngine removes accounts and stops the service after each test.
 */
package valnorel;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.msg.transaction.MessageTests;
import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.valnorel.android.ui.MainActivity;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's conversations tab: its rows open their threads, its action button a new
 * conversation, a long press deletes a thread with its messages and its menu all of them; its
 * badge counts the threads with unread messages, and the search box searches from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTabTest {

    @After
    public void stopEngine() throws Exception {
        CallTests.removeAccountsAndStopService();
    }

    @Test
    public void tabListsThreadsAndOpensThemAndNewConversations() throws Exception {
        long threadId = storeThread("5550201", "See you at eight");
        Activity main = openConversationsTab().get();
        ListView list = conversationList(main.getWindow().getDecorView());

        // positionOf looks only at visible rows, so a seeded thread must be on screen.
        int position = positionOf(list, "5550201");
        View row = list.getChildAt(position);
        assertEquals("See you at eight",
                ((TextView) row.findViewById(R.id.conversation_item_subject_id)).getText().toString());

        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(threadId, opened.getLongExtra("thread_id", 0));

        main.findViewById(R.id.floating_action_button).performClick();
        Intent compose = shadowOf(main).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
        // A new conversation carries no thread id, so getLongExtra returns its default 0.
        assertEquals(0, compose.getLongExtra("thread_id", 0));
    }

    @Test
    public void longPressDeletesTheThreadWithItsMessages() throws Exception {
        long threadId = storeThread("5550202", "Old news");
        Activity main = openConversationsTab().get();
        ListView list = conversationList(main.getWindow().getDecorView());

        list.getChildAt(positionOf(list, "5550202")).performLongClick();
        // The long press opens a confirmation dialog; button1 on it confirms the delete.
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        idle(600);

        assertEquals(-1, positionOf(list, "5550202"));
        // The deleted thread's messages must be gone from the message table, not just its row from
        // the list.
        Cursor messages = RuntimeEnvironment.getApplication().getContentResolver().query(
                MessagingDatabase.ConversationTable.CONTENT_URI, new String[] {"_id"}, "thread_id=" + threadId, null, null);
        assertEquals(0, messages.getCount());
        messages.close();
    }

    @Test
    public void menuDeletesAllThreadsWithTheirMessages() throws Exception {
        storeThread("5550204", "First");
        storeThread("5550205", "Second");
        MainActivity main = openConversationsTab().get();
        ListView list = conversationList(main.getWindow().getDecorView());
        assertTrue(positionOf(list, "5550204") >= 0 && positionOf(list, "5550205") >= 0);

        ((Toolbar) main.findViewById(R.id.toolbar_id)).getMenu().performIdentifierAction(R.id.delete_all_threads, 0);
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // The delete runs on a thread of its own, and the list reloads after it.
        for (int i = 0; i < 100 && list.getChildCount() > 0; i++) {
            // Up to 100 rounds of about 40 ms, ending once the list has no rows.
            idle(40);
        }

        assertEquals(0, list.getChildCount());
        // Both the thread table and the message table must end up empty.
        for (Uri table : new Uri[] {Conversation.CONTENT_URI,
                MessagingDatabase.ConversationTable.CONTENT_URI}) {
            Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(table,
                    new String[] {"_id"}, null, null, null);
            assertEquals(0, rows.getCount());
            rows.close();
        }
    }

    @Test
    public void badgeCountsThreadsWithUnreadMessagesUntilTheyAreRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing every thread first makes the badge start hidden whatever rows already exist.
        app.getContentResolver().delete(MessagingDatabase.ThreadTable.CONTENT_URI, null, null);
        RegisteredUser user = CallTests.startEngineWithAccount("alice");
        ActivityController<MainActivity> main = openConversationsTab();
        // The header's first child holds one view per tab; the conversations tab's view at
        // TabFactory's index carries the badge, found by its tag.
        TextView badge = (TextView) ((ViewGroup) ((ViewGroup) main.get().findViewById(R.id.lists_pager_header))
                .getChildAt(0)).getChildAt(TabFactory.getTabId(TabFactory.TAB_CONVERSATIONS)).findViewWithTag("badge");
        assertFalse(badge.isShown());

        VoipContext.getInstance().simulateIncomingMessage(user.getUserId(), "5550203", "Bob", "Are you in?");
        ListView list = conversationList(main.get().getWindow().getDecorView());
        // Each round runs the message services for 200 ms; at most 50 rounds, stopping once the
        // badge shows and the thread's row is listed.
        for (int round = 0; round < 50 && !(badge.isShown() && positionOf(list, "5550203") >= 0); round++) {
            MessageTests.runMessageServices(app, 200);
        }
        assertTrue(badge.isShown());
        // One thread has unread messages, so the badge reads 1.
        assertEquals("1", badge.getText().toString());
        // The number is readable on the badge's shape.
        int shape = ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor();
        // calculateContrast gives a ratio from 1 to 21; at least 3 is required between the text
        // and shape colours.
        assertTrue(ColorUtils.calculateContrast(badge.getCurrentTextColor(), shape) >= 3);

        // The user opens the thread and comes back to the main screen.
        int position = positionOf(list, "5550203");
        // The main screen pauses and the started compose intent is run as its own activity, as
        // opening the thread would do.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        main.pause();
        ActivityController<ComposeMessageActivity> thread = Robolectric.buildActivity(ComposeMessageActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        // Reading happens while the thread is shown; waits up to 100 × 40 ms for no thread to have
        // missed messages.
        for (int i = 0; i < 100 && unreadThreads() > 0; i++) {
            idle(40);
        }
        thread.pause().stop().destroy();
        // The badge is checked only after the main screen resumes and idles.
        main.resume();
        idle(100);
        assertFalse(badge.isShown());
    }

    @Test
    public void firstLetterTypedShowsTheSearchResults() throws Exception {
        MainActivity main = openConversationsTab().get();
        main.findViewById(R.id.action_bar_top_collapsed_id).performClick();
        idle(600);

        ((EditText) main.findViewById(R.id.search_view_id)).setText("5");
        idle(600);

        // The search offers to call what was typed, as no contact matches it.
        Fragment search = main.getFragmentManager().findFragmentByTag("conversation_search");
        assertTrue(search.isVisible());
        assertTrue(search.getView().findViewById(R.id.empty_list_view_action).isShown());
    }

    /**
     * Counts threads whose missed_message_count is above 0; the cursor is closed in finally even
     * if counting throws.
     */
    private static int unreadThreads() {
        Cursor unread = RuntimeEnvironment.getApplication().getContentResolver().query(Conversation.CONTENT_URI,
                new String[] {"_id"}, "missed_message_count>0", null, null);
        try {
            return unread.getCount();
        } finally {
            unread.close();
        }
    }

    /**
     * Depth-first search of the view tree for the first ListView whose adapter is a
     * ConversationsTab.ThreadAdapter; null if none is attached.
     */
    private static ListView conversationList(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof ConversationsTab.ThreadAdapter) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = conversationList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Index among the visible children whose sender text equals recipient exactly, or -1 when no
     * visible row matches.
     */
    private static int positionOf(ListView list, String recipient) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView from = list.getChildAt(i).findViewById(R.id.conversation_item_from_id);
            if (recipient.equals(from.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes one inbox message for recipient under the thread id Conversation.getThreadId gives,
     * with the text as both message and snippet and the current time as date; returns that id so
     * tests can match the thread's messages and intents.
     */
    private static long storeThread(String recipient, String text) {
        Application app = RuntimeEnvironment.getApplication();
        long threadId = Conversation.getThreadId(recipient, -1);
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("address", recipient);
        values.put("message", text);
        values.put("snippet", text);
        values.put("date", System.currentTimeMillis());
        app.getContentResolver().insert(MessagingDatabase.ConversationTable.InboxTable.CONTENT_URI, values);
        return threadId;
    }

    /**
     * Starts the app's main screen, closes the expired-trial notice and turns to the last tab.
     */
    private static ActivityController<MainActivity> openConversationsTab() throws InterruptedException {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Waits up to 50 rounds of idle(100) for the splash to hide.
        for (int i = 0; i < 50 && main.findViewById(R.id.splash_id).isShown(); i++) {
            idle(100);
        }
        // A dialog must have been shown by now; getLatestDialog returns null otherwise and this
        // line throws.
        ShadowDialog.getLatestDialog().dismiss();
        ViewPager pager = main.findViewById(R.id.tab_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle(600);
        return controller;
    }

    /**
     * Runs ms / 20 rounds of idling the main looper and sleeping 20 ms, then idles once more:
     * idle(100) gives five rounds, idle(10) just the final idle.
     */
    private static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
