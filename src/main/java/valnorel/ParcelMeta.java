package valnorel;

import android.os.Parcel;

/**
 * The layout of one codec inside a parcel: which Codec fields are written, in which order, and
 * how a codec is read back (as a {@link ParcelCodec}).
 */
public class ParcelMeta {

    public ParcelMeta() {
    }

    public void writeCodec(Parcel dest, Codec codec) {
        dest.writeInt(codec.id);
        dest.writeInt(codec.accountId);
        dest.writeInt(codec.payloadType);
        dest.writeString(codec.mimeType);
        dest.writeString(codec.encoding);
        dest.writeString(codec.name);
        dest.writeInt(codec.order);
        dest.writeInt(codec.active ? 1 : 0);
        dest.writeInt(codec.enabled ? 1 : 0);
    }

    /**
     * Reads the fields in the order {@link #writeCodec} wrote them.
     */
    public ParcelCodec readCodec(Parcel source) {
        ParcelCodec codec = new ParcelCodec(this);
        codec.id = source.readInt();
        codec.accountId = source.readInt();
        codec.payloadType = source.readInt();
        codec.mimeType = source.readString();
        codec.encoding = source.readString();
        codec.name = source.readString();
        codec.order = source.readInt();
        codec.active = source.readInt() == 1;
        codec.enabled = source.readInt() == 1;
        return codec;
    }
}
