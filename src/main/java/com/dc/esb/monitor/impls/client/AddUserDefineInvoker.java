/*
 * Adds or deletes a user-defined configuration in UserDefineConfigManager, taking the action from
 * the MXSD_USER_DEFINE_OPERATION header and the key from MXSD_USER_DEFINE_ID. The outcome goes
 * back as a serialized ResultData. It stays SUCCESS unless an add has an empty body, the manager
 * call throws, or the operation is unsupported.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.userdefine.config.UserDefineConfigManager;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class AddUserDefineInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(AddUserDefineInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		ResultData rd = new ResultData();
		rd.setResultType("SUCCESS");
		
		// A missing header becomes an empty string, so the case-sensitive checks below fall
		// through to the unsupported branch; "Add" or "DELETE" are unsupported too.
		String operation = headers.getProperty("MXSD_USER_DEFINE_OPERATION") == null ? "" 
				: headers.getProperty("MXSD_USER_DEFINE_OPERATION");
		String id = headers.getProperty("MXSD_USER_DEFINE_ID");
		if ( "add".equals(operation) ){
			if ( body != null && body.length > 0 ){
				try {
					// The body is decoded as UTF-8 text and stored as the configuration content
					// under the id from the header.
					String content = new String(body, "utf8");
					UserDefineConfigManager.getInstance().registerConfig(id, content);
				} catch ( Exception e ){
					rd.setResultMessage("\u6dfb\u52a0\u7528\u6237\u81ea\u5b9a\u4e49\u914d\u7f6e\u5931\u8d25\uff1a"+e.getMessage());
					rd.setResultType("ERROR");
					
					log.error("\u6dfb\u52a0\u7528\u6237\u81ea\u5b9a\u4e49\u914d\u7f6e\u5931\u8d25", e);
				}
			} else {
				rd.setResultMessage("\u65e0\u6548\u7684\u8bf7\u6c42\u62a5\u6587");
				rd.setResultType("ERROR");
			}
		} else if ( "delete".equals(operation) ) {
			// Deletion uses only the id header; any body is ignored.
			try {
				UserDefineConfigManager.getInstance().deleteConfig(id);
			} catch ( Exception e ){
				rd.setResultMessage("\u5220\u9664\u7528\u6237\u81ea\u5b9a\u4e49\u914d\u7f6e\u5931\u8d25\uff1a"+e.getMessage());
				rd.setResultType("ERROR");
				
				log.error("\u5220\u9664\u7528\u6237\u81ea\u5b9a\u4e49\u914d\u7f6e\u5931\u8d25", e);
			}
			
		} else {//others do not support
			rd.setResultMessage("\u64cd\u4f5c\u4e0d\u652f\u6301");
			rd.setResultType("ERROR");
			
			log.error("\u66f4\u65b0\u7528\u6237\u81ea\u5b9a\u4e49\u914d\u7f6e\u5931\u8d25\uff0c\u64cd\u4f5c\u4e0d\u652f\u6301\uff1a"+operation);
		}
		
		return rd.toByteArray();
	}

}
