package com.dc.eai.service;

import com.dc.eai.data.CompositeData;

/**
 * The result of a service's execution: its output data.
 */
public class ServiceResult {

	private final CompositeData output;

	/**
	 * The output is kept as given, not copied, so later changes to it show through.
	 */
	public ServiceResult(CompositeData output) {
		this.output = output;
	}

	public CompositeData getOutput() {
		return output;
	}
}
