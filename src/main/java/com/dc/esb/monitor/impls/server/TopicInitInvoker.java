package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.monitor.impls.beans.TopicBean;
import com.dc.esb.monitor.impls.service.TopicSvc;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Answers a request with every topic, each serialized by TopicBean.format2String, packed as one
 * list.
 */
public class TopicInitInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(TopicInitInvoker.class);

	public byte[] invoke(byte[] body, Properties headers){
		if(log.isInfoEnabled()){
			log.info("Load topic information");
		}
		// A null filter is passed to query all topics; the cast requires the service to return an
		// ArrayList.
		ArrayList<TopicBean> topicBeanList = (ArrayList<TopicBean>) TopicSvc.query(null);
		DataSerializable ds = new DataSerializable();	
		ds.addToList(format2XMLstring(topicBeanList));
		return DataSerializable.toBytes(ds);	
	}
	private ArrayList<String> format2XMLstring(
			ArrayList<TopicBean> topicBeanList) {
		ArrayList<String> list = new ArrayList<String>();
		// An empty topic list gives an empty string list, not null.
		for(TopicBean bean:topicBeanList){
			list.add(bean.format2String());
		}
		return list;
	}	

}
