/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the parser manager.
 */
package com.dc.governance.metadata.interfaces.manager;

import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.runtime.IParser;

public interface IParserManager {

	IParser getChannelParser(String channelId, String serviceId) throws LoadException;
}
