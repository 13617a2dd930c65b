package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;

/**
 * Preload step whose preload method returns without doing any work.
 */
public class ProtocolMappingPreLoader extends AbstractPreLoader {
	@Override
	public void preload() throws ConfigException{
	}
}
