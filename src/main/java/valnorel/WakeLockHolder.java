/*
 * Shares one partial wake lock among several holder objects: it is held while any distinct holder
 * has acquired it and released when the last one releases.
 */
package valnorel;

import android.os.PowerManager;

import com.valnorel.android.phone.ValnorelApp;

import java.util.HashSet;

public class WakeLockHolder {
  private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
  private static final String TAG = "VoipWakeLock";

  /**
   * A set, so a holder that acquires twice is counted once and one release frees it.
   */
  private HashSet<Object> holders = new HashSet<Object>();
  private PowerManager.WakeLock wakeLock;
  private PowerManager powerManager;

  public WakeLockHolder(PowerManager powerManager) {
    this.powerManager = powerManager;
  }

  public synchronized void release(Object holder) {
    holders.remove(holder);
    if (wakeLock != null && holders.isEmpty()) {
      if (wakeLock.isHeld())
        wakeLock.release();
    }
    if (DBG)
      Log2.log(TAG, "release count=" + holders.size());
  }

  public synchronized void acquire(Object holder) {
    holders.add(holder);
    // The lock is created on the first acquire.
    if (wakeLock == null) {
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }
    if (!wakeLock.isHeld())
      wakeLock.acquire();
    if (DBG)
      Log2.log(TAG, "acquire count=" + holders.size());
  }

}
