/*
 * Maps a requesting channel and a service name to a timeout in milliseconds, read from
 * timeoutSpecifier.xml in the install root. loadFromLocal fills the map from rchannel elements and
 * their service children, and getTimeout looks up the most specific entry, treating "All" as a
 * wildcard. Until loadFromLocal has run, every lookup returns -1.
 */
package com.dc.esb.container.service.utils;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class TimeoutSpecifier {
  //日志
	private static final MyLog log = MyLogHelper.getFactory().getLog(TimeoutSpecifier.class);
  //声明文件名
  	private String filename = "timeoutSpecifier.xml";
	//单例
	private static TimeoutSpecifier instance = new TimeoutSpecifier();
	//定义map
	private Map<String, Integer> map = new HashMap<String, Integer>();
	//私有构造函数
	private TimeoutSpecifier(){}
	
	public static TimeoutSpecifier getInstance(){
		return instance;
	}
	
	public int getTimeout(String rchannel, String service){
		if(rchannel==null || service == null)return -1;
		
		// Lookup order is the exact pair, then any channel for this service, then any service for
		// this channel, then All:All. For example, with All:S1=5000 and C1:All=3000,
		// getTimeout("C1","S1") returns 5000.
		Integer i = map.get(rchannel+":"+service);
		if(i==null)
			i = map.get("All:"+service);
		if(i==null)
			i = map.get(rchannel+":All");
		if(i==null)
			i = map.get("All:All");
		// -1 signals that no entry matched, including the fallbacks.
		return i==null?-1:i;
	}
	
	public void loadFromLocal() {
		File f = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + filename);
		if(f.exists() && f.isFile()){
			if(log.isInfoEnabled())
				log.info("Start to load timeout specification!");
			SAXReader reader = new SAXReader();
			try {
				Document doc = reader.read(f);
				List<Node> rchannels = doc.selectNodes("/TimeoutSpecifier/rchannel");
				if(rchannels!=null){
					for(Node rchannel : rchannels){
						String rcname = rchannel.selectSingleNode("@name").getText().trim();
						List<Node> services = rchannel.selectNodes("service");
						for(Node service : services){
							String sname = service.selectSingleNode("@name").getText().trim();
							int timeout = Integer.parseInt(service.selectSingleNode("@timeout").getText().trim());
							// Negative timeouts are skipped, so lookups for that pair fall back to
							// the wider entries.
							if(timeout<0)continue;
							// Each load adds or overwrites entries but never removes earlier ones.
							map.put(rcname + ":" + sname, timeout);
							if(log.isDebugEnabled())
								log.debug("Specify the timeout ["+rcname + ":" + sname + "=" + timeout+" ms]");
						}
					}
				}
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
		else if(log.isDebugEnabled()){
			log.debug("The file " + f + " is missed, cancelling the specific timeout loading!");				
		}
	}
	
	
}
