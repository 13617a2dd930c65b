/*
 * Queries platform logs by building a CollectTrigger over the directories of the collector
 * registered as platform, always in complete collect mode, and running it against a condition map.
 * queryLog uses journal analysis when the condition carries a non-empty logfileList and line
 * analysis otherwise; queryJournalNo always uses keyword analysis. Both methods cast the result to
 * bytes and, at debug level, log it decoded as UTF-8. main loads configuration from a fixed root,
 * runs the platform preloader and prints date conversions.
 */
package com.dc.esb.log;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.collector.CollectTrigger;
import com.dc.esb.log.collector.CollectorFactory;
import com.dc.esb.log.collector.enu.AnalysisMode;
import com.dc.esb.log.collector.enu.CollectMode;
import com.dc.esb.log.interfaces.IAppLogQuery;
import com.renribex.impls.esb.ESBConfig;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 分析某一平台日志
 */
public class AppLogQuery implements IAppLogQuery {

	private static MyLog log = MyLogHelper.getFactory().getLog(AppLogQuery.class);
	/**
	 * 分析某一平台日志
	 * @param condition 查询条件
	 * @return 返回日志信息
	 * 异常/错误 无  
	 */
	public byte[] queryLog(Map condition){
		if(log.isDebugEnabled()){
			log.debug("begin to query platform log with journal [" + condition + "]");
		}
		byte[] logs = null;
		List<String> paths = CollectorFactory.getInstance().lookup("platform").getDirPath();
		// A missing logfileList and an empty one both lead to LINE mode; only a non-empty list
		// selects JOURNAL. The cast is unchecked, so a value that is not a List fails with
		// ClassCastException.
		Object obj = condition.get("logfileList");
		CollectTrigger trigger = null;
		if(obj != null){
			List<String> fileNameList = (List<String>)obj;
			if(fileNameList.size()>0){
				trigger = new CollectTrigger(paths, CollectMode.COMPLETE,AnalysisMode.JOURNAL);
			}
			else{
				trigger = new CollectTrigger(paths, CollectMode.COMPLETE,AnalysisMode.LINE);
			}
		}
		else{
			trigger = new CollectTrigger(paths, CollectMode.COMPLETE,AnalysisMode.LINE);
		}
		// execute gets false as its second argument here and in queryJournalNo, and its result is
		// cast to byte[] without a check.
		logs = (byte[])trigger.execute(condition, false);
		if(log.isDebugEnabled()){
			try {
				log.debug("platform log with journal[" + condition + " is:" + new String(logs, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return logs;
	}
	
	/**
	 * 仅根据关键字查询日志JournalNO
	 * @param condition 查询条件
	 * @return 返回查询结果
	 *         异常/错误 无  
	 */
	public byte[] queryJournalNo(Map condition){
		if(log.isDebugEnabled()){
			log.debug("begin to query JournalNo log with keywords [" + condition + "]");
		}
		byte[] logs = null;
		List<String> paths = CollectorFactory.getInstance().lookup("platform").getDirPath();
		// Keyword mode applies whatever else the condition holds.
		CollectTrigger trigger  = new CollectTrigger(paths, CollectMode.COMPLETE,AnalysisMode.KEYWORDS);
		logs = (byte[])trigger.execute(condition, false);
		if(log.isDebugEnabled()){
			try {
				log.debug("JournalNo with keywords[" + condition + " is:" + new String(logs, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return logs;
	}
	
	public static void main(String[] args)throws UnsupportedEncodingException, ConfigException, ParseException {
		ESBConfig.setRoot("D:\\727\\logApp");
		ESBConfig.getConfig().reload();
		LogAppPreLoader ll = new LogAppPreLoader();
		ll.preload();
		IAppLogQuery query = new AppLogQuery();
		String journal = "";
		long b = 1334739437298L;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss,SSS");
		long start = System.currentTimeMillis();
		System.out.println("总时间："+ (System.currentTimeMillis()-start));
		System.out.println(format.parse("2012-04-05 16:30:29,287").getTime());
		System.out.println(format.format(new Date(b)));
	}
}
