/*
 * Writes per-account settings to AccountDatabase: codec priority order and number rewriting
 * settings. saveCodecOrder merges a user-ordered codec list with the stored rows. Matched rows are
 * renumbered from 1, and stored rows the user list lacks are appended after them, inactive.
 */
package valnorel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountSettingsWriter {
  public static void saveCodecOrder(String tableName, List<Codec> orderedCodecs, AccountConfig account) {
    AccountDatabase dbf = AccountDatabase.getInstance();
    // Any table name other than "account_codec" reads the video codecs.
    List<Codec> codecsFromDb = tableName.equals("account_codec") ? dbf.getAudioCodecsForAccount(account.getAccountId()) : dbf.getVideoCodecsForAccount(account.getAccountId());
    List<AccountCodecBase> codecsInUserOrder = new ArrayList<AccountCodecBase>();
    int orderedSize = orderedCodecs.size();
    int lastActiveOrder = 0;
    for (int i = 0; i < orderedSize; i++) {
      // Each match is removed from codecsFromDb, so after this loop that list holds only stored
      // codecs missing from the user list.
      AccountCodecBase codec = findAndRemoveCodec(codecsFromDb, ((Codec)orderedCodecs.get(i)).payloadType);
      if (codec != null) {
        codec.order = ((Codec)orderedCodecs.get(i)).order;
        // Tracks the count of matched entries, which is the last renumbered order; leftover codecs
        // are numbered on from it.
        lastActiveOrder = codecsInUserOrder.size() + 1;
        codec.active = ((Codec)orderedCodecs.get(i)).active;
        codecsInUserOrder.add(codec);
      } 
    } 
    // Sorted by AccountCodecBase's natural ordering, then renumbered consecutively; for example,
    // orders 3, 7 and 9 become 1, 2 and 3.
    Collections.sort(codecsInUserOrder);
    for (int j = 0; j < codecsInUserOrder.size(); j++) {
      ((AccountCodecBase)codecsInUserOrder.get(j)).order = j + 1;
      dbf.updateCodec(codecsInUserOrder.get(j), tableName, "account_codec_id");
    } 
    if (!codecsFromDb.isEmpty()) {
      int remainingSize = codecsFromDb.size();
      for (int k = 0; k < remainingSize; k++) {
        AccountCodecBase codec = (AccountCodecBase)codecsFromDb.get(k);
        // Leftovers continue after the matched ones: with 3 matched and 2 left over, they get
        // orders 4 and 5 and are made inactive.
        codec.order = ++lastActiveOrder;
        codec.active = false;
        dbf.updateCodec(codec, tableName, "account_codec_id");
      } 
    } 
  }
  
  /**
   * Copies the account's number rewriting entry into a NumberPrefix whose priority is the account
   * id, and stores it.
   */
  public static void saveDialSettings(AccountConfig account) {
    AccountDatabase dbf = AccountDatabase.getInstance();
    NumberPrefix numberPrefix = new NumberPrefix();
    numberPrefix.setPriority(account.getAccountId());
    numberPrefix.setHidden(account.getNumberRewritingEntry().isHidden());
    numberPrefix.setUserName(account.getNumberRewritingEntry().getUserName());
    numberPrefix.setVerified(account.getNumberRewritingEntry().isVerified());
    numberPrefix.setNumberRewritingCountry(account.getNumberRewritingEntry().getNumberRewritingCountry());
    numberPrefix.setNumberRewritingPrefix(account.getNumberRewritingEntry().getNumberRewritingPrefix());
    dbf.updateNumberPrefix(numberPrefix);
  }
  
  /**
   * Returns the first codec with the payload type and removes it from the caller's list, or
   * returns null. Returning right after the removal keeps the shifted indexes from mattering. List
   * elements must be AccountCodecBase for the cast.
   */
  public static AccountCodecBase findAndRemoveCodec(List<Codec> codecList, int payloadType) {
    int listSize = codecList.size();
    for (int j = 0; j < listSize; j++) {
      AccountCodecBase result = (AccountCodecBase)codecList.get(j);
      if (result.payloadType == payloadType) {
        codecList.remove(result);
        return result;
      } 
    } 
    return null;
  }
}
