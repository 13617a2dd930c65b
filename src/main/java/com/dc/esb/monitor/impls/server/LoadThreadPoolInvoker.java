/*
 * Describes each thread pool configuration from ThreadPoolSvc in an XML document, a pools root
 * with one pool element per bean, and returns it as bytes. invoke only wraps packXML, logging any
 * exception and returning null. packXML is static and can be called without an invoker.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.threadPoolMng.ThreadPoolBean;
import com.dc.esb.monitor.view.threadPoolMng.ThreadPoolSvc;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LoadThreadPoolInvoker implements ICompInvoker
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			LoadThreadPoolInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException
	{
		 try {
	            return packXML();
	        } catch (Exception e) {
	            if (log.isErrorEnabled())
					log.error(e,e);
	        }
		return null;
	}
	/**
	 * Example: a bean named p1 with max 10 and core 2 yields a pool element with id="p1"
	 * maxSize="10" coreSize="2", plus its alive time, queue size and time unit.
	 */
	public static byte[] packXML(){
		List<ThreadPoolBean> beans = new ThreadPoolSvc().getAllData();
		Document document = DocumentHelper.createDocument();
		Element poolsElement = document.addElement("pools");
		for (ThreadPoolBean bean : beans)
		{
			Element poolElement = poolsElement.addElement("pool");
			poolElement.addAttribute("id", bean.getName());
			poolElement.addAttribute("maxSize", bean.getMaxNum());
			poolElement.addAttribute("coreSize", bean.getCorNum());
			poolElement.addAttribute("aliveTime", bean.getMaxIdleTime());
			poolElement.addAttribute("taskQueueSize", bean.getTaskQueNum());
			poolElement.addAttribute("timeUnit", bean.getTimeUnit());
		}
		// getBytes with no charset encodes with the platform default.
		return document.getDocument().asXML().getBytes();
	}
}
