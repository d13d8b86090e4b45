/*
 * Pairs a snapshot of stored column values (oldValues) with pending edits (newValues) and answers
 * every read by preferring the edit. The typed getters, keySet, sameValuesAs, equals and appendTo
 * all resolve a key new-first, then old. hasId, isUpdate and isInsert classify the delta by
 * whether the old snapshot holds the id column and whether the edits differ from it. Parcel
 * writing and reading must keep the same field order: old values, new values, then id column.
 */
package com.valnorel.android.contacts.account;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ValuesDelta implements Parcelable {
  protected static int NO_ID = -1;
  protected String idColumn = "_id";
  protected ContentValues oldValues;
  protected ContentValues newValues;
  private boolean fromTemplate;

  protected ValuesDelta() {
  }

  /**
   * Returns the edited value whenever newValues has the key, even if it is null; a missing key and
   * a stored null both give null.
   */
  public String getAsString(String key) {
    if (newValues != null && newValues.containsKey(key)) {
      return newValues.getAsString(key);
    } else if (oldValues != null && oldValues.containsKey(key)) {
      return oldValues.getAsString(key);
    } else {
      return null;
    }
  }

  public Long getAsLong(String key) {
    if (newValues != null && newValues.containsKey(key)) {
      return newValues.getAsLong(key);
    } else if (oldValues != null && oldValues.containsKey(key)) {
      return oldValues.getAsLong(key);
    } else {
      return null;
    }
  }

  /**
   * Creates newValues on first write, so a delta that held only old values becomes an insert or
   * update candidate after one put.
   */
  public void put(String key, int value) {
    ensureNewValues();
    newValues.put(key, value);
  }

  /**
   * Only the old snapshot counts: an id present only in newValues leaves hasId false.
   */
  public boolean hasId() {
    return oldValues != null && oldValues.containsKey(idColumn);
  }

  @Override
  public boolean equals(Object object) {

    if (object instanceof ValuesDelta) {
      final ValuesDelta other = (ValuesDelta) object;

      // Both directions are needed because sameValuesAs walks only the receiver's keys; {a=1}
      // against {a=1,b=2} passes one way but fails the other, since b resolves to null on the
      // smaller side.
      return this.sameValuesAs(other) && other.sameValuesAs(this);
    }
    return false;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    appendTo(builder);
    return builder.toString();
  }

  /**
   * Produces "{ IdColumn=_id, FromTemplate=false, k=v, }" with a trailing ", "; key order comes
   * from a HashSet and is not stable.
   */
  public void appendTo(StringBuilder builder) {

    builder.append("{ ");
    builder.append("IdColumn=");
    builder.append(idColumn);
    builder.append(", FromTemplate=");
    builder.append(fromTemplate);
    builder.append(", ");
    for (String key : keySet()) {
      builder.append(key);
      builder.append("=");
      builder.append(getAsString(key));
      builder.append(", ");
    }
    builder.append("}");
  }

  /**
   * Returns whether every key of this delta has the same string value in {@code local},
   * regardless of update or insert status.
   */
  public boolean sameValuesAs(ValuesDelta local) {
    String ourValue, theirValue;

    // Values are compared as strings, so Integer 5 and String "5" count as equal.
    for (String key : keySet()) {

      ourValue = getAsString(key);
      theirValue = local.getAsString(key);
      if (ourValue == null) {
        if (theirValue == null) {
          continue;
        }
      } else if (ourValue.equals(theirValue)) {
        continue;
      }
      return false;
    }
    return true;
  }

  public Set<String> keySet() {
    final Set<String> keys = new HashSet<String>();
    if (oldValues != null) {
      for (Map.Entry<String, Object> entry : oldValues.valueSet()) {
        keys.add(entry.getKey());
      }
    }
    if (newValues != null) {
      for (Map.Entry<String, Object> entry : newValues.valueSet()) {
        keys.add(entry.getKey());
      }
    }
    return keys;
  }

  public Long getId() {
    return getAsLong(idColumn);
  }

  /**
   * True only with an id and at least one edited key differing from its stored value; old
   * {_id=3,name=A} with new {name=A} gives false, with new {name=B} gives true.
   */
  public boolean isUpdate() {
    if (!hasId() || newValues == null || newValues.size() == 0) { return false; }

    // oldValues is non-null here because hasId already required it.
    for (String key : newValues.keySet()) {
      final Object newValue = newValues.get(key);
      final Object oldValue = oldValues.get(key);
      if (oldValue == null) {
        if (newValue != null) { return true; }
      } else if (!oldValue.equals(newValue)) { return true; }
    }
    return false;
  }

  /**
   * An empty newValues still counts as an insert, since only its presence is checked.
   */
  public boolean isInsert() {
    return (!hasId() && newValues != null);
  }

  public int describeContents() {
    return 0;
  }

  /**
   * fromTemplate is not written, so a copy rebuilt from the parcel holds false.
   */
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(oldValues, flags);
    dest.writeParcelable(newValues, flags);
    dest.writeString(idColumn);
  }

  /**
   * Reads in exactly the order writeToParcel wrote; any change to one side must be mirrored in the
   * other.
   */
  public void readFromParcel(Parcel source) {
    final ClassLoader loader = getClass().getClassLoader();
    oldValues = source.readParcelable(loader);
    newValues = source.readParcelable(loader);
    idColumn = source.readString();
  }

  public static final Parcelable.Creator<ValuesDelta> CREATOR = new Parcelable.Creator<ValuesDelta>() {
    public ValuesDelta createFromParcel(Parcel source) {
      return buildFromParcel(source);
    }

    public ValuesDelta[] newArray(int size) {
      return new ValuesDelta[size];
    }

    public ValuesDelta buildFromParcel(Parcel source) {
      final ValuesDelta values = new ValuesDelta();
      values.readFromParcel(source);
      return values;
    }
  };

  public Integer getAsInteger(String object) {
    return getAsIntegerOrDefault(object, null);
  }

  /**
   * The default applies only when neither map has the key, not when a present value is null or
   * cannot be converted.
   */
  public Integer getAsIntegerOrDefault(String object, Integer the_default) {
    if (newValues != null && newValues.containsKey(object)) {
      return newValues.getAsInteger(object);
    } else if (oldValues != null && oldValues.containsKey(object)) {
      return oldValues.getAsInteger(object);
    } else {
      return the_default;
    }
  }

  private void ensureNewValues() {
    if (newValues == null) {
      newValues = new ContentValues();
    }
  }
}
