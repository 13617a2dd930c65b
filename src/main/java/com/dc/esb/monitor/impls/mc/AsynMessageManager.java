/*
 * Holds a container location and a buffer size for asynchronous messages. It is an Observable, so
 * listeners such as AsynMsgManagerFactory can subscribe to it.
 */
package com.dc.esb.monitor.impls.mc;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.client.ClientConfig;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Observable;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AsynMessageManager extends Observable {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			AsynMessageManager.class);

	/**
	 * Defaults to 100; the setter accepts any value.
	 */
	private int bufferSize = 100;

	private String location;

	private static LinkedList<MessageItem> messageBuff;

	public AsynMessageManager() throws IOException, SAXException,
			ParserConfigurationException {
		// Without an argument the location comes from ClientConfig, and its loading errors
		// propagate to the caller.
		this(ClientConfig.getInstance().getLocation());
	}

	public AsynMessageManager(String location) {
		// The buffer is static, so each construction replaces the list shared by every instance.
		messageBuff = new LinkedList<MessageItem>();
		this.location = location;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public int getBufferSize() {
		return this.bufferSize;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * 接收异步消息
	 */
	public void putMessage(MessageItem messageItem) {
	}
}
