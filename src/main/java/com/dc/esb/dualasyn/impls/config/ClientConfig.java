package com.dc.esb.dualasyn.impls.config;

import com.dc.esb.dualasyn.interfaces.config.IConfig;
import com.dc.esb.dualasyn.interfaces.exception.ServerException;

/**
 * The dual-async client configuration as the binding and the detection read it: the one
 * {@link Config} of the node.
 */
public class ClientConfig {

	/**
	 * Every call gives the same shared Config; the first call loads it and throws ServerException
	 * if that load fails.
	 */
	public static IConfig getInstance() throws ServerException {
		return Config.getInstance();
	}
}
