/*
 * Contract for choosing one protocol entry from a candidate list.
 */
package com.dc.esb.container.protocol.balance;

import java.util.List;

public interface ILoadBalance {

	void init();
	
	String loadBalance(List<String> protocols);
}
