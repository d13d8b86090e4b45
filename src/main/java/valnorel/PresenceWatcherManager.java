/*
 * Tracks the presence of the own user and of remote numbers per registered account, and forwards
 * changes to listeners. CallEventListener callbacks find a PresenceInfo in entriesByUser by owner
 * user and by transportIndex or sequence, update it and post it through sendEntryMessage.
 * handleMessage then calls the listeners registered for that entry on the Handler's thread. start
 * loads the stored own status, loads persisted entries and registers their watchers, and begins
 * the cycle in which run republishes the own presence every RETRY_DELAY_MS. Entries are written to
 * user_presence_watcher_data when created and read back on start.
 */
package valnorel;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.valnorel.android.phone.ValnorelApp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PresenceWatcherManager extends Handler implements Runnable, CallEventListener {

  /**
   * Obtained once in the constructor; every outgoing presence call in this class goes through it.
   */
  private VoipContext presenceService;

  /**
   * Column order matches the table created in loadEntriesFromDatabase and the keys written by
   * toContentValues.
   */
  private static final String[] PRESENCE_COLUMNS = 
    {"primary_key", "account_owner_id", "number", "publish_presence", "subscribe_presence"};

  /**
   * Own presence: kind -1 and note "N.A." keep it apart from account entries, and listeners added
   * with addListener are keyed to it.
   */
  private PresenceInfo ownEntry;
  /**
   * Guarded by synchronizing on the map itself; listeners for an entry are only called when that
   * key is present.
   */
  private HashMap<PresenceInfo, Set<PresenceListener>> listenersByEntry;
  /** Map user to contained map of user presences*/
  private HashMap<RegisteredUser, HashMap<String, PresenceInfo>> entriesByUser;

  private static PresenceWatcherManager instance;

  /**
   * True while run is posted, so scheduleRefresh never posts it twice.
   */
  private boolean scheduled = false;
  private boolean started = false;

  /**
   * 0 selects CONTACT_STATE_OFFLINE in every publish and any other value CONTACT_STATE_ONLINE;
   * customPresence is sent with it as the status text.
   */
  private int presenceStatus;
  private String customPresence;

  /**
   * Delay in milliseconds between the periodic publishes made by run.
   */
  private final int RETRY_DELAY_MS = 1000;

  /**
   * The no-argument Handler constructor binds to the calling thread's Looper, so the first
   * getInstance call must happen on a thread that has one; listener callbacks then run there.
   */
  private PresenceWatcherManager() {
    super();
    presenceService = VoipContext.getInstance();
    ownEntry = createOwnEntry();
    listenersByEntry = new HashMap<PresenceInfo, Set<PresenceListener>>();
    entriesByUser = new HashMap<RegisteredUser, HashMap<String, PresenceInfo>>();
  }

  /**
   * postDelayed returns false if the runnable could not be queued, which leaves scheduled false so
   * a later call can try again.
   */
  private void scheduleRefresh() {
    if (!scheduled) {
      scheduled = postDelayed(this, RETRY_DELAY_MS);
    }
  }

  public PresenceInfo getOwnPresence() {
    return ownEntry.copy();
  }

  /**
   * Copies the given values into ownEntry, pushes them to publishing entries, stores status and
   * name, and notifies own listeners. Status 0 keeps the previous customPresence, so the last name
   * survives while offline; status 7 stores "Busy".
   */
  public void setOwnPresence(PresenceInfo entry) {

    ownEntry.copyFrom(entry);
    if (entry.status == 0)
      presenceStatus = 0;      
    else
      {
	presenceStatus = entry.status;
	customPresence = presenceNameFromStatus(entry.status);
      }

    // Pushes the new state to every publishing entry with a transport index before the preferences
    // are written.
    notifyPresenceChanged();
    savePresenceStatus();

    // Listeners are notified later on the Handler thread, not inside this call.
    sendEntryMessage(ownEntry);
  }

  /**
   * Idempotent. Preferences are loaded before the database entries and their watcher registration;
   * then the refresh that publishes the own presence starts.
   */
  public void start() {
    if (!started) {
      started = true;
      loadOwnPresence();
      loadEntriesFromDatabase();
      // The first publish happens RETRY_DELAY_MS after start and then repeats.
      scheduleRefresh();
    }
  }

  public void addListener(PresenceListener listener) {
    addListenerFor(ownEntry, listener);
  }

  /**
   * Listeners are kept per entry in a set, so adding the same listener twice for one entry
   * registers it once.
   */
  public void addListenerFor(PresenceInfo entry, PresenceListener listener) {
    synchronized (listenersByEntry) {      
      if (!listenersByEntry.containsKey(entry)) {
	listenersByEntry.put(entry , new HashSet<PresenceListener>());
      }

      listenersByEntry.get(entry).add(listener);
    }
  }

  public void removeListenerFor(PresenceInfo entry, PresenceListener listener) {
    synchronized (listenersByEntry) {
      if (listenersByEntry.containsKey(entry)) {
        listenersByEntry.get(entry).remove(listener);
      }      
    }
  }

  /**
   * Removes the listener from every entry's set; sets left empty stay in the map.
   */
  public void removeListener(PresenceListener listener) {
    for (PresenceInfo info : listenersByEntry.keySet()) {
      removeListenerFor(info, listener);
    }
  }

  /**
   * Publishes to all accounts, then clears scheduled before reposting; in the other order
   * scheduleRefresh would still see true and the cycle would stop.
   */
  @Override
  public void run() {
    publishPresenceToAll();
    scheduled = false;
    scheduleRefresh();
  }  

  /**
   * The own status is re-read from preferences, parsed from the stored name, and listeners are
   * told; run does the publishing.
   */
  @Override
  public void onConnected(int user_id) {
    ownEntry.status = loadPresenceStatus();
    sendEntryMessage(ownEntry);
  }  

  /**
   * Disconnect and error both set the own status to 0 and notify listeners without touching
   * preferences.
   */
  @Override
  public void onDisconnected(int user_id) {
    ownEntry.status = 0;
    sendEntryMessage(ownEntry);
  }  

  @Override
  public void onError(int user_id) {
    ownEntry.status = 0;
    sendEntryMessage(ownEntry);
  }

  /**
   * The first argument is used as the owner's user id and the second as the request's transport
   * index.
   */
  @Override
  public void onCallInfo(int pres, int dir, String from, String to, String body) {
    handleWatcherRequest(pres, dir, from, to, body);
  }

  /**
   * onMessage and onCallMedia both reset the entry found by owner user and transport index.
   */
  @Override
  public void onMessage(int subscription_id, int to, String body) {
    resetEntry(subscription_id, to, body);
  }

  /**
   * Looks the entry up by owner and sequence and applies the reported state to it.
   */
  @Override
  public void onCallState(int ou_id, int subscription_id, ContactState to, String body) {
    applyContactStateToRequest(ou_id, subscription_id, to, body);
  }

  @Override
  public void onCallMedia(int pr_id, int retries, RejectionReason to, String body) {
    resetEntry(pr_id, retries, body);
  }

  /**
   * Counts a failure for the entry with this owner and sequence.
   */
  @Override
  public void onRegistrationChanged(int subscription_id, int to) {
    handleRetryFailure(subscription_id, to);
  }

  /**
   * Returns the existing or new entry for number under account entity_id, or null when the account
   * has presence disabled or watcher registration fails; a missing account config does not block
   * creation. New entries start with sequence and transportIndex -1, status 0, busy from publish
   * and visible from subscribe. They are written to the database before being stored in memory,
   * and a failed registration leaves them stored.
   */
  public PresenceInfo createEntry(String number, int entity_id, boolean publish, boolean subscribe) {

    PresenceInfo entry = findEntry(number, entity_id);

    AccountConfig config = AccountCache.getInstance().getAccount(entity_id);
    if(config != null && !config.isEnablePresence()) {
      return null;
    } 
    
    // Existing entries are not changed, so the publish and subscribe arguments only apply to new
    // numbers.
    if (entry == null) {      
      entry = new PresenceInfo();
  
      entry.sequence = -1;
      entry.transportIndex = -1;

      entry.kind = entity_id;
      
      entry.note = number;

      entry.busy = publish;
      entry.visible = subscribe;
      entry.status = 0;

      persistEntry(entry);
      storeEntry(entry);
    } 

    if (!registerWatcher(entry)) {
      //failed to register
      return null;
    }

    return entry;
  }

  /**
   * Two-level lookup, first the account's user and then the number string; returns null if either
   * level is missing.
   */
  public PresenceInfo findEntry(String number, int entity_id) {
    RegisteredUser user = getUserByAccount(entity_id);

    PresenceInfo entry = null;
    synchronized (entriesByUser) {            
      if (entriesByUser.containsKey(user) &&
          entriesByUser.get(user).containsKey(number)) { 
        entry = entriesByUser.get(user).get(number);                  
      }
    }

    return entry;
  }

  /**
   * Receives the entries posted by sendEntryMessage.
   */
  @Override
  public void handleMessage(Message msg) {
    PresenceInfo entry = (PresenceInfo)msg.obj;
    notifyListeners(entry);
  }

  /**
   * busy true lets the own entry publish; visible false makes registerWatcher skip it.
   */
  private PresenceInfo createOwnEntry() {
    PresenceInfo entry = new PresenceInfo();
    entry.kind = -1;
    entry.note = "N.A.";
    entry.reset();
    entry.status = loadPresenceStatus();
    entry.busy = true;
    entry.visible = false;
    return entry;
  }

  /**
   * Also refreshes presenceStatus and customPresence from preferences. A non-zero stored status
   * returns the value parsed from the stored name, not the stored int: stored 7 with "On the
   * phone" returns 6, and an unrecognized name returns 0.
   */
  private int loadPresenceStatus() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getContext());
    presenceStatus = prefs.getInt("ownPresenceStatus", 0);
    customPresence = prefs.getString("ownCustomPresence", "Offline");

    if (presenceStatus != 0)
      return presenceStatusFromName(customPresence);
    else
      return 0;
  }

  /**
   * Case-insensitive match of the names produced by presenceNameFromStatus; any other text,
   * including an empty string, gives 0.
   */
  private int presenceStatusFromName(String name)
  {
    int new_status = 0;
    if (name.equalsIgnoreCase("Offline"))
      new_status = 2;
    else if (name.equalsIgnoreCase("Away"))
       new_status = 3;
    else if (name.equalsIgnoreCase("Be right back"))
       new_status = 4;
    else if (name.equalsIgnoreCase("Out to lunch"))
       new_status = 5;
    else if (name.equalsIgnoreCase("On the phone"))
       new_status = 6;
    else if (name.equalsIgnoreCase("Busy"))
       new_status = 7;
    else if (name.equalsIgnoreCase("Invisible"))
       new_status = 8;
    else if (name.equalsIgnoreCase("Online"))
       new_status = 1;
    return new_status;
  }

  /**
   * commit writes synchronously on the calling thread.
   */
  private void savePresenceStatus() {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getContext()).edit();
    editor.putInt("ownPresenceStatus", presenceStatus);
    editor.putString("ownCustomPresence", customPresence);
    editor.commit();
  }

  /**
   * Inverse of presenceStatusFromName for 1 to 8; any other value gives an empty string.
   */
  private String presenceNameFromStatus(int presenceStatus)
  {
    String result = "";

    switch (presenceStatus)
      {
      case 2:
	result =  "Offline";
	break;
      case 1:
	result =  "Online";
	break;
      case 3:
	result = "Away";
	break;
      case 4:
	result = "Be right back";
	break;
      case 5:
	result = "Out to lunch";
	break;
      case 6:
	result = "On the phone";
	break;
      case 7:
	result = "Busy";
	break;
      case 8:
	result = "Invisible";
	break;
      }

    return result;
  }

  /**
   * Only entries that publish and already have a transport index get the update; a
   * ServiceException for one entry does not stop the others.
   */
  private void notifyPresenceChanged() {
    synchronized (entriesByUser) {

      for (RegisteredUser user : entriesByUser.keySet()) {
        for (String number : entriesByUser.get(user).keySet()) {

          PresenceInfo entry = entriesByUser.get(user).get(number);
          try {
            if (entry.busy && entry.transportIndex != -1) {
              presenceService.p4(
                  entry.transportIndex, 
                  presenceStatus == 0 ?
                      ContactState.CONTACT_STATE_OFFLINE : ContactState.CONTACT_STATE_ONLINE,
                      customPresence);
            }
          } catch (ServiceException e) {
            e.getMessage();
          }
        }
      }
    }
  }

  /**
   * The Message comes from this Handler, so handleMessage receives it on the Handler's thread.
   */
  private void sendEntryMessage(PresenceInfo entry) {
    Message message = obtainMessage();
    message.obj = entry;
    sendMessage(message);
  }

  /**
   * Unlike loadPresenceStatus, keeps the stored int as it is and leaves ownEntry untouched.
   */
  private void loadOwnPresence() {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getContext());
    presenceStatus = prefs.getInt("ownPresenceStatus", 0);
    customPresence = prefs.getString("ownCustomPresence","Offline");
  }

  /**
   * Load presence watcher entries from the database and register their watchers.
   * Called from {@link #start()}.
   */    
  private void loadEntriesFromDatabase() {
    // The table is created on first use. Each row becomes an entry that is reset and put in memory
    // only, with no database write. A SQLException is logged, and watchers are still registered
    // for whatever was loaded.
    try {
      SQLiteDatabase db = AccountDatabase.getInstance().getDatabase();
      db.execSQL("CREATE TABLE IF NOT EXISTS user_presence_watcher_data "
          + "( primary_key VARCHAR(256) NOT NULL PRIMARY KEY," +
          "account_owner_id INTEGER NOT NULL," +
          "number VARCHAR(256) NOT NULL," +
          "publish_presence INTEGER NOT NULL," +
          "subscribe_presence INTEGER NOT NULL );");

      Cursor cursor = db.query(
          "user_presence_watcher_data", PRESENCE_COLUMNS, null, null, null, null, null);

      cursor.moveToFirst();
      // Steps through the rows by count; on an empty table the loop body never runs.
      for (int i = 0; i < cursor.getCount(); i++) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);

        PresenceInfo entry = entryFromValues(values);
        entry.reset();

        storeEntry(entry);
        cursor.moveToNext();
      }

      cursor.close();
    } catch (SQLException ex) {
      Log2.log("UserPresenceWatcher", "Exception on query get cause e=" + ex);
    }
    refreshAllEntries();
  }

  /**
   * Registration results are ignored, so entries that fail keep sequence -1 until registered
   * again.
   */
  private void refreshAllEntries() {
    for (RegisteredUser user : entriesByUser.keySet()) {
      for (String number : entriesByUser.get(user).keySet()) {

        PresenceInfo entry = entriesByUser.get(user).get(number);
        registerWatcher(entry);
      }
    }
  }
  
  /**
   * Entries that do not subscribe succeed at once. A subscribing entry without a sequence calls g1
   * and takes the number written into handleBuff as its sequence; one that has a sequence calls g3
   * with it. A ServiceException clears retries, sequence and transportIndex, so the result is
   * false. When the account user is not found nothing is called, and the result depends on the
   * existing sequence.
   */
  private boolean registerWatcher(PresenceInfo entry) {
    if (entry.visible) {
      try {         
        StringBuffer handleBuff = new StringBuffer();

        RegisteredUser user = getUserByAccount(entry.kind);
        if (user != null) {
          if (entry.sequence == -1) {
            presenceService.g1(user.getUserId(), entry.note, handleBuff, 1000, -1, 1);
            entry.sequence = Integer.parseInt(handleBuff.toString());
          } else {
            presenceService.g3(entry.sequence);
          }
        }
      } catch (ServiceException e) {
        entry.retries = 0;
        entry.sequence = -1;
        entry.transportIndex = -1;
      }

      return entry.sequence != -1;
    } else {
      return true;
    }
  }  

  /**
   * Rows store booleans as 1 or 0, and any other number reads as false; sequence and
   * transportIndex are not set here.
   */
  private PresenceInfo entryFromValues(ContentValues values) {
    PresenceInfo entry = new PresenceInfo();
    entry.kind = values.getAsInteger("account_owner_id");
    entry.note = values.getAsString("number");
    entry.busy = values.getAsInteger("publish_presence") == 1;
    entry.visible = values.getAsInteger("subscribe_presence") == 1;

    return entry;
  }

  /**
   * Entries are keyed by the account's user and then by number, so storing the same number twice
   * replaces the earlier entry.
   */
  private void storeEntry(PresenceInfo entry) {
    RegisteredUser user = getUserByAccount(entry.kind);

    synchronized (entriesByUser) {
      if (!entriesByUser.containsKey(user)) {
        entriesByUser.put(user, new HashMap<String, PresenceInfo>());
      }

      entriesByUser.get(user).put(entry.note, entry);
    }
  }

  private RegisteredUser getUserByAccount(int user_id) {    
    return ValnorelApp.getInstance().core.findInfoByAccountId(user_id);
  }

  /**
   * Sends the own state to every account's user; the first ServiceException skips the remaining
   * users.
   */
  private void publishPresenceToAll() {
    ContactState presence = 
        presenceStatus == 0 ?
            ContactState.CONTACT_STATE_OFFLINE : ContactState.CONTACT_STATE_ONLINE;

        try {
          List<RegisteredUser> users = getAllUsers();

          for (RegisteredUser user : users) {
            presenceService.p5(user.getUserId(), presence, customPresence,
                1000);
          }    
        } catch (ServiceException e) {

        }
  }


  /**
   * One user per account, in the order getAccounts returns them.
   */
  private List<RegisteredUser> getAllUsers() {
    List<RegisteredUser> result = new LinkedList<RegisteredUser>();    
    for (Account account : ValnorelApp.getInstance().core.getAccounts()) {
      result.add(account.getRegisteredUser());
    }
    return result;
  }

  /**
   * An unknown sender gets a new entry that both publishes and subscribes. The request's transport
   * index is kept on the entry so later updates and resets can find it. The request is answered
   * with the own state if the entry publishes; otherwise it is rejected, including when
   * createEntry returned null.
   */
  private void handleWatcherRequest(int entity_id, int pres, String from,
      String to, String msg) {

    RegisteredUser user = getUserByOwner(entity_id);

    PresenceInfo info = findEntry(from, user.getAccountId());
    if (null == info) {
      //this is a request sent by the other party
      info = createEntry(from, user.getAccountId(), true, true);
    }

    if (null != info) {
      info.transportIndex = pres;
    }

    try {
      if (info != null && info.busy) {
        presenceService.p4(pres, presenceStatus == 0 ?
            ContactState.CONTACT_STATE_OFFLINE : ContactState.CONTACT_STATE_ONLINE, customPresence);
      } else {
        presenceService.p3(pres, RejectionReason.REJECTION_REJECT, "");
      }
    } catch (ServiceException e) {

    }
  }

  /**
   * insertOrThrow raises SQLException when the primary key already exists; it is logged, and the
   * caller still stores the entry in memory.
   */
  private void persistEntry(PresenceInfo entry) {
    try {
      // Every entry is written.
      SQLiteDatabase db = AccountDatabase.getInstance().getDatabase();
      ContentValues values = toContentValues(entry);

      db.insertOrThrow("user_presence_watcher_data", null, values);
    } catch (SQLException ex) {
      Log2.log("UserPresenceWatcher", "Exception on query get cause e=" + ex);
    }
  }

  /**
   * The key is the account id followed by the number, so kind 3 and "100" give "3100".
   */
  private ContentValues toContentValues(PresenceInfo entry) {
    ContentValues values  = new ContentValues();
    values.put("primary_key", String.valueOf(entry.kind) + entry.note);
    values.put("account_owner_id", entry.kind);
    values.put("number", entry.note);
    values.put("publish_presence", entry.busy ? 1 : 0);
    values.put("subscribe_presence", entry.visible ? 1 : 0);
    return values;
  }  

  private RegisteredUser getUserByOwner(int entity_id) {
    return ValnorelApp.getInstance().core.findInfoByUserId(entity_id);
  }

  /**
   * Clears sequence, transportIndex and status so that registerWatcher will request a new
   * sequence, then notifies listeners.
   */
  private void resetEntry(int pr_id, int retries, String body) {    
    PresenceInfo entry = findEntryBySubscription(pr_id, retries);
    if (null != entry) {
      entry.sequence = -1;
      entry.transportIndex = -1;
      entry.status = 0;

      sendEntryMessage(entry);
    }
  }

  /**
   * Linear scan over the owner's numbers; the first entry with a matching transportIndex is
   * returned.
   */
  private PresenceInfo findEntryBySubscription(int pr_id, int retries) {
    
    RegisteredUser user = getUserByOwner(pr_id);
    if (null != user) {
      synchronized (entriesByUser) {
        if (!entriesByUser.containsKey(user)) {
          return null;
        }
        for (String number : entriesByUser.get(user).keySet()) {

          PresenceInfo entry = entriesByUser.get(user).get(number);
          if (entry.transportIndex == retries) {
            return entry;
          }
        }
      }
    }

    return null;
  }

  private void applyContactStateToRequest(int ou_id, int subscription_id,
      ContactState to, String body) {
    PresenceInfo info = findEntryByRequestId(ou_id, subscription_id);
    if (null != info) {
      applyPresence(info, to, body);
    }
  }

  /**
   * Same scan as findEntryBySubscription, matched on sequence.
   */
  private PresenceInfo findEntryByRequestId(int ou_id, int subscription_id) {
    RegisteredUser user = getUserByOwner(ou_id);
    if (null != user) {
      synchronized (entriesByUser) {
        if (!entriesByUser.containsKey(user)) {
          return null;
        }
        for (String number : entriesByUser.get(user).keySet()) {
          PresenceInfo entry = entriesByUser.get(user).get(number);
          if (entry.sequence == subscription_id) {
            return entry;
          }
        }
      }
    }

    return null;
  }

  /**
   * Offline maps to 2; other states take the status named in body, or 0 if the name is unknown.
   */
  private void applyPresence(PresenceInfo info, ContactState to, String body) {
    if (to == ContactState.CONTACT_STATE_OFFLINE) {
      info.status = 2;
    } else {
      info.status = presenceStatusFromName(body);
    }
    sendEntryMessage(info);
  }

  /**
   * retries is compared before it is incremented, so calls seeing 0 to 3 only count, and the fifth
   * call, seeing 4, fails the entry. Its handles and status are cleared, listeners are notified,
   * and g2 is called with the old sequence.
   */
  private void handleRetryFailure(int subscription_id, int to) {
    PresenceInfo entry = findEntryByRequestId(subscription_id, to);

    boolean fail = false;      
    int oldSequence = -1;
    //check that request failed too many times
    if (null != entry) {        

      if (entry.retries++ > 3) {
        fail = true;
        oldSequence = entry.sequence;
        entry.sequence = -1;
        entry.transportIndex = -1;
        entry.status = 0;

        sendEntryMessage(entry);
      }
    }

    if (fail) {
      try {
        presenceService.g2(oldSequence);
      } catch (ServiceException e) {
      }
    }
  }

  /**
   * Only listeners registered for this entry are called, in HashSet order, while the lock is held.
   */
  private void notifyListeners(PresenceInfo entry) {

    synchronized (listenersByEntry) {
      if (listenersByEntry.containsKey(entry)) {
        for (PresenceListener listener : listenersByEntry.get(entry)) {
          listener.onPresenceChanged(entry);       
        }           
      }
    }    
  }

  /**
   * Creates the instance on the first call, which therefore needs a Looper on that thread.
   */
  public static PresenceWatcherManager getInstance() {
    if (instance == null) {
      instance = new PresenceWatcherManager();
    }

    return instance;
  }
}
