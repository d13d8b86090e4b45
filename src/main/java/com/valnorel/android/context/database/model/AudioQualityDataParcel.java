/*
 * Freezes four audio rate-control figures from an AudioQualityData into a Parcelable object so
 * they can ride in an intent. Values are copied once at construction and never change afterwards.
 * writeToParcel and the private Parcel constructor must keep the same int order for CREATOR to
 * rebuild an equal object.
 */
package com.valnorel.android.context.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import valnorel.AudioQualityData;

/**
 * The rate-control figures of a call with bad audio, carried to the main screen in its intent:
 * local count and level, remote count and level.
 */
public class AudioQualityDataParcel implements Parcelable {

    private final int localCount;
    private final int localLevel;
    private final int remoteCount;
    private final int remoteLevel;

    /**
     * Copies the four values at this moment, so later changes to data are not seen here. A null
     * data throws.
     */
    public AudioQualityDataParcel(AudioQualityData data) {
        this.localCount = data.getLocalCount();
        this.localLevel = data.getLocalLevel();
        this.remoteCount = data.getRemoteCount();
        this.remoteLevel = data.getRemoteLevel();
    }

    /**
     * Reads the four ints in the order writeToParcel wrote them; reordering either side would swap
     * counts and levels.
     */
    private AudioQualityDataParcel(Parcel in) {
        this.localCount = in.readInt();
        this.localLevel = in.readInt();
        this.remoteCount = in.readInt();
        this.remoteLevel = in.readInt();
    }

    public int getLocalCount() {
        return localCount;
    }

    public int getLocalLevel() {
        return localLevel;
    }

    public int getRemoteCount() {
        return remoteCount;
    }

    public int getRemoteLevel() {
        return remoteLevel;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(localCount);
        out.writeInt(localLevel);
        out.writeInt(remoteCount);
        out.writeInt(remoteLevel);
    }

    public static final Creator<AudioQualityDataParcel> CREATOR = new Creator<AudioQualityDataParcel>() {
        @Override
        public AudioQualityDataParcel createFromParcel(Parcel in) {
            return new AudioQualityDataParcel(in);
        }

        @Override
        public AudioQualityDataParcel[] newArray(int size) {
            return new AudioQualityDataParcel[size];
        }
    };
}
