/*
 * Declares isolating an Address, restoring it, and querying whether it is isolated.
 */
package com.dc.esb.dualasyn.interfaces.momclient;

import com.dc.esb.dualasyn.impls.config.Address;

public interface QueueController {

	public boolean isolated(Address add);

	public void isolate(Address add);

	public void recovery(Address add);

}
