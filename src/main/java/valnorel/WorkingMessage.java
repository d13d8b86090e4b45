/*
 * Holds the text and pending recipients of a message being composed in a ComposeMessageActivity,
 * which also receives the send callbacks. Drafts are inserted, read and deleted at
 * MessagingDatabase.ConversationTable's draft URI through the activity's ContentResolver, off the
 * calling thread. saveDraft2 and send first move pending recipients into the Conversation, so
 * setConversation must be called before either. loadDraft builds an instance and fills its text
 * later from an AsyncTask. send passes the work to a new thread that calls beforeSend, sends,
 * calls afterSend and deletes the thread's draft. It then marks the message discarded, so later
 * saveDraft2 calls save nothing.
 */
package valnorel;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.valnorel.android.phone.ValnorelApp;

import java.util.List;

public class WorkingMessage
{
   /**
    * Logging gates: DBG enables logs at debug level 1 and above, verbose only at level 2 and
    * above.
    */
   private static final boolean         DBG                  = ValnorelApp.getDebugLevel() >= 1;
   private static final boolean         verbose              = ValnorelApp.getDebugLevel() >= 2;
   /**
    * The single column that readDraftMessage reads at index 0.
    */
   private static final String[]        projection           =
                                            new String[]
                                            {
                                               "message"
                                            };

   private final Activity               mActivity;
   private final ContentResolver        mContentResolver;
   /**
    * The activity itself; beforeSend and afterSend are invoked on the background send thread, not
    * the UI thread.
    */
   private final SendCallback        callback;
   private Conversation                 conversation;
   /**
    * Recipients not yet moved into the conversation; null means none are pending.
    */
   private List<String>                 recipients;
   private CharSequence                 text;
   /**
    * Once true, saveDraft2 returns without saving. discard and send set it, and only undiscard
    * clears it.
    */
   private boolean                      discarded            = false;
   /**
    * Set only by restoreInstanceState and cleared by saveDraft2 on empty text and after each draft
    * insert; saveInstanceState prefers it over the text.
    */
   private Uri                          draftUri;

   /**
    * True once a draft save was started or a draft was loaded; discard deletes the stored draft
    * only while this is true.
    */
   private volatile boolean             draftSaved;

   public interface SendCallback
   {
      void beforeSend();

      void afterSend();
   }

   /**
    * Text starts as "" so hasText is false and saveDraft2 can call toString on it.
    */
   private WorkingMessage(ComposeMessageActivity activity)
   {
      mActivity = activity;
      mContentResolver = mActivity.getContentResolver();
      callback = activity;
      text = "";
   }

   public CharSequence getText()
   {
      return text;
   }

   public void setText(CharSequence text)
   {
      this.text = text;
   }

   public boolean hasTextContent()
   {
      return hasText();
   }

   public boolean hasText()
   {
      // Whitespace-only text such as "  " trims to length 0 and counts as no text.
      return text != null && TextUtils.getTrimmedLength(text) > 0;
   }

   /**
    * Returns the recipients in a semicolon delimited string
    */
   public String getRecipientsString()
   {
      // Returns null once flushRecipients has consumed the pending list.
      return recipients == null ? null : Recipients.of(recipients, false).asString();
   }

   public void setRecipients(List<String> numbers)
   {
      recipients = numbers;
   }

   /**
    * Saves the current text as a draft of the conversation on a background thread.
    *
    * @param clearThreadIdIfNoText
    *           If true, the conversation's thread id is cleared before saving when the
    *           conversation has no messages.
    */
   public void saveDraft2(final boolean clearThreadIdIfNoText)
   {

      // This check runs before the conversation null check, so a discarded message with no
      // conversation returns quietly instead of throwing.
      if (discarded)
      {
         // If we've discarded the draft, don't try to save one.
         Log2.s("WorkingMessage", "saveDraft mDiscarded: "
                  + discarded + " mConversation: " + conversation + " skipping saving draft and bailing");
         return;
      }

      // The background save works on this captured conversation, even if setConversation replaces
      // the field meanwhile.
      final Conversation conv = conversation;
      if (conv == null)
      {
         throw new IllegalStateException("saveDraft() called with no conversation");
      }

      if (verbose)
      {
         Log2.s("WorkingMessage", "saveDraft for mConversation " + conv);
      }

      // Move any pending recipients into the conversation.
      commitRecipients(false);

      // Only an empty string skips the save. Whitespace-only text like " " is still saved, because
      // isEmpty does not trim the way hasText does.
      String draftTxt = text.toString();

      if (!TextUtils.isEmpty(draftTxt))
      {
         // draftSaved is set as soon as the thread starts, even if that thread later finds no
         // recipients and inserts nothing.
         asyncSaveDraft(conv, draftTxt, clearThreadIdIfNoText);
         // Remember that there's a draft.
         draftSaved = true;
      }
      else
      {
         // There's no text, so there is no draft to keep.
         draftUri = null;
      }
   }

