/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the source of metadata structures (service, channel and service-system structures).
 */
package com.dc.governance.metadata.interfaces.parser;

import com.dc.governance.metadata.interfaces.exception.LoadException;

public interface IMetaStructManager {

	IMetaNode getServiceMetaStruct(String serviceId) throws LoadException;

	IMetaNode getChannelMetaStruct(String channelId, String serviceId) throws LoadException;

	IMetaNode getServiceSystemMetaStruct(String serviceId, String systemId) throws LoadException;
}
