/*
 * Runs repeating tasks on an Executor from a single AlarmManager alarm that wakes the device.
 * Entries sit in a TreeSet ordered by interval, and each entry's trigger time is aligned to the
 * grid of the first, shortest-interval entry. The one alarm is therefore always set for the first
 * entry, and any entry whose trigger time matches runs with it. The instance registers itself as
 * receiver for its own action, and onReceive clears the pending alarm, runs due tasks and sets the
 * next alarm.
 */
package valnorel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.Executor;

public class WakeupTimer extends BroadcastReceiver {
  
  public WakeupTimer(Context context, Executor executor) {
    mContext = context;
    alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    context.registerReceiver(this,  new IntentFilter(getAction()));
    this.executor = executor;
    alarmIntent = new Intent(getAction());
  }

  /**
   * interval is in milliseconds of elapsed realtime, and the entry's base is now. The alarm is
   * only replaced when the new entry sorts first; the old alarm is cancelled beforehand because
   * scheduleAlarm throws while a pending intent is set.
   */
  public synchronized void schedule(int interval, Runnable runnable) {
    if (isStopped())
      return;
    long triggerTime = SystemClock.elapsedRealtime();
    TimerEntry entry = new TimerEntry(interval, runnable, triggerTime);  
    enqueue(entry);
    if (alarmQueue.first() == entry) {
      if (alarmQueue.size() > 1) {
        cancelAlarm();
      }
      scheduleAlarm();
    }    
  }

  /**
   * Tasks are matched by identity, and every entry for the task is removed. The alarm is kept if
   * the first entry stays and cancelled if the queue empties. Otherwise the new first restarts
   * from its base plus interval and the queue is realigned to it.
   */
  public synchronized void cancel(Runnable runnable) {
    if (isStopped())
      return;

    if (alarmQueue.isEmpty()) {
      return;
    }
    
    TimerEntry first = alarmQueue.first();
    for (Iterator<TimerEntry> i = alarmQueue.iterator(); i.hasNext(); ) {
      if (i.next().task == runnable)
        i.remove();
    }
    if (alarmQueue.isEmpty()) {
      cancelAlarm();
      return;
    }
    
    TimerEntry newFirst = alarmQueue.first();
    if (newFirst == first)
      // no change
      return;    
    
    // first changed, cancel old alarm
    cancelAlarm();
    
    // update new first
    newFirst.currentInterval = newFirst.interval;
    newFirst.triggerTime = newFirst.baseTime + newFirst.currentInterval;
    
    // rebase the queue
    rebaseQueue();
    
    // schedule new first alarm
    scheduleAlarm();
  }

  @Override
  public synchronized void onReceive(Context context, Intent intent) {
    String act = intent.getAction();
    // Intents with another action or without the TriggerTime extra are logged and dropped.
    if (!getAction().equals(act) ||
        !intent.getExtras().containsKey("TriggerTime")) {
      Log2.log("VoipWakeupTimer", "unrecognized intent: " + intent);
      return;
    }
    
    // The alarm has fired, so the pending intent is cleared to let scheduleAlarm set the next one.
    mPendingIntent = null;
    long triggerTime = intent.getLongExtra("TriggerTime", -1);
    
    onAlarm(triggerTime);
  }
  
  // The receiver's own string form serves as its broadcast action.
  private String getAction() {
    return toString();
  }

  private boolean isStopped() {
    if (alarmQueue == null) {
      Log2.log("VoipWakeupTimer", "Timer stopped");
      return true;
    }
    return false;
  }
  
  private void cancelAlarm() {    
    try {
      alarmManager.cancel(mPendingIntent);
    } catch (SecurityException e) {
      Log2.log("VoipWakeupTimer", "SecurityException during cancel alarm e=" + e);
    }
    mPendingIntent = null;
  }
  
  /**
   * A longer or equal interval joins the first's grid at the latest grid point not after now plus
   * its interval. If the first has interval 10000 and is due at ct+4000, a new 25000 entry gets
   * currentInterval 20000, d 4000, i (25000-4000)/10000 = 2, and trigger ct+24000.
   */
  private void enqueue(TimerEntry entry) {
    long ct = SystemClock.elapsedRealtime();
    
    if (alarmQueue.isEmpty()) {
      entry.triggerTime = ct + entry.currentInterval;
      alarmQueue.add(entry);
    } else { 
      TimerEntry first = alarmQueue.first();
      int firstInterval = first.currentInterval;
      
      if (firstInterval <= entry.interval) {
        entry.currentInterval = (entry.interval/firstInterval) * firstInterval;
        int d = (int)(first.triggerTime - ct);
        int i = (entry.interval - d)/firstInterval;
        entry.triggerTime = (i * firstInterval) + first.triggerTime;
        
        alarmQueue.add(entry);
      } else {
        // A shorter interval makes the new entry first. It fires at the earlier of now plus its
        // interval and the old first's trigger time, in the latter case with its base moved back
        // one interval, and rebaseQueue aligns the rest to it.
        long ttime = ct + entry.currentInterval;
        if (first.triggerTime < ttime) {
          // Set entry trigger time based on first's trigger time.
          entry.triggerTime = first.triggerTime;
          // Move the entry's base back by one current interval.
          entry.baseTime -= entry.currentInterval;
        }
        else
          entry.triggerTime = ttime;
        alarmQueue.add(entry);
        rebaseQueue();
      }        
    }
  }
  