   /**
    * Moves the pending recipients list into the conversation and clears it.
    */
   public void flushRecipients()
   {       
      // Repeated calls do nothing until setRecipients is called again; a conversation must be set
      // whenever recipients are pending.
      if (recipients != null)
      {
         Recipients recipientList = Recipients.of(recipients, false);
         conversation.setRecipients(recipientList);         
         recipients = null;
      }
   }

   /**
    * Commits the pending recipients to the conversation.
    */
   private void commitRecipients(boolean async)
   {
      // Runs on the caller's thread, so the recipients are already in the conversation when a
      // background thread reads them.
      flushRecipients();
   }

   /**
    * Asynchronously saves a draft of the message in a background thread.
    */
   private void asyncSaveDraft(final Conversation conv, final String msgText,
                               final boolean clearThreadIdIfNoText)
   {
      // Each save starts its own thread, so two quick saves run with no ordering between them.
      Thread t = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            try
            {               
               // The cache flag stays set only while this save runs; finally resets it after an
               // early return or an exception too.
               DraftCache.getInstance().setInitialized(true);
               // With no recipients, nothing is inserted and the thread id is left untouched.
               if (conv.getRecipients().isEmpty())
               {
                  if (verbose)
                  {
                     Log2.s("WorkingMessage", "asyncUpdateDraftSipMessage no recipients, not saving");
                  }
                  
                  return;
               }
               // Make sure the conversation has a thread to save the draft to.
               prepareDraftThread(conv, clearThreadIdIfNoText);
               
               // Mark the conversation as having a draft.
               conv.setHasDraft(true);
               // The insert happens only if prepareDraftThread left a positive thread id.
               updateDraftMessage(conv, msgText);
            }
            finally
            {
               DraftCache.getInstance().setInitialized(false);
            }
         }
      }, "WorkingMessage.asyncUpdateDraftSipMessage");
      t.start();
   }

   /**
    * ONLY TO BE CALLED IN A BACKGROUND THREAD. Updates the draft message in the database.
    */
   private void updateDraftMessage(Conversation conv, String msgText)
   {      
      long threadId = conv.getThreadId();
      if (verbose)
      {
         Log2.s("WorkingMessage", "updateDraftSipMessage" + " tid=" + threadId + ", contents=\"" + msgText + '"');
      }
      // A thread id of 0 or below means there is no thread to attach the draft to, so nothing is
      // written.
      if (threadId > 0)
      {
         ContentValues values = new ContentValues(6);
         values.put("thread_id", threadId);
         values.put("message", msgText);
         // Addresses are joined with ";", the same separator sendWorker splits on.
         values.put("address",  conv.getRecipients().join(";"));
         values.put("status", -1);
         values.put("date", System.currentTimeMillis());
         values.put("snippet", MessagingDatabase.ConversationTable.truncateSnippet(msgText));
         mContentResolver.insert(MessagingDatabase.ConversationTable.CONTENT_DRAFT_URI, values);                  
         // After an insert, saveInstanceState writes the text rather than a stale URI.
         draftUri = null;
      }   
   }  

   private void prepareDraftThread(Conversation conv, boolean clearThreadIdIfNoText)
   {
      // With the flag set and no messages, the old id is dropped, so ensureThreadId obtains the id
      // afresh.
      if (clearThreadIdIfNoText && conv.getMessageCount() == 0)
      {
         // free up the threadId
         conv.clearThreadId();
      }

      if (!conv.getRecipients().isEmpty())
      {
         // Get (creating if necessary) the ID for the thread we're saving the draft to.
         conv.ensureThreadId();
      }
   }

   public void clearConversation(Conversation conv, boolean hasMessage)
   {
      // The id is cleared only when hasMessage is true and the conversation holds no messages;
      // both callers in this class pass true.
      if (hasMessage && conv.getMessageCount() == 0)
      {
         if (DBG)
         {
            Log2.s("WorkingMessage", "clearConversation calling clearThreadId");
         }
         conv.clearThreadId();
      }
      // The draft flag is cleared in every case.
      conv.setHasDraft(false);
   }

   /**
    * Delete the draft message associated with the thread of the given conversation.
    */
   public void deleteDraft(Conversation conv)
   {
      // Cleared at once, before the background delete has run.
      draftSaved = false;
      final long threadId = conv.getThreadId();
      // With no positive thread id there is no stored draft row to remove.
      if (threadId > 0)
      {
         final Uri deleteUri = ContentUris.withAppendedId(MessagingDatabase.ConversationTable.CONTENT_DRAFT_URI,
                  threadId);
         // Delete the draft on a background thread.
         asyncDelete(deleteUri, null, null);
      }
   }

   /**
    * Only the first call acts; later calls do nothing until undiscard.
    */
   public synchronized void discard()
   {
      if (verbose)
      {
         Log2.s("WorkingMessage", " - discard");
      }

      if (discarded == false)
      {
         discarded = true;
         
         if (draftSaved)
         {
            // Needs a conversation to be set, since clearConversation below reads it too.
            deleteDraft(conversation);
         }
         // Clear the thread id and the draft flag of the conversation.
         clearConversation(conversation, true);
      }
   }

   public void undiscard()
   {
      if (DBG)
      {
         Log2.s("WorkingMessage", " - unDiscard");
      }
      // Neither draftSaved nor the conversation's draft flag is restored here.
      discarded = false;
   }

   public boolean isDiscarded()
   {
      return discarded;
   }

   public void saveInstanceState(Bundle outState)
   {
      // At most one key is written. When there is no URI and no non-blank text, the bundle gets
      // nothing.
      if (draftUri != null)
      {
         outState.putParcelable("msg_uri", draftUri);
      }
      else if (hasText())
      {
         outState.putString("sip_message_body", text.toString());
      }
   }

   public void restoreInstanceState(Bundle savedState)
   {
      if (savedState != null)
      {
         // A saved URI leaves the text untouched; otherwise the text is restored, defaulting to ""
         // when the key is absent.
         Uri uri = savedState.getParcelable("msg_uri");
         if (uri != null)
         {
            draftUri = uri;
         }
         else
         {
            text  = savedState.getString("sip_message_body", "");
         }
      }
   }

   public Conversation getConversation()
   {
      return conversation;
   }

   public void setConversation(Conversation conv)
   {
      if (verbose)
      {
         Log2.s("WorkingMessage", "setConversation " + conversation + " -> " + conv);
      }
      // Pending recipients are not flushed here; they go to whichever conversation is set when
      // they are committed.
      conversation = conv;
   }

   public void send(final String recipientsInUI)
   {
      // Used only for logging; preSend reads the thread id again on its own thread.
      long origThreadId = conversation.getThreadId();
      if (verbose)
      {
         Log2.s("WorkingMessage", "send origThreadId: " + origThreadId);
      }

      // Move any pending recipients into the conversation before sending.
      commitRecipients(true);

      final Conversation conv = conversation;
      
      // Get our message text
      final String msgTxt = new SpannableStringBuilder(getText()).toString();
      
      Thread sendSipMessageThread = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            preSend(conv, msgTxt, recipientsInUI);
         }
      }, "WorkingMessage.send SIP message");
      
      // start our other thread 
      sendSipMessageThread.start();
      // Set right after the thread starts, so a save triggered when the screen closes stores
      // nothing. preSend removes the stored draft instead.
      this.discarded = true;
   }

   /**
    * ONLY TO BE CALLED INSIDE A BACKGROUND THREAD. Logs when the thread id or the recipients
    * changed since the send was started, then sends the message to the conversation's
    * recipients and deletes the thread's draft.
    */
   private void preSend(Conversation conv, String msgTxt, String recipientsInUI)
   {
      // beforeSend runs on this background thread before any thread id is created.
      callback.beforeSend();      
      long origThreadId = conv.getThreadId();
      // ensureThreadId may create the thread. An original id of 0 means a new conversation and is
      // not logged: 0 becomes 42 silently, but 5 becoming 7 is logged.
      long newThreadId = conv.ensureThreadId();
      String recipients = conv.getRecipients().asString();
      if (origThreadId != 0 && origThreadId != newThreadId)
      {
         Log2.s("WorkingMessage", "WorkingMessage.preSendWorker"
                  + " threadId changed" + " or recipients changed."
                  + " origThreadId: " + origThreadId
                  + " new threadId: " + newThreadId
                  + " also mConversation.getThreadId(): "
                  + conversation.getThreadId());
      }
      else if (!recipients.equals(recipientsInUI) && !TextUtils.isEmpty(recipientsInUI))
      {
         Log2.s("WorkingMessage", "Recipients in window: \""
                  + recipientsInUI
                  + "\" differ from recipients from conv: \""
                  + recipients + "\"");
      }
      // The conversation's recipient string is passed, not recipientsInUI.
      sendWorker(msgTxt, recipients, newThreadId);            
      // Runs synchronously after sendWorker returns, including when the send threw, since
      // sendWorker catches it.
      deleteDraftByThread(newThreadId);
   }

   /**
    * Send the SIP Message
    *
    */
   private void sendWorker(String msgTxt, String recipientsInUI, long replyId)
   {
      // "a;b" splits into two destinations, and an empty string gives an empty array.
      String[] dests = TextUtils.split(recipientsInUI, ";");
      MessageSender sipMessage = new MultiRecipientSender(mActivity, dests, msgTxt, replyId); 
      if (verbose)
      {
         Log2.s("WorkingMessage", "sendWorker sending message: recipients="
                  + recipientsInUI + ", threadId=" + replyId + ", text=" + msgTxt);
      }
      
      // Do the send
      try
      {
         sipMessage.send();
      }
      catch (Exception e)
      {
         Log2.s("WorkingMessage", "Failed to send message, threadId=" + replyId + " e=" + e);
      }
      
      callback.afterSend();      
   }

   private void deleteDraftByThread(long threadId)
   {
      // Deletes synchronously on the caller's thread, unlike deleteDraft, which hands the delete
      // to asyncDelete.
      mContentResolver.delete(
               ContentUris.withAppendedId(MessagingDatabase.ConversationTable.CONTENT_DRAFT_URI, threadId), null, null);
   }

   private String readDraftMessage(Conversation conv) 
   {
      // Called from doInBackground; returns "" when there is no draft or the query fails.
      boolean haveDraft = false;
      String     savedDraft = "";      
      long threadId = conv.getThreadId();
      if (verbose)
      {
         Log2.s("WorkingMessage", "readDraftMessage conv: " + conv);
      }
      // The database is queried only for a positive thread id and a conversation already flagged
      // as having a draft.
      if (threadId > 0 && conv.hasDraft())
      {
         Uri threadUri = ContentUris.withAppendedId(MessagingDatabase.ConversationTable.CONTENT_URI, threadId);
         Cursor cursor = mContentResolver.query(threadUri, projection, "type=3", null, null);         
         if (cursor != null)
         {
            try
            {
               // Only the first matching row is used.
               if (cursor.moveToFirst()) 
               {
                  savedDraft = cursor.getString(0);
                  haveDraft = true;
               }               
            }
            finally
            {
               cursor.close();
            }
         }
         // If a draft exists but the conversation has no messages, the stored draft is deleted and
         // the thread cleared. The text is still returned, so it reappears in the editor.
         if (haveDraft && conv.getMessageCount() == 0)
         {
            deleteDraft(conv);
            clearConversation(conv, true);
            
         }   
         if (verbose)
         {
            Log2.s("WorkingMessage", "readDraftMessage haveDraft: " + !TextUtils.isEmpty(savedDraft));
         }
      }
      return savedDraft;
   }
   
   private void asyncDelete(final Uri uri, final String selection, final String[] selectionArgs)
   {
      if (verbose)
      {
         Log2.s("WorkingMessage", "asyncDelete " + uri + " where " + selection);
      }
      
      // Fire-and-forget: the result is ignored and the caller does not wait for it.
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            mContentResolver.delete(uri, selection, selectionArgs);
         }
      }, "WorkingMessage.asyncDelete").start();
   }

   public static WorkingMessage loadDraft(final ComposeMessageActivity activity,
                                          final Conversation conv, final Runnable loadedCallback)
   {
      if (verbose)
      {
         Log2.s("WorkingMessage", "loadDraft " + conv);
      }
      
      // The returned instance has no conversation; the caller must call setConversation before
      // saving or sending.
      final WorkingMessage workingMessage = create(activity);
      // Without a positive thread id, the callback runs synchronously before returning. Otherwise
      // it runs later in onPostExecute, after this method has returned.
      if (conv.getThreadId() <= 0)
      {
         if (loadedCallback != null)
         {            
            loadedCallback.run();
         }
         return workingMessage;
      }

      new AsyncTask<Void, Void, String>()
      {
         @Override
         protected String doInBackground(Void... none)
         {           
            // doInBackground runs on a worker thread; onPostExecute, and so applyDraft, runs on
            // the UI thread.
            return loadDraftText();
         }

         @Override
         protected void onPostExecute(String savedDraft)
         {
            applyDraft(savedDraft);
         }
         
         protected String loadDraftText(Void... none)
         {           
            return workingMessage.readDraftMessage(conv);
         }

         protected void applyDraft(String msgText)
         {
            // An empty result leaves the text and draftSaved unchanged.
            if (!TextUtils.isEmpty(msgText))
            {
               workingMessage.draftSaved = true;
               workingMessage.setText(msgText);
            }

            if (loadedCallback != null)
            {
               loadedCallback.run();
            }
         }
      }.execute();
      return workingMessage;
   }

   public static WorkingMessage create(ComposeMessageActivity activity)
   {
      // Every instance is built here, bound to the activity's ContentResolver and callback.
      return new WorkingMessage(activity);
   }
}
