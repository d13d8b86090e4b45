/*
 * Shows one message thread and sends new messages from its editor. onCreate takes a stored
 * Conversation by thread id or makes a new one under the active account, then loads its draft into
 * a WorkingMessage; onStart fills the list through MessageQueryHandler and marks the thread read,
 * and onStop stores the editor text as a draft. Sending runs through WorkingMessage.send, whose
 * callbacks disable the send button, then swap in a fresh WorkingMessage and refresh header and
 * list. Whether the conversation has a thread id above 0 decides where recipients come from and
 * whether querying and read marking happen at all.
 */
package com.valnorel.android.msg.ui;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import java.util.ArrayList;
import java.util.List;

import valnorel.Account;
import valnorel.AccountDatabase;
import valnorel.Conversation;
import valnorel.ConversationMessageItem;
import valnorel.MessageListAdapter;
import valnorel.MessageNotifier;
import valnorel.MessageUtils;
import valnorel.MessagingDatabase;
import valnorel.RecipientDropdownAdapter;
import valnorel.Recipients;
import valnorel.RegisteredUser;
import valnorel.WorkingMessage;

/**
 * The conversation screen: the messages of a thread, and the editor that writes and sends a new
 * message, to the thread's recipients or, for a new conversation, to those typed in. Unsent text
 * is kept as the thread's draft.
 */
