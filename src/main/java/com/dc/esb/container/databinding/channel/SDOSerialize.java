/*
 * Packs a CompositeDataSDOImpl into bytes, returning its original message bytes when they are
 * still held and otherwise encoding its tree with NewConvertUtil. Any other IServiceDataObject
 * type is rejected with PackerException.
 */
package com.dc.esb.container.databinding.channel;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.governance.metadata.interfaces.exception.PackerException;
import com.dc.governance.metadata.interfaces.runtime.IPacker;

public class SDOSerialize implements IPacker {

	private static MyLog log = MyLogHelper.getFactory().getLog(SDOSerialize.class);

	public byte[] pack(IServiceDataObject data) throws PackerException {
		if (data instanceof CompositeDataSDOImpl) {
			CompositeDataSDOImpl sdo = (CompositeDataSDOImpl) data;
			// Non-null only while no tree has been set or unpacked, so an object that has been
			// read or changed through its tree is always re-encoded.
			byte[] msg = sdo.getBytes();
			if (msg != null) {
				if (log.isInfoEnabled())
					log.info("return orginal bytes direct.");
				return msg;
			}
			CompositeData cd = sdo.getCD();
			if (log.isDebugEnabled())
				log.debug("SDOSerialize finished...");
			// Calls the private overload, which encodes the tree.
			return pack(cd);
		} else {
			throw new PackerException("unsupport sdo type...");
		}
	}

	private byte[] pack(CompositeData cd) {
		NewConvertUtil util = new NewConvertUtil();
		return util.pack(cd);
	}

}
