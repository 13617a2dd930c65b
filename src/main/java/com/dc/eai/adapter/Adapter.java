package com.dc.eai.adapter;

/**
 * An outgoing adapter of the platform: sends a request on and gives back its reply.
 */
public interface Adapter {

	/**
	 * Request and reply are both Object, so caller and adapter must agree on their classes.
	 */
	Object doComm(Object request);
}
