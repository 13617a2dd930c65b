/*
 * Decodes the message into Properties, passes them to the TokenManageDispatchImp singleton's
 * process method, and encodes the reply Properties as UTF-8 bytes. A conversion error is logged
 * and printed but not rethrown. So process can receive null, and the method can return null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.TokenManageDispatchImp;
import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.dc.esb.flowcontrol.interfaces.ITokenManageDispatch;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class FlowcontrolInvoker implements ICompInvoker {

	private static MyLog log = MyLogHelper.getFactory().getLog(FlowcontrolInvoker.class);
	private String rootPath;
	private ITokenManageDispatch dispatch;

	@Override
	public byte[] invoke(byte[] msg, Properties properties) throws AdminServiceException {

		Properties props = null;
		try {
			props = TokenTools.packProps(msg);
		} catch (Throwable e) {
			log.error("FlowcontrolInvoker byte to Properties error ");
			e.printStackTrace();
		}
		ITokenManageDispatch dispatch = TokenManageDispatchImp.getInstance();
		// If decoding failed, props is still null here, and how that is handled is up to the
		// dispatcher.
		Properties replyProps = dispatch.process(props);

		byte[] bytes = null;
		try {
			bytes = TokenTools.unpackProps(replyProps, "UTF-8");
		} catch (Throwable e) {
			log.error("FlowcontrolInvoker Properties to byte error ");
			e.printStackTrace();
		}
		return bytes;
	}

}
