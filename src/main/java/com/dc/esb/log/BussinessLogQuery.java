/*
 * Runs the collector registered as business against the condition map, with false as the second
 * argument, and returns the result cast to bytes. Start and finish are logged at debug level.
 */
package com.dc.esb.log;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.collector.CollectorFactory;
import com.dc.esb.log.interfaces.IBussinessLogQuery;

import java.util.Map;

/**
 * 查询业务日志
 */
public class BussinessLogQuery implements IBussinessLogQuery {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(BussinessLogQuery.class);
	
	public byte[] queryLog(Map conditions) {
		byte[] loggs = null;
		if(log.isDebugEnabled()){
			String string = "query bussiness :[" + conditions + "]";
			log.debug(string);
		}
		loggs = (byte[])CollectorFactory.getInstance().lookup("business").execute(conditions, false);
		if(log.isDebugEnabled()){
			String string = "query bussiness journal:[" + conditions + "] finish.";
			log.debug(string);
		}
		return loggs;
	}
	
	
	public static void main(String[] args) throws Exception {
		
	}
}
