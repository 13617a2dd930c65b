/*
 * Downloads a file over FTP whose relative path arrives as the message body. The path comes from
 * the context's "originalData", either as bytes or as a String, and is refused if any segment is
 * "..". It is then added to the FTP binding's remote path, and the client downloads it. On success
 * the local file path is stored under FTP_LOCAL_PATH for later steps.
 */
package com.dc.esb.container.service;

import com.dc.esb.bigfileprocess.FTPManager;
import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.bigfileprocess.ftp.provider.impl.MyFTPClient;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;

import java.io.IOException;

public class FTPProcessService implements IBaseService {
	private boolean isStarted = false;
	
	private static final String FTPLocalPath = "FTP_LOCAL_PATH";
	private static final String FTPRemotePath = "FTP_REMOTE_PATH";
	private static final String ProcessModel = "PROCESS_MODEL";
	
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) 
        throws InvokeException {
		Object contextdata  = context.getLocalizedValue("originalData");
		String path = null;
		if (contextdata instanceof byte[]) {
			byte[] tfpRefData = (byte[])contextdata;
			path = getFTPRefPath(tfpRefData);
		} else {
			// Any value that is neither a byte array nor a String fails this cast.
			path = (String)contextdata;
		}
		if (leavesBaseFolder(path)) {
			throw new InvokeException(new IllegalArgumentException("Invalid FTP file path: " + path));
		}
		
		FTPBinding ftpc = FTPManager.getFTPBinding();
		// Changes the remote path on the binding object returned by FTPManager before the client
		// is built from it.
		ftpc.setRemotePath(ftpc.getRemotePath() + "/" + path);
		MyFTPClient client = FTPManager.getMyFTPClient(ftpc);
		try {
			client.downLoad();
			String fileName = path;
			StringBuffer sb = new StringBuffer();
			sb.append(ftpc.getLocalPath()).append("/").append(fileName);
			context.setDelocalizedValue(FTPLocalPath, sb.toString());
		} catch (IOException e) {
			throw new InvokeException(e);
		} catch (InterruptedException e) {
			// An interrupted download is only printed; data is still returned, but FTP_LOCAL_PATH
			// is not set.
			e.printStackTrace();
		}
		
		return data;
	}
	
	private String getFTPRefPath(byte[] tfpRefData) {
		
		// Decoded with the platform default charset.
		return new String(tfpRefData);
	}

	private static boolean leavesBaseFolder(String path) {
		if (path == null) {
			return false;
		}
		// Splits on either slash or backslash and trims each part. "a/../b" and "a\ .. \b" both
		// yield a ".." segment and are refused, while "a/..b" is accepted. A null path returns
		// false.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	public boolean isStarted() {
		return isStarted;
	}

	public void start() throws ServiceMaintainException {
		isStarted = true;
	}

	public void stop() throws ServiceMaintainException {
		isStarted = false;
	}

}
