/*
 * Carries the four figures the far end reports about the audio channel through an intent. The
 * engine side creates an empty instance, fills it with the numbered setters, and sends it. Android
 * rebuilds it through CREATOR, and the receiver reads the values through the named getters.
 * Statistic 2 is a long and the others are ints, so the write and read sequences are int, long,
 * int, int and must stay identical.
 */
package com.valnorel.android.context.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The four statistics the far end reports about the audio channel (RTCP receiver report), carried
 * from the engine callback to CallEventReceiver in an intent (extra
 * "remoteNetworkStatisticsData"). Remote statistic n is set with setRemoteStatisticN and read with
 * the n-th getter.
 */
public class RemoteNetworkStatisticsDataParcel implements Parcelable {

    /**
     * Each field pairs with one numbered setter: 1 permil loss, 2 total lost, 3 jitter, 4
     * round-trip time.
     */
    private int remotePacketsLostPermil;
    private long remoteTotalPacketsLost;
    private int remoteJitter;
    private int remoteRoundTripTime;

    /**
     * Leaves all four values at zero until the setters run.
     */
    public RemoteNetworkStatisticsDataParcel() {
    }

    private RemoteNetworkStatisticsDataParcel(Parcel source) {
        remotePacketsLostPermil = source.readInt();
        // The second value is a long. Reading it with readInt would shift jitter and round-trip
        // time onto the wrong bytes.
        remoteTotalPacketsLost = source.readLong();
        remoteJitter = source.readInt();
        remoteRoundTripTime = source.readInt();
    }

    /**
     * The setters are numbered by position, not by name, so the field each one fills is fixed by
     * the pairing above.
     */
    public void setRemoteStatistic1(int value) {
        remotePacketsLostPermil = value;
    }

    public void setRemoteStatistic2(long value) {
        remoteTotalPacketsLost = value;
    }

    public void setRemoteStatistic3(int value) {
        remoteJitter = value;
    }

    public void setRemoteStatistic4(int value) {
        remoteRoundTripTime = value;
    }

    /**
     * The getters return the stored numbers as set; no conversion or scaling happens here.
     */
    public int getRemotePacketsLostPermil() {
        return remotePacketsLostPermil;
    }

    public long getRemoteTotalPacketsLost() {
        return remoteTotalPacketsLost;
    }

    public int getRemoteJitter() {
        return remoteJitter;
    }

    public int getRemoteRoundTripTime() {
        return remoteRoundTripTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order int, long, int, int must mirror the Parcel constructor.
        dest.writeInt(remotePacketsLostPermil);
        dest.writeLong(remoteTotalPacketsLost);
        dest.writeInt(remoteJitter);
        dest.writeInt(remoteRoundTripTime);
    }

    public static final Parcelable.Creator<RemoteNetworkStatisticsDataParcel> CREATOR =
            new Parcelable.Creator<RemoteNetworkStatisticsDataParcel>() {
                @Override
                public RemoteNetworkStatisticsDataParcel createFromParcel(Parcel source) {
                    return new RemoteNetworkStatisticsDataParcel(source);
                }

                @Override
                public RemoteNetworkStatisticsDataParcel[] newArray(int size) {
                    return new RemoteNetworkStatisticsDataParcel[size];
                }
            };
}
