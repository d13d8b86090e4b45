package valnorel;

/**
 * An account codec as carried in a parcel between the account settings and the codec screen.
 * It is made for a {@link ParcelMeta}, the layout that writes and reads it.
 */
public class ParcelCodec extends AccountCodecBase {

    public ParcelCodec(ParcelMeta meta) {
        super();
    }
}
