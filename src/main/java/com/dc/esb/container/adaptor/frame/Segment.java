/*
 * Contract for splitting a context's message into a list of byte arrays.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.core.sclite.IBaseContext;

import java.util.List;

public interface Segment {
	
public List<byte[]> segment(IBaseContext context);
}
