/*
 * Reads published messages and their per-subscriber delivery records through DBProcessHelper,
 * using the named statements "getmessage", "getonemessage" and "getsubmessage". Each result row is
 * a map keyed by column name and is copied into a MessageBean or SubMessageBean. A DBException is
 * logged and yields an empty list.
 */
package com.dc.esb.monitor.view.topic.messageQuery;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageQueryDBImp {
	private static final MyLog log = MyLogHelper.getFactory().getLog(MessageQueryDBImp.class);
	public static MessageQueryDBImp instance;
	
	/**
	 * Lazily creates one shared instance on first call.
	 */
	public static MessageQueryDBImp getInstance() {
		if (instance == null) {
			instance = new MessageQueryDBImp();
		}
		return instance;
	}
	
	/**
	 * With a null or empty sid, runs "getmessage" with no parameters; otherwise runs
	 * "getonemessage" with param "id".
	 */
	public List<MessageBean> getAllData(String sid){
		// Save times are rendered in the JVM default time zone with this pattern.
		SimpleDateFormat f  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<MessageBean> list = new ArrayList();
		Map param = new HashMap();
		String sql = "getmessage";
		if(sid!=null&&!"".equals(sid)){
			sql = "getonemessage";
			param.put("id", sid);
		}
		try {
			List<Map<String, String>> ret = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map map : ret){
				// String.valueOf turns a missing column into the text "null", not a Java null.
				String id = String.valueOf(map.get("original_message_id"));
				String mesPrcocessid = String.valueOf(map.get("message_processor_id"));
				String subjectid = String.valueOf(map.get("subject_id"));
				String pubjourid = String.valueOf(map.get("publish_journal_no"));
				String publisher = String.valueOf(map.get("publisher"));
				String serviceid = String.valueOf(map.get("service_id"));
				String rollbacksericeid = String.valueOf(map.get("rollback_service_id"));
				String subscribers = String.valueOf(map.get("subscribers"));
				// A missing interval or count becomes 0, for example null → "0" → 0. Non-numeric
				// text throws NumberFormatException, which the DBException handler does not catch.
				int transinterval = Integer.parseInt(map.get("transmit_interval_time")==null?"0":(String)map.get("transmit_interval_time"));
				int maxtranscounts = Integer.parseInt(map.get("transmit_max_counts")==null?"0":(String)map.get("transmit_max_counts"));
				// save_time is read as epoch milliseconds, so "1000" becomes a time one second
				// after the epoch.
				Long os = Long.parseLong((String)map.get("save_time"));
				String savetime = f.format(new Date(os));
				String callbackstatus = String.valueOf(map.get("callback_status"));
				String messagestatus = String.valueOf(map.get("message_status"));
				MessageBean bean = new MessageBean();
				bean.setId(id);
				bean.setMesPrcocessid(mesPrcocessid);
				bean.setSubjectid(subjectid);
				bean.setPubjourid(pubjourid);
				bean.setPublisher(publisher);
				bean.setServiceid(serviceid);
				bean.setRollbacksericeid(rollbacksericeid);
				bean.setSubscribers(subscribers);
				bean.setTransinterval(transinterval);
				bean.setMaxtranscounts(maxtranscounts);
				bean.setCallbackstatus(callbackstatus);
				bean.setMessagestatus(messagestatus);
				bean.setSavetime(savetime);
				list.add(bean);
			}
		}
		catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}
	
	/**
	 * Always runs "getsubmessage" with sid as "id", even when sid is null.
	 */
	public List<SubMessageBean> getAllSubData(String sid){
		List<SubMessageBean> list = new ArrayList<SubMessageBean>();
		Map param = new HashMap();
		param.put("id", sid);
		try {
			List<Map<String, String>> ret = DBProcessHelper.execute(new DBGhost("getsubmessage", param));
			for(Map map : ret){
				String id = String.valueOf(map.get("original_message_id"));
				String pubjourid = String.valueOf(map.get("publish_journal_no"));
				String serviceid = String.valueOf(map.get("service_id"));
				int transinterval = Integer.parseInt(map.get("transmit_interval_time")==null?"0":(String)map.get("transmit_interval_time"));
				int maxtranscounts = Integer.parseInt(map.get("transmit_max_counts")==null?"0":(String)map.get("transmit_max_counts"));
				String messagestatus = String.valueOf(map.get("message_status"));
				// Kept as the raw column value, so a missing transmit_time stays null rather than
				// "null".
				String pravtime = (String)map.get("transmit_time");
				int transcounts = Integer.parseInt(map.get("transmit_counts")==null?"0":(String)map.get("transmit_counts"));
				// Response code and ESB journal number map a missing value to "" instead of
				// "null".
				String responsecode = String.valueOf(map.get("response_code")==null?"":(String)map.get("response_code"));
				String responsemesage = String.valueOf(map.get("response_message"));
				String esbjourno = String.valueOf(map.get("esbjourno")==null?"":(String)map.get("esbjourno"));
				String subscriber = String.valueOf(map.get("subscriber"));
				String publisher = String.valueOf(map.get("publisher"));
				
				SubMessageBean bean = new SubMessageBean();
				bean.setId(id);
				bean.setPubjourid(pubjourid);
				bean.setServiceid(serviceid);
				bean.setTransinterval(transinterval);
				bean.setMaxtranscounts(maxtranscounts);
				bean.setMessagestatus(messagestatus);
				bean.setPravtime(pravtime);
				bean.setTranscounts(transcounts);
				bean.setResponsecode(responsecode);
				bean.setResponsemesage(responsemesage);
				bean.setEsbjourno(esbjourno);
				bean.setSubscriber(subscriber);
				bean.setPublisher(publisher);
				
				list.add(bean);
			}
		}
		catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}
}
