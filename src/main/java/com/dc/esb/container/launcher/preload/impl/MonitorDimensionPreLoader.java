/*
 * Loads alarm monitoring targets from conf/rta-config.xml under the install root into the shared
 * MonitorTargetContainer, unless the node runs in management mode. Each alarms element becomes a
 * MonitorTargetBean holding name, type, target and value. That bean also holds a MonitorDimsBean
 * with channel, channelSys, service, serviceSys and loop.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.client.monitor.MonitorDimsBean;
import com.dc.esb.monitor.impls.client.monitor.MonitorTargetBean;
import com.dc.esb.monitor.impls.client.monitor.MonitorTargetContainer;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MonitorDimensionPreLoader extends AbstractPreLoader {
	/**
	 * Resolved once when the instance is built, from the install root at that moment.
	 */
	private String configPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "conf";
	private static final MyLog log = MyLogHelper.getFactory().getLog(MonitorDimensionPreLoader.class);
	private MonitorTargetContainer container = MonitorTargetContainer.getInstance();
	private static final String MANAGEMENT = "esb.management";
	
	@Override
	public void preload() throws ConfigException {
		// Only the value true, in any case, skips loading; a missing property or any other value
		// loads from the file.
		String management = ESBConfig.getConfig().getProperty(MANAGEMENT);
		//下发模式直接返回
		if (management != null && management.equalsIgnoreCase("true"))
			return;
		
		if(log.isDebugEnabled())
			log.debug("开始从本地加载监控维度");
		File rtaConf = new File(configPath, "rta-config.xml");
		// A missing file is not an error: loading ends quietly and the container keeps whatever it
		// already held.
		if (!rtaConf.exists()) {
			if(log.isDebugEnabled())
				log.debug("服务维度配置文件" + rtaConf.getAbsolutePath() + "不存在");
			return;
		}
		
		SAXReader reader = new SAXReader();
		try {
			Document document = reader.read(rtaConf);
			Element root = document.getRootElement();
			// Only direct children of the root named alarms are read; other elements and deeper
			// nesting are ignored.
			List list = root.elements("alarms");
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				Element el = (Element) iter.next();
				MonitorDimsBean dims = new MonitorDimsBean();
				// Attributes are read without null checks, so each alarms element must carry all
				// nine: channel, channelSys, service, serviceSys, loop, name, type, target and
				// value.
				String channel = el.attribute("channel").getValue();
				String channelSys = el.attribute("channelSys").getValue();
				String service = el.attribute("service").getValue();
				String serviceSys = el.attribute("serviceSys").getValue();
				String loop = el.attribute("loop").getValue();
				dims.setLoop(loop);
				dims.setChannel(channel);
				dims.setChannelSys(channelSys);
				dims.setService(service);
				dims.setServiceSys(serviceSys);
				
				MonitorTargetBean bean = new MonitorTargetBean();
				String name = el.attribute("name").getValue();
				String type = el.attribute("type").getValue();
				String target = el.attribute("target").getValue();
				String value = el.attribute("value").getValue();
				bean.setName(name);
				bean.setType(type);
				bean.setTarget(target);
				bean.setValue(value);
				bean.setDims(dims);
				// Targets are added one at a time, so elements before one that fails are already
				// in the container.
				container.addTarget(bean);
			}
			if(log.isDebugEnabled())
				log.debug("解析服务维度配置文件" + rtaConf.getAbsolutePath() + "完成");
		} catch (DocumentException e) {
			// A parse failure is printed and swallowed, and preload returns normally with nothing
			// added from this file.
			e.printStackTrace();
		}
	}
}
