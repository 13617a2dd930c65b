/*
 * Supplies a key as the UTF-8 bytes of a node id. Mode 0 reads MXSD_LOCAL_NODEID from an
 * MXSDMessage's properties, and mode 1 takes a ServiceConfig's node id. Any other mode or object
 * type gives null, and so does any error, which is logged.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.MXSDMessage;
import com.renribex.interfaces.esb.IMXSDMessage;
import com.renribex.interfaces.esb.router.IServiceConfig;
import com.renribex.interfaces.esb.security.IKeyManager;

class FWKeyManagerImpl implements IKeyManager {

	private static final MyLog LOGGER = MyLogHelper.getFactory().getLog(FWKeyManagerImpl.class);

	public byte[] getKey(IMXSDMessage msg, int mode, IServiceConfig sc) {
		if (mode == 0) {
			String nodeID = "";
			if (msg instanceof MXSDMessage) {
				try {
					nodeID = ((MXSDMessage) msg).getProperties().getProperty("MXSD_LOCAL_NODEID");
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("\u951f\u65a4\u62f7\u951f\u6770\u8282\u7889\u62f7\u951f\u65a4\u62f7[" + nodeID + "]");
					}
					// A missing property makes getBytes throw, and the catch then lets the method
					// fall through to its null return.
					return nodeID.getBytes("UTF-8");
				} catch (Throwable e) {
					if (LOGGER.isErrorEnabled()) {
						LOGGER.error(e.getMessage(), e);
					}
				}
			}

		} else if (mode == 1) {
			String nodeID = "";
			if (sc instanceof ServiceConfig) {
				nodeID = ((ServiceConfig) sc).getNodeID();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("\u951f\u65a4\u62f7\u951f\u6770\u8282\u7889\u62f7\u951f\u65a4\u62f7[" + nodeID + "]");
				}
				try {
					// A null node id likewise ends in the catch and a null result.
					return nodeID.getBytes("UTF-8");
				} catch (Throwable e) {
					if (LOGGER.isErrorEnabled()) {
						LOGGER.error(e.getMessage(), e);
					}
				}
			}
		}
		return null;
	}

}
