/*
 * Holds a record of text fields plus an attribute map, with value equality over all thirteen
 * fields and text that shows only the name.
 */
package valnorel;

import java.util.Map;

public final class RecordValue extends SummaryBase {
  private String recordLabel;
  private String recordGroup;
  private String recordName;
  private String recordOwner;
  private String recordType;
  private String recordNote;
  private String recordSource;
  private String recordStatus;
  private String recordValue;
  private String recordCode;
  private String recordRef;
  private Map<String, String> recordAttributes;
  private String price;

  @Override
  public boolean equals(Object o) {
    if (o instanceof RecordValue) {
      RecordValue other = (RecordValue) o;
      return equalOrBothNull(recordName, other.recordName) &&
        equalOrBothNull(recordType, other.recordType) &&
        equalOrBothNull(recordValue, other.recordValue) &&
        equalOrBothNull(recordStatus, other.recordStatus) &&
        equalOrBothNull(recordOwner, other.recordOwner) &&
        equalOrBothNull(recordGroup, other.recordGroup) &&
        equalOrBothNull(recordLabel, other.recordLabel) &&
        equalOrBothNull(recordNote, other.recordNote) &&
        equalOrBothNull(recordCode, other.recordCode) &&
        equalOrBothNull(price, other.price) &&
        equalOrBothNull(recordRef, other.recordRef) &&
        equalOrBothNull(recordSource, other.recordSource) &&
        equalOrBothNull(recordAttributes, other.recordAttributes);
    }
    return false;
  }

  /**
   * Null-safe comparison: two nulls count as equal, while a single null does not.
   */
  private static boolean equalOrBothNull(Object one, Object two) {
    return one == null ? two == null : one.equals(two);
  }

  @Override
  public int hashCode() {
    int result = 0;
    result ^= hashOf(recordName);
    result ^= hashOf(recordType);
    result ^= hashOf(recordValue);
    result ^= hashOf(recordStatus);
    result ^= hashOf(recordOwner);
    result ^= hashOf(recordGroup);
    result ^= hashOf(recordLabel);
    result ^= hashOf(recordNote);
    result ^= hashOf(recordCode);
    result ^= hashOf(price);
    result ^= hashOf(recordRef);
    result ^= hashOf(recordSource);
    result ^= hashOf(recordAttributes);
    return result;
  }

  private static int hashOf(Object value) {
    return value == null ? 0 : value.hashCode();
  }


  @Override
  public String toText() {
    return String.valueOf(recordName);
  }

}
