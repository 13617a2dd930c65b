/*
 * A single step that takes an object and returns a result object.
 */
package com.dc.esb.monitor.view.monitor.chain;

public interface Invoker {

	Object invoke(Object obj);

}
