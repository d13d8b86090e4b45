/*
 * Carries twelve call-channel statistics through an intent. The engine side creates an empty
 * instance, fills it with the twelve numbered setters, and sends it. Android then rebuilds it
 * through CREATOR, and the receiver reads the values through the named getters. The numbered
 * setter and its getter share one field, so the numbering is the only link between what is set and
 * what is read. Fields 1 to 10 travel as longs and 11 and 12 as ints; the Parcel constructor and
 * writeToParcel must keep that exact order and those types.
 */
package com.valnorel.android.context.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The twelve media statistics of one call channel as the engine reports them, carried from the
 * engine callback to CallEventReceiver in an intent (extra "networkStatisticsData"). Statistic n
 * is set with setStatisticN and read back with the n-th getter below; ten are longs, the last
 * two ints.
 */
public class NetworkStatisticParcel implements Parcelable {

    /**
     * Each field is filled by the setter with the same number and read by the getter marked with
     * that number.
     */
    private long statistic1;
    private long statistic2;
    private long statistic3;
    private long statistic4;
    private long statistic5;
    private long statistic6;
    private long statistic7;
    private long statistic8;
    private long statistic9;
    private long statistic10;
    private int statistic11;
    private int statistic12;

    /**
     * Leaves all twelve values at zero until the setters run.
     */
    public NetworkStatisticParcel() {
    }

    /**
     * Reads in write order; fields 1 to 10 come back as longs.
     */
    private NetworkStatisticParcel(Parcel source) {
        statistic1 = source.readLong();
        statistic2 = source.readLong();
        statistic3 = source.readLong();
        statistic4 = source.readLong();
        statistic5 = source.readLong();
        statistic6 = source.readLong();
        statistic7 = source.readLong();
        statistic8 = source.readLong();
        statistic9 = source.readLong();
        statistic10 = source.readLong();
        // The last two are ints. Reading them with readLong would consume both ints as one value
        // and misalign everything after.
        statistic11 = source.readInt();
        statistic12 = source.readInt();
    }

    public void setStatistic1(long value) {
        statistic1 = value;
    }

    public void setStatistic2(long value) {
        statistic2 = value;
    }

    public void setStatistic3(long value) {
        statistic3 = value;
    }

    public void setStatistic4(long value) {
        statistic4 = value;
    }

    public void setStatistic5(long value) {
        statistic5 = value;
    }

    public void setStatistic6(long value) {
        statistic6 = value;
    }

    public void setStatistic7(long value) {
        statistic7 = value;
    }

    public void setStatistic8(long value) {
        statistic8 = value;
    }

    public void setStatistic9(long value) {
        statistic9 = value;
    }

    public void setStatistic10(long value) {
        statistic10 = value;
    }

    public void setStatistic11(int value) {
        statistic11 = value;
    }

    public void setStatistic12(int value) {
        statistic12 = value;
    }

    /** Statistic 1. */
    public long getTotalInputPackets() {
        // The getters return the raw stored numbers; no conversion or scaling is applied here.
        return statistic1;
    }

    /** Statistic 2. */
    public long getTotalInputBytes() {
        return statistic2;
    }

    /** Statistic 3. */
    public long getTotalInputPayloadBytes() {
        return statistic3;
    }

    /** Statistic 4. */
    public long getCurrentInputBitrate() {
        return statistic4;
    }

    /** Statistic 5. */
    public long getAverageInputBitrate() {
        return statistic5;
    }

    /** Statistic 6. */
    public long getTotalOutputPackets() {
        return statistic6;
    }

    /** Statistic 7. */
    public long getTotalOutputBytes() {
        return statistic7;
    }

    /** Statistic 8. */
    public long getTotalOutputPayloadBytes() {
        return statistic8;
    }

    /** Statistic 9. */
    public long getCurrentOutputBitrate() {
        return statistic9;
    }

    /** Statistic 10. */
    public long getAverageOutputBitrate() {
        return statistic10;
    }

    /** Statistic 11. */
    public int getInputLossPermill() {
        return statistic11;
    }

    /** Statistic 12. */
    public int getInputJitterMs() {
        return statistic12;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order and types must mirror the Parcel constructor exactly, ten writeLong
        // calls then two writeInt calls.
        dest.writeLong(statistic1);
        dest.writeLong(statistic2);
        dest.writeLong(statistic3);
        dest.writeLong(statistic4);
        dest.writeLong(statistic5);
        dest.writeLong(statistic6);
        dest.writeLong(statistic7);
        dest.writeLong(statistic8);
        dest.writeLong(statistic9);
        dest.writeLong(statistic10);
        dest.writeInt(statistic11);
        dest.writeInt(statistic12);
    }

    /**
     * Android uses CREATOR to rebuild the object from the intent extra.
     */
    public static final Parcelable.Creator<NetworkStatisticParcel> CREATOR =
            new Parcelable.Creator<NetworkStatisticParcel>() {
                @Override
                public NetworkStatisticParcel createFromParcel(Parcel source) {
                    return new NetworkStatisticParcel(source);
                }

                @Override
                public NetworkStatisticParcel[] newArray(int size) {
                    return new NetworkStatisticParcel[size];
                }
            };
}
