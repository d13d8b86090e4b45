/*
 * Media channel kinds, used as keys for per-channel network state.
 */
package valnorel;

public enum ChannelType {
    E_CHANNEL_AUDIO,
    E_CHANNEL_VIDEO;
}
