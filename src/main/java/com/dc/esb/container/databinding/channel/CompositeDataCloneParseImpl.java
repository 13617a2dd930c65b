/*
 * Copies a CompositeData by packing it to bytes with NewConvertUtil and unpacking those bytes into
 * a new object, so the copy is rebuilt from the serialised form rather than taken from the
 * original object.
 */
package com.dc.esb.container.databinding.channel;

import com.dc.eai.data.CompositeData;
import com.dc.esb.monitor.impls.util.NewConvertUtil;

public class CompositeDataCloneParseImpl implements ICompositeDataCloner {

	@Override
	public CompositeData cloneCD(CompositeData cd) {
		CompositeData newCD = new CompositeData();
		NewConvertUtil util = new NewConvertUtil();
		byte[] bytes = util.pack(cd);
		newCD = util.unpack(bytes);
		return newCD;
	}

}
