/*
 * IProcess is a single-method callback for running one unit of work.
 */
package com.renribex.impls.esb.client;

public interface IProcess {
	public void process();
}
