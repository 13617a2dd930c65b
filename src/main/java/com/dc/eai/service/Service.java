package com.dc.eai.service;

import com.dc.eai.data.CompositeData;

/**
 * A service component of the platform: executes a request and gives its result.
 */
public interface Service {

	/**
	 * Takes the request's data tree; the answer comes back as ServiceResult's output tree.
	 */
	ServiceResult execute(CompositeData input);
}
