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
    
    /**
     * Connection failures are only printed, leaving subf and remotePathC null if connectAndLogin
     * throws.
     */
    public UpLoadSubTask(FTPBinding configs,File subf,String remotePath) {
        myFTPC = new MyFTPClient(configs);
        try {
            this.myFTPC.connectAndLogin();
            this.subf = subf;
            this.remotePathC = remotePath;
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	@Override
	public FTPUpErrorContext call() throws Exception {
		try {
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
