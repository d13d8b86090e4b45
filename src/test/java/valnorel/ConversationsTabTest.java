package valnorel;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.valnorel.android.ui.MainActivity;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's conversations tab: its rows open their threads, its action button a new
 * conversation, and a long press deletes a thread with its messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTabTest {

    @Test
    public void tabListsThreadsAndOpensThemAndNewConversations() throws Exception {
        long threadId = storeThread("5550201", "See you at eight");
        Activity main = openConversationsTab();
        ListView list = conversationList(main.getWindow().getDecorView());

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
        assertEquals(0, compose.getLongExtra("thread_id", 0));
    }

    @Test
    public void longPressDeletesTheThreadWithItsMessages() throws Exception {
        long threadId = storeThread("5550202", "Old news");
        Activity main = openConversationsTab();
        ListView list = conversationList(main.getWindow().getDecorView());

        list.getChildAt(positionOf(list, "5550202")).performLongClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        idle(600);

        assertEquals(-1, positionOf(list, "5550202"));
        Cursor messages = RuntimeEnvironment.getApplication().getContentResolver().query(
                MessagingDatabase.ConversationTable.CONTENT_URI, new String[] {"_id"}, "thread_id=" + threadId, null, null);
        assertEquals(0, messages.getCount());
        messages.close();
    }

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

    private static int positionOf(ListView list, String recipient) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView from = list.getChildAt(i).findViewById(R.id.conversation_item_from_id);
            if (recipient.equals(from.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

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
    private static Activity openConversationsTab() throws InterruptedException {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 50 && main.findViewById(R.id.splash_id).isShown(); i++) {
            idle(100);
        }
        ShadowDialog.getLatestDialog().dismiss();
        ViewPager pager = main.findViewById(R.id.tab_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle(600);
        return main;
    }

    private static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
