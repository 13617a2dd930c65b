/*
 * Implements ICompInvoker with an invoke call that logs its own class name at debug level and
 * returns ICompInvoker.SUCCESS, whatever the params bytes or properties hold.
 */
package com.dc.esb.monitor.impls.client.gcp;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class PackageParserInvoker implements ICompInvoker {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(
            PackageParserInvoker.class);

	@Override
	public byte[] invoke(byte[] params, Properties props)
			throws AdminServiceException {

		String projectName = props.getProperty("MXSD_PROJECT");
		String action = props.getProperty("MXSD_ACTION");
		
		// The level check avoids building the concatenated message when debug logging is off.
		if(log.isDebugEnabled()) {
			log.debug(this.getClass().getName() + " has be invoked...");
		}

		return ICompInvoker.SUCCESS;
	}

}
