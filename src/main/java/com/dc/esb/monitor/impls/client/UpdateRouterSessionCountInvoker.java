/*
 * Replaces the router session count file with the request body bytes and reloads
 * RouterSessionCountManager from it. An empty body or an I/O error returns FAILED.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.router.RouterSessionCountManager;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * update router session count
 * @see com.renribex.interfaces.esb.admin.ICompInvoker
 */

public class UpdateRouterSessionCountInvoker implements ICompInvoker {
	private static MyLog log = MyLogHelper.getFactory().getLog(UpdateRouterSessionCountInvoker.class);
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		// An empty body is refused, so the file is never overwritten with zero bytes.
		if(body.length>0){
			try {
				File file = new File(RouterSessionCountManager.filePath);
				if(!file.exists()){
					file.createNewFile();
				}
				// Opening the stream truncates the existing file. The reload runs only after
				// close, so the manager reads the complete new content.
				FileOutputStream out = new FileOutputStream(file);
				out.write(body);
				out.close();
				RouterSessionCountManager.getManager().reload();
				return SUCCESS;
			} catch (IOException e) {
				log.error("解析下发文件失败",e);
				return FAILED;
			}
		}else{
			log.error("下发报文为空");
			return FAILED;
		}
	}
}
