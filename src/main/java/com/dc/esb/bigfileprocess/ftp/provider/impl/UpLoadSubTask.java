package com.dc.esb.bigfileprocess.ftp.provider.impl;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.Callable;

/**
 *@desc 文件大时单独处理的线程
 */
public class UpLoadSubTask implements Callable<FTPUpErrorContext>{

    private MyFTPClient myFTPC;
    private File subf;
    private String remotePathC;
    private IOException connectError;
    
    /**
     * Connection failures are printed and recorded, and are reported when the task is called.
     */
    public UpLoadSubTask(FTPBinding configs,File subf,String remotePath) {
        myFTPC = new MyFTPClient(configs);
        this.subf = subf;
        this.remotePathC = remotePath;
        try {
            if (!this.myFTPC.connectAndLogin()) {
                this.connectError = new IOException("FTP connect or login failed");
            }
        } catch (SocketException e) {
            e.printStackTrace();
            this.connectError = e;
        } catch (IOException e) {
            e.printStackTrace();
            this.connectError = e;
        }
    }
	
	@Override
	public FTPUpErrorContext call() throws Exception {
		try {
			if (connectError != null) {
				throw connectError;
			}
			myFTPC.upLoadFile(subf,remotePathC);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			FTPUpErrorContext context = new FTPUpErrorContext();
			
			return context;
		}finally{
		    myFTPC.disconnect();
		}
	}
	
	
	
}