public class ComposeMessageActivity extends AppCompatActivity
        implements WorkingMessage.SendCallback, MessageListAdapter.AdapterListener {
    /**
     * When both extras are set the thread id wins and the recipient is ignored.
     */
    private static final String EXTRA_THREAD_ID = "thread_id";
    private static final String EXTRA_RECIPIENT = "recipient";
    /**
     * Identifies the list query so a newer one can cancel an older one still running.
     */
    private static final int MESSAGE_LIST_QUERY_TOKEN = 9527;

    private Conversation conversation;
    private WorkingMessage workingMessage;
    private MessageListAdapter adapter;
    private MessageQueryHandler queryHandler;

    private TextView accountView;
    private MultiAutoCompleteTextView recipientsEditor;
    private ListView history;
    private EditText textEditor;
    private View sendButton;

    /**
     * Bound to the main looper so list items can post MSG_LIST_DETAILS and have the details dialog
     * shown on the UI thread.
     */
    private final Handler messageListItemHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MessageListItem.MSG_LIST_DETAILS) {
                showMessageDetails((ConversationMessageItem) msg.obj);
            }
        }
    };

    /**
     * A new conversation with the recipient. Started from receivers too, hence a new task.
     */
    public static Intent createComposeIntent(Context context, String recipient) {
        Intent intent = new Intent(context, ComposeMessageActivity.class);
        intent.putExtra(EXTRA_RECIPIENT, recipient);
        // The new-task flag lets a context that is not an activity start this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The stored conversation of the thread.
     */
    public static Intent createThreadIntent(Context context, long threadId) {
        Intent intent = new Intent(context, ComposeMessageActivity.class);
        intent.putExtra(EXTRA_THREAD_ID, threadId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_message_activity);
        accountView = (TextView) findViewById(R.id.conversation_account);
        recipientsEditor = (MultiAutoCompleteTextView) findViewById(R.id.recipients_editor);
        history = (ListView) findViewById(R.id.history);
        textEditor = (EditText) findViewById(R.id.embedded_text_editor);
        sendButton = findViewById(R.id.send_button);

        queryHandler = new MessageQueryHandler(getContentResolver());

        // A missing extra reads as 0 and only a positive id is looked up; a thread that cannot be
        // found also falls through to a new conversation.
        long threadId = getIntent().getLongExtra(EXTRA_THREAD_ID, 0);
        if (threadId > 0) {
            conversation = Conversation.get(threadId);
        }
        if (conversation == null) {
            conversation = Conversation.createNew(getActiveAccountId());
            String recipient = getIntent().getStringExtra(EXTRA_RECIPIENT);
            if (!TextUtils.isEmpty(recipient)) {
                // The recipient is prefilled only for a new conversation, since a stored thread
                // hides this editor.
                recipientsEditor.setText(recipient);
            }
        }

        recipientsEditor.setAdapter(new RecipientDropdownAdapter(this));
        // The tokenizer splits entries at commas; readRecipients accepts semicolons as well.
        recipientsEditor.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        // The adapter starts without a cursor; MessageQueryHandler hands it one when the query
        // completes.
        adapter = new MessageListAdapter(this, null, history, true, null);
        adapter.setListener(this);
        adapter.setMsgListItemHandler(messageListItemHandler);
        history.setAdapter(adapter);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        workingMessage = WorkingMessage.loadDraft(this, conversation, new Runnable() {
            @Override
            public void run() {
                // Runs at once (before workingMessage is set) when there is no thread to load from.
                if (workingMessage != null && workingMessage.hasText()) {
                    textEditor.setText(workingMessage.getText());
                }
            }
        });
        workingMessage.setConversation(conversation);
        // After recreation the saved editor text replaces whatever the draft loading put in.
        if (savedInstanceState != null) {
            workingMessage.restoreInstanceState(savedInstanceState);
            textEditor.setText(workingMessage.getText());
        }
        updateHeader();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Querying on each start picks up messages that arrived while the screen was stopped.
        startMessageListQuery();
        markAsRead();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on stop keeps unsent text whenever the screen goes out of view, not only on back.
        saveDraft();
    }

    @Override
    protected void onDestroy() {
        // A query still pending is cancelled and the cursor dropped, so no result reaches the
        // adapter afterwards.
        queryHandler.cancelOperation(MESSAGE_LIST_QUERY_TOKEN);
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The editor and the working message are not kept in step while typing, so the text is
        // copied before state is saved.
        workingMessage.setText(textEditor.getText().toString());
        workingMessage.saveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Text of a new conversation without recipients cannot be kept as a draft.
        if (conversation.getThreadId() <= 0 && readRecipients().isEmpty()
                && TextUtils.getTrimmedLength(textEditor.getText()) > 0) {
            // Confirming marks the message discarded, which makes the saveDraft run by onStop skip
            // it.
            MessageUtils.showDiscardDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    workingMessage.discard();
                    finish();
                }
            });
            return;
        }
        super.onBackPressed();
    }

    /**
     * Runs on the send thread.
     */
    @Override
    public void beforeSend() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Views may only be touched on the UI thread, hence the posted runnable.
                sendButton.setEnabled(false);
            }
        });
    }

    /**
     * Runs on the send thread once the message is queued: the conversation now has its thread,
     * and the editor gets a fresh message.
     */
    @Override
    public void afterSend() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The sent message is replaced, so a later draft or send starts from empty text.
                workingMessage = WorkingMessage.create(ComposeMessageActivity.this);
                workingMessage.setConversation(conversation);
                sendButton.setEnabled(true);
                // With the thread now stored, updateHeader hides the recipients editor and the
                // query is no longer skipped.
                updateHeader();
                startMessageListQuery();
            }
        });
    }

    @Override
    public void onContentChanged2(MessageListAdapter adapter) {
        // A change in the thread's content refetches and marks read, so messages arriving while
        // the screen is open count as read.
        startMessageListQuery();
        markAsRead();
    }

    @Override
    public void onDataSetChanged(MessageListAdapter adapter) {
        // Scrolls to the newest message, which the ascending date order puts last.
        history.setSelection(adapter.getCount() - 1);
    }

    private void sendMessage() {
        String text = textEditor.getText().toString();
        // Blank text is ignored; with no recipients the cursor is moved to the recipients editor
        // and nothing is sent.
        if (TextUtils.getTrimmedLength(text) == 0) {
            return;
        }
        List<String> recipients = readRecipients();
        if (recipients.isEmpty()) {
            recipientsEditor.requestFocus();
            return;
        }
        workingMessage.setRecipients(recipients);
        workingMessage.setText(text);
        // Recipients are handed over as one string separated by semicolons: 100 and 200 become
        // "100;200".
        workingMessage.send(TextUtils.join(";", recipients));
        // The editor is cleared at once, so saveDraft on a later stop does not store the sent text
        // as a draft.
        textEditor.setText("");
    }

    /**
     * Keeps unsent text as the thread's draft, or drops the draft when the text was cleared.
     */
    private void saveDraft() {
        if (workingMessage.isDiscarded()) {
            return;
        }
        String text = textEditor.getText().toString();
        workingMessage.setText(text);
        // Text is stored only together with recipients, so text without any is lost here; cleared
        // text deletes an existing draft and resets the flag.
        if (!TextUtils.isEmpty(text)) {
            List<String> recipients = readRecipients();
            if (!recipients.isEmpty()) {
                workingMessage.setRecipients(recipients);
                workingMessage.saveDraft2(false);
            }
        } else if (conversation.hasDraft()) {
            workingMessage.deleteDraft(conversation);
            conversation.setHasDraft(false);
        }
    }

    /**
     * The thread's recipients, or for a new conversation those typed in. A stored thread keeps its
     * recipients when loading its draft lets go of the thread id.
     */
    private List<String> readRecipients() {
        // A hidden editor means a stored thread, whose addresses are used; the copy keeps changes
        // away from the conversation's own list.
        if (recipientsEditor.getVisibility() != View.VISIBLE) {
            return new ArrayList<String>(conversation.getRecipients().getAddresses());
        }
        List<String> recipients = new ArrayList<String>();
        // Splits at commas and semicolons, trims, and drops blanks: "100, ;200" gives 100 and 200.
        for (String recipient : recipientsEditor.getText().toString().split("[,;]")) {
            if (recipient.trim().length() > 0) {
                recipients.add(recipient.trim());
            }
        }
        return recipients;
    }

    private void updateHeader() {
        // A stored thread hides the recipients editor and takes its recipients' names as title.
        boolean stored = conversation.getThreadId() > 0;
        recipientsEditor.setVisibility(stored ? View.GONE : View.VISIBLE);
        Recipients recipients = conversation.getRecipients();
        if (stored && !recipients.isEmpty()) {
            setTitle(recipients.formatNames(", "));
        } else {
            setTitle(R.string.new_message);
        }
        // The account line is left empty when no user matches the conversation's account.
        RegisteredUser user = ValnorelApp.getInstance().core.findInfoByAccountId(conversation.getAccountId());
        if (accountView != null) {
            accountView.setText(user != null ? user.getAccountName() : "");
        }
    }

    private void startMessageListQuery() {
        long threadId = conversation.getThreadId();
        // A new conversation has no stored messages to show.
        if (threadId <= 0) {
            return;
        }
        queryHandler.cancelOperation(MESSAGE_LIST_QUERY_TOKEN);
        // Messages come sorted oldest first, the order onDataSetChanged relies on to land on the
        // newest.
        queryHandler.startQuery(MESSAGE_LIST_QUERY_TOKEN, null,
                ContentUris.withAppendedId(MessagingDatabase.ConversationTable.CONTENT_URI, threadId),
                MessageListAdapter.PROJECTION, "type<>3", null, "date ASC");
    }

    /**
     * Marks the thread's messages read and seen, and refreshes the message notifications, off the
     * UI thread.
     */
    private void markAsRead() {
        final long threadId = conversation.getThreadId();
        if (threadId <= 0) {
            return;
        }
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only rows not yet both read and seen are updated, and their count decides
                // whether notifications are refreshed.
                ContentValues values = new ContentValues(2);
                values.put("read", 1);
                values.put("seen", 1);
                Uri threadUri = ContentUris.withAppendedId(MessagingDatabase.ConversationTable.CONTENT_URI, threadId);
                int updated = context.getContentResolver().update(threadUri, values, "(read=0 OR seen=0)", null);
                // The missed-message count is reset whether or not any row changed.
                AccountDatabase.getInstance().resetMissedMessageCount(threadId);
                if (updated > 0) {
                    MessageNotifier.updateThread(context, -1L, false);
                    MessageNotifier.refreshBadge(context, false);
                }
            }
        }, "ComposeMessageActivity.markAsRead").start();
    }

    private void showMessageDetails(ConversationMessageItem item) {
        // Null when the message is no longer in the adapter's cursor, in which case no dialog
        // appears.
        Cursor cursor = adapter.findCursorForMessage(item);
        if (cursor == null) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.message_details_title)
                .setMessage(MessageUtils.buildMessageDetails(this, cursor))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static int getActiveAccountId() {
        Account account = ValnorelApp.getInstance().core.getActiveAccount();
        // -1 stands for no active account.
        return account != null ? account.getRegisteredUser().getAccountId() : -1;
    }

    private final class MessageQueryHandler extends AsyncQueryHandler {
        MessageQueryHandler(ContentResolver resolver) {
            super(resolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A result that arrives while the activity is finishing or gone is closed here, since
            // no adapter will take it.
            if (isFinishing() || isDestroyed()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            adapter.changeCursor(cursor);
        }
    }
}
