package com.dc.esb.monitor.impls.client;

import com.dc.esb.filetransfer.AutoTransferManager;
import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class LoadFileTransferConfig extends  AbstractAutoRunInvoker {
	/**
	 * The body is the console's answer (server.LoadFileTransferConfig): packed properties, one
	 * config a name, each as FileTransferConfigInvoker reads one, and each becomes one scan task.
	 * On any exception FAILED is returned, but tasks added before the failure stay.
	 */
	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		try {
			Properties properties = TokenTools.packProps(body);

			AutoTransferManager manager = AutoTransferManager.getInstance();
			for (Object b : properties.values()) {
				manager.addScanTask((Properties) b);
			}
		}catch (Exception e){
			e.printStackTrace();
			return ICompInvoker.FAILED;
		}

		return ICompInvoker.SUCCESS;
	}

}
