/*
 * Builds the reply to a topic load request. TopicSvc.query, called with a null argument, fetches
 * the topic beans; format2XMLstring turns them into one storeforwardTopics XML document with
 * dom4j; invoke returns that text as UTF-8 bytes. The request body and headers are not read, and
 * the encoding-failure branch returns null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.TopicBean;
import com.dc.esb.monitor.impls.service.TopicSvc;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Answers a request with every topic, as the containers keep their topics (TopicManager's
 * storeforwardTopics, which the node's TopicInitInvoker reads), in UTF-8.
 */
public class TopicInitInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(TopicInitInvoker.class);

	public byte[] invoke(byte[] body, Properties headers){
		if(log.isInfoEnabled()){
			log.info("Load topic information");
		}
		// The cast requires TopicSvc.query to return an ArrayList; any other List type would throw
		// ClassCastException here.
		ArrayList<TopicBean> topicBeanList = (ArrayList<TopicBean>) TopicSvc.query(null);
		try {
			return format2XMLstring(topicBeanList).getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	/**
	 * Each bean becomes one storeforwardTopic child of the root, with its fields in a fixed
	 * element order. Null fields pass through text() so that addText always receives a string.
	 */
	private String format2XMLstring(
			ArrayList<TopicBean> topicBeanList) {
		Element roots = DocumentHelper.createDocument().addElement("storeforwardTopics");
		// An empty topic list gives the root alone.
		for(TopicBean bean:topicBeanList){
			Element root = roots.addElement("storeforwardTopic");
			root.addElement("id").addText(text(bean.getId()));
			root.addElement("name").addText(text(bean.getName()));
			root.addElement("interval").addText(text(bean.getInterval()));
			root.addElement("invoke").addText(text(bean.getService()));
			root.addElement("callbackService").addText(text(bean.getCallback()));
			Element publicer = root.addElement("messagePublicer");
			// The publishers and subscribers are held as one comma-separated value, and each piece
			// gets its own element: "A,B" gives two publicer elements, A and B. A null value gives
			// one empty element, because splitting an empty string yields a single piece.
			for (String publisher : text(bean.getPublisher()).split(",")) {
				publicer.addElement("publicer").addText(publisher);
			}
			Element reciver = root.addElement("messageReciver");
			for (String subscriber : text(bean.getSubscriber()).split(",")) {
				reciver.addElement("reciver").addText(subscriber);
			}
			root.addElement("retryType").addText(text(bean.getRedelivery()));
			root.addElement("retryCount").addText(text(bean.getRetry()));
			root.addElement("topicState").addText(text(bean.getStatus()));
			root.addElement("messageMaxLength").addText(text(bean.getMaxlen()));
			// the node reads dynamicFlag "true" as dynamic "0"
			root.addElement("dynamicFlag").addText(String.valueOf("0".equals(bean.getDynamic())));
			root.addElement("identifier").addText(text(bean.getIdentifier()));
		}
		return roots.getDocument().asXML();
	}

	/**
	 * Maps null to an empty string and returns any other value unchanged.
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}

}
