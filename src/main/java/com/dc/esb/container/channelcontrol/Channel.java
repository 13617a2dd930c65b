package com.dc.esb.container.channelcontrol;

/**
 * A channel and its state (ChannelControler.START or STOP), as kept in the channel config.
 */
public class Channel {
    private String channelName;
    private String channelState;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelState() {
        return channelState;
    }

    public void setChannelState(String channelState) {
        this.channelState = channelState;
    }
}
