package com.valnorel.android.context.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import valnorel.Codec;
import valnorel.ParcelMeta;

/**
 * An ordered codec list that travels in an intent (extra
 * "com.voxsun.www.ui.CodecActivity.CodecEntryList"). Each entry is written with the Codec fields
 * of {@link ParcelMeta} and comes back as a ParcelCodec, so it stays an AccountCodecBase.
 */
public class ParcelEntry implements Parcelable {
    private static final ParcelMeta META = new ParcelMeta();

    private final ArrayList<Codec> entries;

    public ParcelEntry() {
        entries = new ArrayList<Codec>();
    }

    public ParcelEntry(List<Codec> codecs) {
        entries = new ArrayList<Codec>(codecs);
    }

    private ParcelEntry(Parcel source) {
        int size = source.readInt();
        entries = new ArrayList<Codec>(Math.max(size, 0));
        for (int i = 0; i < size; i++) {
            entries.add(META.readCodec(source));
        }
    }

    public void addEntry(Codec codec) {
        entries.add(codec);
    }

    /**
     * The entries in list order; the list itself, not a copy.
     */
    public ArrayList<Codec> getEntries() {
        return entries;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(entries.size());
        for (Codec codec : entries) {
            META.writeCodec(dest, codec);
        }
    }

    public static final Parcelable.Creator<ParcelEntry> CREATOR = new Parcelable.Creator<ParcelEntry>() {
        @Override
        public ParcelEntry createFromParcel(Parcel source) {
            return new ParcelEntry(source);
        }

        @Override
        public ParcelEntry[] newArray(int size) {
            return new ParcelEntry[size];
        }
    };
}
