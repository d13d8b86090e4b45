/*
 * Keeps a process-wide static set of random 64-bit nonces: generateNonce records each value it
 * returns, isNonceKnown reports whether a value is still in the set, and removeNonce drops one so
 * that later checks for it fail. Debug logging is controlled by the app's debug level.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

import java.security.SecureRandom;
import java.util.HashSet;

public class NonceStore {

  private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

  private static final SecureRandom random = new SecureRandom();
  /**
   * Nonces that have been generated and not yet removed.
   */
  private static HashSet<Long> nonces = new HashSet<>();

  public static long generateNonce() {
    long nonce = random.nextLong();
    nonces.add(nonce);
    if (DBG) {
      Log2.debug("Security", " - generateNonce : nonce = " + nonce);
    }
    return nonce;
  }

  public static void removeNonce(long nonce) {
    if (DBG) {
      Log2.debug("Security", " - removeNonce : nonce = " + nonce);
    }
    nonces.remove(nonce);
  }

  public static boolean isNonceKnown(long nonce) {
    if (DBG) {
      Log2.debug("Security", " - isNonceKnown : nonce = " + nonce);
    }
    return nonces.contains(nonce);
  }
}
