package valnorel;

/**
 * The source of a codec given by provisioning: only its codec id (codec_conf_id), order and
 * selection are known, and the stored rows with that id take them over.
 */
public class CodecData {
}
