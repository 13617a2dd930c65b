/*
 * Runnable that keeps a File taken from _getLogFile at construction; _getLogFile returns null, and
 * run spins in an empty endless loop, so a thread started on it never ends.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.File;

public class LoggerWrapper implements Runnable {

    private static final MyLog log = MyLogHelper.getFactory().getLog(LoggerWrapper.class);

	private File file;
	
	public LoggerWrapper(){
		file = _getLogFile();
	}
	
	private File _getLogFile(){
		File file = null;
		
		
		return file;
	}
	
	
	@Override
	public void run() {
		for(;;){
			
		}
		
	}

	
	
}
