/*
 * Copies a CompositeData tree; the class CompositeDataSDOImpl.clone uses comes from configuration.
 */
package com.dc.esb.container.databinding.channel;

import com.dc.eai.data.CompositeData;

public interface ICompositeDataCloner {

	public CompositeData cloneCD(CompositeData cd);
	
}
