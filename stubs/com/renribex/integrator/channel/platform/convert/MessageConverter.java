/*
 * Stand-in for the channel integration platform (com.renribex.integrator), which no registry serves:
 * the component that converts between a channel's message and its data.
 */
package com.renribex.integrator.channel.platform.convert;

import com.dc.eai.data.CompositeData;
import com.renribex.integrator.channel.platform.identify.Identify;

public interface MessageConverter {

	byte[] pack(CompositeData data, Identify identify);

	byte[] errpack(CompositeData data, Identify identify);

	CompositeData unpack(byte[] message, Identify identify);
}
