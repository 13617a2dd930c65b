/*
 * Applies one incremental change of the fault table to ESBFaultProvInfos. invoke decodes the body
 * into Properties with TokenTools.packProps. When TABLENAME is ESB_FAULT_PROV, it uses
 * TABLEPROTYPE to set or remove the flag of the given SERVICEID, then answers
 * ICompInvoker.SUCCESS.
 */
package com.dc.esb.flowcontrol.impl.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.ESBFaultProvInfos;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class FaultServiceUpdateResponse implements ICompInvoker {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(ParameterUpdateInvoker.class);
	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		if (log.isDebugEnabled()) {
			try {
				// If the UTF-8 decoding throws, the body is simply not logged.
				log.debug("FaultServiceUpdateResponse the request body is:["+new String(body,"UTF-8")+"],the headers is:" + headers);
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		Properties properties = null;
		try {
			// An unparsable body is the only case that fails the call: it is logged and rethrown
			// as AdminServiceException.
			properties = TokenTools.packProps(body);
		} catch (Throwable t) { 
			if (log.isErrorEnabled()) {
				log.error("TokenTools.getByteToProperties() error", t);
			}
			throw new AdminServiceException(t);
		}

		if (log.isDebugEnabled()) {
			log.debug("FaultServiceUpdateResponse request properties: " + properties);
		}
		
		String tableName = properties.getProperty(TokenKeywords.TABLENAME);

		if (TokenKeywords.ESB_FAULT_PROV.equals(tableName)) {
			String tableProType = properties.getProperty(TokenKeywords.TABLEPROTYPE);
			String serviceID = properties.getProperty(TokenKeywords.SERVICEID);
			String faultFlag = properties.getProperty(TokenKeywords.FAULT_FLAG);
			// insert and update both overwrite the flag for serviceID, and delete drops the entry.
			// Any other operation or table name changes nothing yet still returns SUCCESS.
			if ("insert".equals(tableProType)) {
				ESBFaultProvInfos.setFaultFlag(serviceID, faultFlag);
			} else if ("delete".equals(tableProType)) {
				ESBFaultProvInfos.remove(serviceID);
			} else if ("update".equals(tableProType)) {
				ESBFaultProvInfos.setFaultFlag(serviceID, faultFlag);
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("the response properties is: success");
		}
		
		return ICompInvoker.SUCCESS;
	}
}
