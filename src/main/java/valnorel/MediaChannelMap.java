package valnorel;

import java.util.EnumMap;
import java.util.Map;

public class MediaChannelMap {

    private Map<ChannelType, CallNetworkState> channels = new EnumMap<ChannelType, CallNetworkState>(ChannelType.class);

    /**
     * Both channels exist from construction, so getChannelState returns non-null for every non-null
     * ChannelType.
     */
    public MediaChannelMap() {
        channels.put(ChannelType.E_CHANNEL_AUDIO, new CallNetworkState());
        channels.put(ChannelType.E_CHANNEL_VIDEO, new CallNetworkState());
    }

    public CallNetworkState getChannelState(ChannelType channel) {
        return channels.get(channel);
    }

}
