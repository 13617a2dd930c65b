/*
 * Declares two context-bound byte-array transforms, detach and attach.
 */
package com.dc.esb.container.protocol;

import com.dc.esb.container.core.sclite.IBaseContext;

public interface ContextConsignation {
	public byte[] detach(IBaseContext ibc, byte[] macros);
	public byte[] attach(IBaseContext ibc, byte[] output);
}
