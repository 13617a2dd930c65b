/*
 * During preload, loads data transformation configuration from local files into the
 * TransformConfig singleton.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.databinding.TransformConfig;

public class TransformerPreLoader extends AbstractPreLoader {
	public void preload() throws ConfigException{
		TransformConfig.getInstance().loadFromLocal();
	}	
	
		
}
