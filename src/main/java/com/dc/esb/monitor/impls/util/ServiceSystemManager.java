/*
 * Keeps one lazily created singleton that maps service systems to their sub-services and loads
 * protocol identification from local XML. Creating the instance calls loadFromLocal. It picks the
 * channelSystem or serviceSystem directory from the node type, parses the file if present, and
 * registers each protocol ID with ProtocolIdentifyManager. Only registerServiceSystem,
 * deleteServiceSystem and updateServiceSystem fill the two in-memory maps, and they keep the
 * forward and reverse maps in step. saveToFile writes into the directory that loadFromLocal
 * settled on.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.monitor.impls.beans.ServiceSystem;
import com.dc.esb.xmlbean.protocolIdentify.ProtocolIdentifyDocument;
import com.dc.esb.xmlbean.protocolIdentify.ServiceType;
import com.dc.esb.xmlbean.protocolIdentify.SysType;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.xmlbeans.XmlException;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class ServiceSystemManager {
	private static final MyLog log=MyLogHelper.getFactory().getLog(ServiceSystemManager.class);
	/**
	 * Maps a system name to its list of sub-service names.
	 */
	private HashMap<String,List<String>> channelSystem = new HashMap<String,List<String>>();
	/**
	 * Maps a sub-service name back to its owning system. A service listed by two systems maps to
	 * whichever was registered last.
	 */
	private HashMap<String,String> reverse_channelSystem = new HashMap<String,String>();
	private static ServiceSystemManager instance = null;
	/**
	 * Static field. Each loadFromLocal call appends a subdirectory and a trailing separator to it,
	 * and saveToFile depends on that trailing separator.
	 */
	private static String servicePath = ESBConfig.getConfig().getInstallRoot();
	private ProtocolIdentifyManager identifyManager = ProtocolIdentifyManager.getInstance();
	
	private ServiceSystemManager(){
		loadFromLocal();
	}
	
	/**
	 * The first call creates the instance under the class lock, and that construction runs
	 * loadFromLocal once.
	 */
	public static ServiceSystemManager getInstance(){
		if(instance == null){
			synchronized (ServiceSystemManager.class) {
				if(instance == null){
					instance = new ServiceSystemManager();
				}
			}
		}
		return instance;
	}
	
	public boolean isContain(String sysName){
		return channelSystem.containsKey(sysName);
	}
	
	
	/**
	 * Replaces the shared instance; later getInstance calls return the one given.
	 */
	public static void setInstance(ServiceSystemManager instance) {
		ServiceSystemManager.instance = instance;
	}
	
	/**
	 * 将服务系统及其子服务注册到内存中。
	 * @param sysList
	 * @throws ConfigException
	 */
	public void registerServiceSystem(List<ServiceSystem> sysList) throws ConfigException {
		log.debug("regist "+sysList);
		for (int i = 0; i < sysList.size(); i++) {
			ServiceSystem system = sysList.get(i);
			String name = system.getName();
			List<String> subService =system.getSubService();
			// Stores the caller's list itself as the value.
			channelSystem.put(name, subService);
			for(int j=0;j<subService.size();j++){
				String  serviceName = subService.get(j);
				reverse_channelSystem.put(serviceName,name);
			}
		}
	}
	
	
	public void deleteServiceSystem(List<ServiceSystem> sysList) throws ConfigException {
		log.debug("delete "+sysList);
		for (int i = 0; i < sysList.size(); i++) {
			ServiceSystem system = sysList.get(i);
			String name = system.getName();
			// Uses the sub-services stored at registration, not those in the incoming list, so the
			// reverse entries removed are the ones registered earlier.
			List<String> subService = channelSystem.get(name);
			channelSystem.remove(name);
			if(subService!=null){
				for(int j=0;j<subService.size();j++){
					String  serviceName = subService.get(j);
					reverse_channelSystem.remove(serviceName);
				}
			}
		}
	}
	
	public void updateServiceSystem(List<ServiceSystem> sysList) throws ConfigException{
		log.debug("update "+sysList);
		// Deleting first clears reverse entries for sub-services the new definition no longer
		// lists; registering then adds the current ones.
		deleteServiceSystem(sysList);
		registerServiceSystem(sysList);
	}

	/**
	 * Returns the live map, so any change the caller makes affects this manager.
	 */
	public HashMap<String, List<String>> getChannelSystem() {
		return channelSystem;
	}

	public void setChannelSystem(HashMap<String, List<String>> channelSystem) {
		this.channelSystem = channelSystem;
	}

	public HashMap<String, String> getReverse_channelSystem() {
		return reverse_channelSystem;
	}

	public void setReverse_channelSystem(
			HashMap<String, String> reverseChannelSystem) {
		reverse_channelSystem = reverseChannelSystem;
	}
	
	public void loadFromLocal(){
		int nodeType = ESBConfig.getConfig().getNodeType();
		String  fileName ="";
		// Node type 1 reads channelSystem/channelSystem.xml; any other type reads
		// serviceSystem/serviceSystem.xml.
		if(nodeType == 1){
			servicePath += File.separatorChar + "channelSystem" + File.separatorChar;
			fileName = "channelSystem.xml";
		} else {
			servicePath += File.separatorChar + "serviceSystem" + File.separatorChar;
			fileName = "serviceSystem.xml";
		}
		File file = new File(servicePath);
		if (!file.exists()){
			file.mkdirs();
		}
		File pFile = new File(servicePath,fileName);
		// Without the file, no protocol mappings are registered.
		if (!pFile.exists()) {
			return;
		}
		try {
			ProtocolIdentifyDocument document = ProtocolIdentifyDocument.Factory.parse(pFile);
			SysType[] serviceSystemArray = document.getProtocolIdentify().getServiceSystemArray();
			if (serviceSystemArray!=null && serviceSystemArray.length>0) {
				for (SysType sysType : serviceSystemArray) {
					registerMapping(sysType);
				}
			}
		} catch (XmlException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void registerMapping(SysType sysType){
		String sysId = sysType.getName();
		String serviceId = null;
		ServiceType[] services  = sysType.getServiceArray(); 
		// Each service registers every non-null protocol ID under this system's name and the
		// service's name.
		for (ServiceType serviceType : services) {
			serviceId = serviceType.getName();
			String[] protocols = serviceType.getProtocolIDArray();
			for (String protocol : protocols) {
				if (protocol != null) {
					// "req|resp" registers separate request and response protocols
					int index = protocol.indexOf("|");
					if (index==-1) {
						identifyManager.registerMapping(sysId, serviceId, protocol);
					}else {
						// For "A|B", index is 1, so req is "A" and resp is "B". Only the first bar
						// splits, so "A|B|C" gives resp "B|C".
						String req = protocol.substring(0, index);
						String resp = protocol.substring(index+1);
						identifyManager.registerMapping(sysId, serviceId, req, resp);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null in every case.
	 */
	List<com.dc.esb.monitor.impls.beans.ServiceSystem> parserXML (String xmlStr) {
		ProtocolIdentifyDocument document = null;
		try {
			document = (ProtocolIdentifyDocument) DocumentHelper.parseText(xmlStr);
		} catch (DocumentException e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	public void saveToFile(byte[] body){
		
		File file = new File(servicePath);
		if (!file.exists()){
			file.mkdirs();
		}
		OutputStream out = null;
		try {
			// servicePath already ends with a separator here, so the file lands inside the
			// directory chosen at load time.
			out = new FileOutputStream(new File(servicePath
					+ "serviceSystem.xml"));
			// Replaces any existing file with the whole body.
			out.write(body, 0, body.length);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
