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
     * Connection failures are only printed; pf and localPath stay null if connectAndLogin throws.
     */
    public DownLoadSubTask(FTPBinding configs,PathFile pf,String localPath) {
        myFTPC = new MyFTPClient(configs);
        try {
            this.myFTPC.connectAndLogin();
            this.pf = pf;
            this.localPath = localPath;
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	@Override
	public FTPDownErrorContext call() throws Exception {
		try {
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
