/*
 * Preload step whose preload method returns without doing any work.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;

public class ProtocolConfigPreLoader extends AbstractPreLoader {
	@Override
	public void preload() throws ConfigException{
	}
}