  /**
   * currentInterval rounds each interval down to a multiple of the first's. triggerTime becomes
   * the latest point on the first's grid not after baseTime plus interval. With the first at 5000
   * due at T, an entry of 12000 with base T-3000 gets currentInterval 10000, d 9000 and trigger
   * T+5000.
   */
  private void rebaseQueue() {
    if (alarmQueue.isEmpty())
      return;
    TimerEntry first = alarmQueue.first();
    int baseInterval = first.interval;
    // new basetime
    long baseTime = first.triggerTime;

    for (TimerEntry e : alarmQueue) {
      e.currentInterval = (e.interval/baseInterval) * baseInterval;
      int d = (int)((e.baseTime + e.interval - baseTime));
      e.triggerTime = ((d / baseInterval) * baseInterval) + baseTime;
    }
    
    // rebuild the queue with the same ordering
    TreeSet<TimerEntry> q = new TreeSet<TimerEntry>(alarmQueue.comparator());
    q.addAll(alarmQueue);
    alarmQueue.clear();
    alarmQueue = q;
  }
  
  /**
   * Precondition: no pending alarm. The TriggerTime extra carries the first entry's trigger time
   * so that onAlarm can match entries; request code 0 with FLAG_UPDATE_CURRENT reuses the same
   * PendingIntent with the new extra.
   */
  private void scheduleAlarm() {
    if (isStopped() || alarmQueue.isEmpty())
      return;
    
    if (mPendingIntent != null) {
      throw new RuntimeException("pendingIntent is not null!");
    }
    
    TimerEntry first = alarmQueue.first();
    
    alarmIntent.removeExtra("TriggerTime");
    alarmIntent.putExtra("TriggerTime", first.triggerTime);
    PendingIntent sender = PendingIntent.getBroadcast(mContext, 0,
            alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    mPendingIntent = sender;
    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        first.triggerTime, sender);
  }
  
  /**
   * Only entries whose trigger time equals the alarm's exactly are run. Each moves its base to
   * this time and its trigger forward by its current interval, and its task goes to the executor;
   * then the next alarm is set.
   */
  private void onAlarm(long triggerTime) {
    if (isStopped() || alarmQueue.isEmpty())
      return;
    
    for (TimerEntry e : alarmQueue) {
      if (e.triggerTime == triggerTime) {
        e.baseTime = triggerTime;
        e.triggerTime += e.currentInterval;
        executor.execute(e.task);
      }
    }
    
    scheduleAlarm();
  }
 
  /**
   * interval is the requested period and currentInterval is that period rounded to the first
   * entry's grid. baseTime is the last firing or scheduling time, and triggerTime is the next
   * firing, all in elapsed-realtime milliseconds.
   */
  static class TimerEntry {
    int interval;
    int currentInterval;
    long baseTime;
    long triggerTime;
    Runnable task;

    TimerEntry(int interval, Runnable runnable, long baseTime) {
      this.interval = interval;
      this.currentInterval = interval;
      this.task = runnable;
      this.baseTime = baseTime;
    }

    /**
     * Gives the part of the default string from "@", both intervals in whole seconds, and the
     * task's string after its first "$".
     */
    @Override
    public String toString() {
      

      int i = super.toString().indexOf("@");
      String s1 = super.toString().substring(i);
      
      return s1 + ":" + (currentInterval/1000)
              + ":" + (interval/1000) + ":" + toString(task);
    }
    
    private String toString(Object o) {
      String s = o.toString();
      int i = s.indexOf("$");
      if (i > 0)
        return s.substring(i+1);
      else
        return s;
    }
 }
 
  static class TimerEntryComparator implements Comparator {
    private TimerEntryComparator() {}

    @Override
    public int compare(Object o1, Object o2) {
      return compareEntries((TimerEntry) o1, ( TimerEntry)o2);
    }
    
    /**
     * Orders by interval; only the same object compares 0, so entries with equal intervals are all
     * kept.
     */
    public int compareEntries(TimerEntry e1, TimerEntry e2) {
      if (e1 == e2)
        return 0;
      int res = e1.interval - e2.interval;
      if (res == 0)
        return -1;
      else
        return res;
    }
    
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }
  };

  private Context mContext;
  private Executor executor;

  private PendingIntent mPendingIntent;
  private AlarmManager alarmManager;
  private Intent alarmIntent;
  /**
   * The first element of this set sets the alarm time.
   */
  private TreeSet<TimerEntry> alarmQueue = new TreeSet<TimerEntry>(new TimerEntryComparator());
}
