/*
 * Stand-in for the channel integration platform (com.renribex.integrator), which no registry serves:
 * the component that maps a transaction's data by its mapping id.
 */
package com.renribex.integrator.channel.platform.mapping;

import com.dc.eai.data.CompositeData;

public interface MappingHandler {

	CompositeData requestMapping(String mappingId, CompositeData data, String channel) throws Exception;

	CompositeData responseMapping(String mappingId, CompositeData data, String channel) throws Exception;
}
