package com.dc.esb.bigfileprocess.ftp.provider.impl;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.Callable;

/**
 *@desc 文件大时单独处理的线程
 */
public class DownLoadSubTask implements Callable<FTPDownErrorContext>{

    private MyFTPClient myFTPC;
    private PathFile pf;
    private String localPath;
    
    /**
     * Connection failures are printed and kept; call() then reports them as a download error.
     */
    private IOException connectError;

    public DownLoadSubTask(FTPBinding configs,PathFile pf,String localPath) {
        myFTPC = new MyFTPClient(configs);
        this.pf = pf;
        this.localPath = localPath;
        try {
            if (!this.myFTPC.connectAndLogin()) {
                connectError = new IOException("FTP connect or login failed");
            }
        } catch (SocketException e) {
            e.printStackTrace();
            connectError = e;
        } catch (IOException e) {
            e.printStackTrace();
            connectError = e;
        }
    }
	
	@Override
	public FTPDownErrorContext call() throws Exception {
		try {
			if (connectError != null) {
				throw connectError;
			}
			myFTPC.downLoadFile(pf,localPath);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			FTPDownErrorContext result = new FTPDownErrorContext();
			
			return result;
		}finally{
		    myFTPC.disconnect();
		}
	}
	
	
	
}
