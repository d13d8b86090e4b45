package valnorel;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

/**
 * The general_codec table and the codecs it starts with. Each row's codec_conf_id is the codec id
 * that provisioning uses (7 is G.729); enum_name is the engine's CodecType name.
 */
public class CodecDefaults {

    public static final String[] COLUMNS = {
            "codec_id",
            "name",
            "enum_name",
            "codec_order",
            "is_active",
            "is_enabled",
            "codec_conf_id",
            "codec_type"
    };

    /**
     * The seed rows in list order. Licence rules (G.729, H.264, wideband) are applied when the
     * codecs are read, so every row is stored enabled.
     */
    public static List<ContentValues> getCodecValues() {
        List<ContentValues> values = new ArrayList<ContentValues>();
        // Audio, in the default order of preference; the first six are on.
        values.add(row("Opus wideband", "CODEC_OPUS_WIDE", 1, true, 12, "audio_codec"));
        values.add(row("G.722", "CODEC_G722", 2, true, 9, "audio_codec"));
        values.add(row("G.711 u-law", "CODEC_PCMU", 3, true, 1, "audio_codec"));
        values.add(row("G.711 a-law", "CODEC_PCMA", 4, true, 2, "audio_codec"));
        values.add(row("GSM", "CODEC_GSM", 5, true, 3, "audio_codec"));
        values.add(row("G.729", "CODEC_G729", 6, true, 7, "audio_codec"));
        values.add(row("iLBC 30 ms", "CODEC_iLBC_30", 7, false, 8, "audio_codec"));
        values.add(row("Speex narrowband", "CODEC_SPEEX_NARROW", 8, false, 4, "audio_codec"));
        values.add(row("Speex wideband", "CODEC_SPEEX_WIDE", 9, false, 5, "audio_codec"));
        values.add(row("Speex ultra-wideband", "CODEC_SPEEX_ULTRA", 10, false, 6, "audio_codec"));
        values.add(row("G.726", "CODEC_G726", 11, false, 10, "audio_codec"));
        values.add(row("Opus narrowband", "CODEC_OPUS_NARROW", 12, false, 11, "audio_codec"));
        values.add(row("Opus super-wideband", "CODEC_OPUS_SUPER", 13, false, 13, "audio_codec"));
        values.add(row("Opus fullband", "CODEC_OPUS_FULL", 14, false, 14, "audio_codec"));
        // Video
        values.add(row("H.264", "CODEC_H264", 1, true, 20, "video_codec"));
        return values;
    }

    private static ContentValues row(String name, String enumName, int order, boolean active,
            int confId, String type) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("enum_name", enumName);
        values.put("codec_order", order);
        values.put("is_active", active ? 1 : 0);
        values.put("is_enabled", 1);
        values.put("codec_conf_id", confId);
        values.put("codec_type", type);
        return values;
    }
}
