/*
 * Returns a new SimpleContextEncoder on each call; no instance is shared.
 */
package com.dc.esb.container.adaptor.helper;

import com.dc.esb.container.adaptor.helper.interfaces.IContextEncoder;

public class ContextEncoderFactory {
	
	public static IContextEncoder getContextEncoder()
	{
		return new SimpleContextEncoder();
	}
	
}
