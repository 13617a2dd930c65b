/*
 * Serves a client's startup request for its service configuration. The body is read as a UTF-8
 * client location and the MXSD_FROM header as its loop id, and the database processor's loadClient
 * result is returned as UTF-8 bytes.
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

/**
 * 核心启动，客户端通过此类获取服务配置。
 * 
 */
public class LoadClientInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			LoadClientInvoker.class);
	private IDBProcessor dbProcessor;

	public LoadClientInvoker() {
		dbProcessor = DBProcessorImpls.getInstance();
	}

	@Override
	public byte[] invoke(byte[] msg, Properties headers)
			throws AdminServiceException {
		String clientLocation = null;
		String cfgStr = null;
		String loopid = headers.getProperty("MXSD_FROM");
		try {
			clientLocation = new String(msg, "UTF-8");
			cfgStr = dbProcessor.loadClient(clientLocation, loopid);
			// A missing configuration for this location and loop id is reported as
			// AdminServiceException with code 5000.
			if (cfgStr == null) {
				throw new AdminServiceException(5000);
			}
			if (log.isDebugEnabled()) {
				log.debug("LOAD Client Config:Location ={" + cfgStr + "}");
			}
			return cfgStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException th) {
			if (log.isErrorEnabled()) {
				log.error("Load client config Faild:" + th.getMessage());
			}
			// Falls back to the platform default charset if UTF-8 is refused.
			return cfgStr.getBytes();
		}
	}

}
