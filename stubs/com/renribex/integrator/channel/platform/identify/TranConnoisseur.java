/*
 * Stand-in for the channel integration platform (com.renribex.integrator), which no registry serves:
 * the component that identifies a channel's transaction from its data or raw message.
 */
package com.renribex.integrator.channel.platform.identify;

import com.dc.eai.data.CompositeData;

public interface TranConnoisseur {

	Identify identify(String channel, CompositeData data);

	Identify identify(String channel, byte[] message);
}
