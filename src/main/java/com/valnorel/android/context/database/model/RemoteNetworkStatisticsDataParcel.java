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

    private int remotePacketsLost;
    private long remoteFractionLost;
    private int remoteJitter;
    private int remoteRoundTripTime;

    public RemoteNetworkStatisticsDataParcel() {
    }

    private RemoteNetworkStatisticsDataParcel(Parcel source) {
        remotePacketsLost = source.readInt();
        remoteFractionLost = source.readLong();
        remoteJitter = source.readInt();
        remoteRoundTripTime = source.readInt();
    }

    public void setRemoteStatistic1(int value) {
        remotePacketsLost = value;
    }

    public void setRemoteStatistic2(long value) {
        remoteFractionLost = value;
    }

    public void setRemoteStatistic3(int value) {
        remoteJitter = value;
    }

    public void setRemoteStatistic4(int value) {
        remoteRoundTripTime = value;
    }

    public int getRemotePacketsLost() {
        return remotePacketsLost;
    }

    public long getRemoteFractionLost() {
        return remoteFractionLost;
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
        dest.writeInt(remotePacketsLost);
        dest.writeLong(remoteFractionLost);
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
