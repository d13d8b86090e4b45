package com.valnorel.android.msg.transaction;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents a short message (SIP message specification) that
 * is sent or received from the given account.
 */
public class SipMessage implements Parcelable {
    public int accountId;
    public int messageType;

    public String address;
    public String subject;
    public String body;

    /**
     * Hidden constructor for the creator Parcelable object
     * @param in the Parcel access for the object.
     */
    private SipMessage(Parcel in) {
        // Fields are read in the same order writeToParcel writes them. Changing one order without
        // the other shifts every later field into the wrong member.
        accountId = in.readInt();
        messageType = in.readInt();

        address = in.readString();
        subject = in.readString();
        body = in.readString();
    }

    public SipMessage() {
        // empty
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(accountId);
        dest.writeInt(messageType);

        dest.writeString(address);
        dest.writeString(subject);
        dest.writeString(body);
    }

    /**
     * The untyped Creator's createFromParcel and newArray pass through to the typed helpers, so
     * the platform always receives SipMessage objects and SipMessage arrays.
     */
    public static final Parcelable.Creator<SipMessage> CREATOR
        = new Parcelable.Creator() {
            public SipMessage createSipMessage(Parcel in) {
                return new SipMessage(in);
            }

            public SipMessage[] newSipMessageArray(int size) {
                return new SipMessage[size];
            }

            @Override
            public Object createFromParcel(Parcel source) {
                return createSipMessage(source);
            }

            @Override
            public Object[] newArray(int size) {
                return newSipMessageArray(size);
            }
        };
}
