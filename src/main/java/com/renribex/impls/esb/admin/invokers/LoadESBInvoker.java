/*
 * Returns the stored ESB configuration for a requesting client. The node name from the MXSD_FROM
 * header and the client location in the body go to the database processor's loadESB, and the
 * configuration text it finds is sent back as UTF-8 bytes.
 */
package com.renribex.impls.esb.admin.invokers;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.admin.dbprocess.DBProcessorImpls;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IDBProcessor;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class LoadESBInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadESBInvoker.class);
	private IDBProcessor dbProcessor = DBProcessorImpls.getInstance();
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		String cfgStr = null;
		try {
			// The node name is the header text before the first '-', so "nodeA-01" yields "nodeA".
			String nodename = headers.getProperty("MXSD_FROM").split("-")[0];
			String clientLocation = new String(body, "UTF-8");
			cfgStr = ((DBProcessorImpls) dbProcessor).loadESB(nodename, clientLocation);
			// When no configuration exists for the node and location, the call fails with
			// AdminServiceException code 5000 instead of sending back an empty reply.
			if (cfgStr == null) {
				throw new AdminServiceException(5000);
			}
			if (log.isDebugEnabled()) {
				log.debug("LOAD ESB Config:{" + cfgStr + "} For [" + clientLocation + "]");
			}
			return cfgStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error("Load ESB config Faild:" + e.getMessage());
			}
			return cfgStr.getBytes();
		}
	}
}
