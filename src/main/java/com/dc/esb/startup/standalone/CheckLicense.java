/*
 * Runs as a timer task that calls DataFactory.check and prints a banner to standard error when the
 * result is -1 (verification failed, update the license) or -5 (license missing). Other results
 * print nothing, and any exception is caught and printed, so the timer keeps running.
 */
package com.dc.esb.startup.standalone;

import com.bis.impls.license.DataFactory;

import java.util.TimerTask;

/**
 * 进行License校验
 */
class CheckLicense extends TimerTask {
	@Override
	public void run() {
		try {
			int ret = DataFactory.check();
			if ( ret == -1) {
				System.err.println("--------------------License验证失败--------------------");
				System.err.println("--------------------please update license--------------------");
			} 
			
			else if ( ret == -5) {
			    System.err.println("--------------------License不存在--------------------");
			    System.err.println("--------------------please add license--------------------");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
