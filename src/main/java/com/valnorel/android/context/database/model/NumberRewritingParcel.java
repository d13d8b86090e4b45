/*
 * Wraps a NumberPrefix row as a Parcelable so an account's strip and rewrite settings can travel
 * in an intent. The row constructor pulls values out of the row's ContentValues by column name
 * into inherited fields, and the Parcel constructor and writeToParcel move seven fields in one
 * fixed order. getNumberPrefix hands back this same object for code that expects a NumberPrefix.
 */
package com.valnorel.android.context.database.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import valnorel.NumberPrefix;

/**
 * An account's number-rewriting settings (a number_prefix row) carried between the account form
 * and the number-rewriting screen in an intent. The account id travels as the priority.
 */
public class NumberRewritingParcel extends NumberPrefix implements Parcelable {

    public NumberRewritingParcel() {
    }

    /**
     * Copies the stored values of the row.
     */
    public NumberRewritingParcel(NumberPrefix prefix) {
        // Reads through toContentValues, so the keys below must match the column names that method
        // uses; an unmatched key yields null.
        ContentValues values = prefix.toContentValues();
        // A missing account_id gives priority 0.
        Integer accountId = values.getAsInteger("account_id");
        priority = accountId != null ? accountId : 0;
        // Boolean.TRUE.equals turns both a missing value and false into false, so no null check is
        // needed.
        hidden = Boolean.TRUE.equals(values.getAsBoolean("enable_strip_dial_characters"));
        userName = values.getAsString("characters_to_strip");
        verified = Boolean.TRUE.equals(values.getAsBoolean("enablen_number_rewriting"));
        numberRewritingCountry = values.getAsString("number_routing_country");
        numberRewritingPrefix = values.getAsString("number_rewriting_prefix");
    }

    private NumberRewritingParcel(Parcel in) {
        id = in.readInt();
        priority = in.readInt();
        // Booleans are carried as 1 or 0 ints; any other int reads back as false.
        hidden = in.readInt() == 1;
        userName = in.readString();
        verified = in.readInt() == 1;
        numberRewritingCountry = in.readString();
        numberRewritingPrefix = in.readString();
    }

    public NumberPrefix getNumberPrefix() {
        // Returns this object, not a copy, so changes through the result affect this parcel.
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must mirror the Parcel constructor: id, priority, hidden, userName, verified,
        // country, prefix.
        dest.writeInt(id);
        dest.writeInt(priority);
        dest.writeInt(hidden ? 1 : 0);
        dest.writeString(userName);
        dest.writeInt(verified ? 1 : 0);
        dest.writeString(numberRewritingCountry);
        dest.writeString(numberRewritingPrefix);
    }

    public static final Creator<NumberRewritingParcel> CREATOR = new Creator<NumberRewritingParcel>() {
        @Override
        public NumberRewritingParcel createFromParcel(Parcel in) {
            return new NumberRewritingParcel(in);
        }

        @Override
        public NumberRewritingParcel[] newArray(int size) {
            return new NumberRewritingParcel[size];
        }
    };
}
