/*
 * Holds, for this node, a mapping from system id to an IFlownoProcess implementation class and, on
 * node type 2, from service id to a system name. The single instance loads both maps once during
 * construction by sending an admin request through ConsumerClient and reading the reply.
 * updateTransLogFlowno then edits the class map entry by entry, and getSysInstance builds a fresh
 * processor from it on each call. A node whose type is neither 1 nor 2 loads nothing, so every
 * lookup there returns null.
 */
package com.dc.esb.journallog;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.journallog.interfaces.IFlownoProcess;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ClientTransLogFlownoCheck {
	private static MyLog logger =MyLogHelper.getFactory().getLog(ClientTransLogFlownoCheck.class);
	
	/**
	 * Lock object guarding only the first creation in getInstance.
	 */
	private static Object  object=new Object();
	
	private static ClientTransLogFlownoCheck instance = null;
	
	/**
	 * Written under this object's lock by updateTransLogFlowno but read without it by
	 * getSysInstance, hence the concurrent map.
	 */
	private Map<String,Class<IFlownoProcess>> configs = new ConcurrentHashMap<String,Class<IFlownoProcess>>();
	
	/**
	 * Filled only during construction and only when configType is "2".
	 */
	private Map<String,String> servicesysMap = new HashMap<String,String>();
	
	private String configType = "";
	
	private ClientTransLogFlownoCheck() {
		// Node type 1 becomes "1", 2 becomes "2", and anything else "", which makes
		// initTransLogFlowno return without loading.
		int nodetype = ESBConfig.getConfig().getNodeType();
		if (nodetype == 1) {
			configType = "1";
		} else if (nodetype == 2) {
			configType = "2";
		} else {
			configType = "";
		}
		initTransLogFlowno();
	}

	public static ClientTransLogFlownoCheck getInstance() {
		// The unlocked test skips locking once the instance exists; the locked test stops two
		// racing threads from both constructing it.
		if (instance == null) {
			synchronized (object) {
				if (instance == null) {
					instance = new ClientTransLogFlownoCheck(); 
	            }
			}
		}
		return instance;
	}
	

	/**
	 * 初始化所有流水号配置信息
	 */
	private void initTransLogFlowno() {
		  byte[] bytes = null;
		  DataSerializable data = new DataSerializable();
		  ConsumerClient client = ConsumerClient.getInstance();
		  logger.info("初始化前后端流水号配置信息...");
		  if (!configType.equals("1") && !configType.equals("2")) {
			  logger.info("此节点不是接入或接出节点，不需初始化前后端流水号配置信息");
			  return;
		  }
		  try {			  
			  data.setProperty("LocationId", ClientConfig.getInstance().getLocation());
			  data.setProperty("ConfigType", configType);
			  
			  Properties esbAppHeader=new Properties();
			  esbAppHeader.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			  esbAppHeader.setProperty("MXSD_ADMIN_SUB_TYPE", "TRANSLOGFLOWNO_INIT_COMMAND");
			  esbAppHeader.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
			  esbAppHeader.setProperty("MXSD_DISTINCT_TO", "adminSrv");			
			  // Sends the request to SystemAdminService with 6000 as the timeout argument; a null
			  // reply is turned into a MESSAGE text rather than an exception.
			  bytes = client.send(ESBConfig.getConfig().getProperty("cluster.identify"),"SystemAdminService",DataSerializable.toBytes(data),6000,esbAppHeader);			  
			  if (bytes == null) {
				  data = new DataSerializable();
				  data.setProperty("MESSAGE", "监控端无响应");
			  } else{
				  data = DataSerializable.toObject(bytes);				   
				  if (data == null){
					  data = new DataSerializable(); 
					  data.setProperty("MESSAGE", "转换对象错误"); 
				  }
			  }
			  if(logger.isDebugEnabled()){
				  logger.debug("初始化前后端流水号配置信息，结果：" + data.getProperty("MESSAGE"));
			  }
			  // Only a "success" reply, in any letter case, loads anything; any other message
			  // leaves both maps empty.
			  if(data.getProperty("MESSAGE").equalsIgnoreCase("success")){
				  // First list: rows whose configvalue is a class name loaded with Class.forName
				  // and stored under sysid. A name that cannot be loaded throws out of the loop,
				  // keeping rows already stored and skipping the rest, including the service list.
				  List<Map<String,String>> list = (List<Map<String,String>>)data.getList().get(0);
				  Class<IFlownoProcess> process = null;
				  for (Map<String,String> item : list) {
					  process = (Class<IFlownoProcess>)Class.forName(item.get("configvalue"));
					  if(process != null){
						  configs.put(item.get("sysid"), process);
					  }
					  process = null;
				  }
				  if(configType.equals("2")){
					  // Second list: rows mapping serviceid to name, read only on node type 2.
					  list = (List<Map<String,String>>)data.getList().get(1);
					  for (Map<String,String> item : list) {
						  servicesysMap.put(item.get("serviceid"), item.get("name"));
					  }
					  
				  }
			  }
			  }catch(IOException e){
				// Each listed checked failure is only logged, leaving the maps as filled so far.
				logger.error(e);
			  }catch(SAXException e){
					logger.error(e);
			  }catch(ParserConfigurationException e){
					logger.error(e);
			  }catch(JMSException e){
					logger.error(e);
			  }catch(UnknowServiceException e){
					logger.error(e);
			  }catch (NamingException e) {
					logger.error(e);
			  }catch (IllegalAppHeaderException e) {
					logger.error(e);
			  }catch (ClassNotFoundException e) {
					logger.error(e);
			  }
		}
	  /**
	   * 更新单条前后端流水号配置信息
	   * @param sysId
	   */
	  public synchronized void updateTransLogFlowno(String guidType,String sysId,String configValue){
		  if(guidType.equals("insert")){
				Class<IFlownoProcess> process = null;
				try {
					process = (Class<IFlownoProcess>)Class.forName(configValue);
				} catch (ClassNotFoundException e) {
					logger.error(e);
					process = null;
				}
				if(process != null){
					configs.put(sysId, process);
				}
			}
		  if(guidType.equals("update")){
			    configs.remove(sysId);
				Class<IFlownoProcess> process = null;
				try {
					process = (Class<IFlownoProcess>)Class.forName(configValue);
				} catch (ClassNotFoundException e) {
					logger.error(e);
					process = null;
				}
				if(process != null){
					configs.put(sysId, process);
				}
			}
		  if(guidType.equals("delete")){
				configs.remove(sysId);
			}
	  }
	  
	  
	  /**
	   * Returns a new instance per call, or null for a null or empty id, an unknown id, or a class
	   * that cannot be instantiated through its no-argument constructor.
	   */
	  public IFlownoProcess getSysInstance(String sysId){
		  IFlownoProcess result =null;
		  if (sysId != null && !"".equals(sysId)){
			  Class<IFlownoProcess> cls = configs.get(sysId);
			  try {
				  if(cls != null){
					  result = cls.newInstance();
				  }
			  } catch (InstantiationException e) {
				  logger.error(3);
			  } catch (IllegalAccessException e) {
				logger.error(3);
			  } 
		  } else {
			  return result;
		  }	
		  return result;
	  }
	  
	  /**
	   * Null for unknown ids and on any node other than type 2.
	   */
	  public String getServiceSysName(String serviceId){
		  String result =null;
		  result = servicesysMap.get(serviceId);
		  return result;
	  }	  
}
