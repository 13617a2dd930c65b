/*
 * Sends an outbound request message to the ESB and returns the reply. doComm reads SERVICE_CODE
 * and SERVICE_CHANNEL from the SYS_HEAD struct. It derives the target service name either from
 * SERVICE_CODE or from the configured rule through creatToServiceName. It then sends through an
 * MXSDCachableClient that wraps ConsumerClient.getInstance, using the configured wait time.
 * setConfig must run before doComm, because it fills in the wait time, the security switch and the
 * naming rule that doComm reads.
 */
package com.renribex.framework.adapter;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.security.impls.KeyStoreFactory;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.client.MXSDCachableClient;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.mxsdclient.IMXSDClient;

import java.util.Properties;

public class FrameworkESBAdapter implements Adapter {
	private static MyLog log = MyLogHelper.getFactory().getLog(FrameworkESBAdapter.class);
	/**
	 * Wait time passed to send; it stays 10000 unless setConfig finds a waittime attribute.
	 */
	private int time = 10000;
	private AdapterConfig config;
	private String  securitySwitch;
	/**
	 * Semicolon-separated field names; while it is null, the SERVICE_CODE value itself becomes the
	 * target name.
	 */
	private String  serviceCreatRule;   
	
	public Object doComm(Object arg0) {
		//取请求报文,构造客户端处理器，发送请求，返回响应
		CompositeData data = (CompositeData) arg0;
		Field  serviceNameField = data.getStruct("SYS_HEAD").getField("SERVICE_CODE");
		Field  serviceChannelField = data.getStruct("SYS_HEAD").getField("SERVICE_CHANNEL");
        // A missing or empty service code stops the call with an IllegalArgumentException before
        // anything is sent.
        if(serviceNameField ==  null ||serviceNameField.strValue().equals("")){
        	
        	log.info("SERVICE_CODE 不存在");
        	throw new IllegalArgumentException("SERVICE_CODE 不存在");
        }
       
        
        // The channel is optional; without it the sender name stays null and is passed to send as
        // null.
        String  fromServiceName = null;
        if(serviceChannelField == null || serviceChannelField.strValue().equals("")){
        	log.info("SERVICE_CHANNEL 不存在");
        }else{
        	fromServiceName  = serviceChannelField.strValue();
        	log.info("fromServiceName-->>" +fromServiceName);
        }
        
        String  toServiceName ="";
        // Example: with rule "A;B" and message fields A=x and B=y, the target becomes x_y; with no
        // rule, SERVICE_CODE is used unchanged.
        if(serviceCreatRule == null){
        	toServiceName = serviceNameField.strValue();
        }else{
        	toServiceName = this.creatToServiceName(serviceCreatRule, data);
        }
        
        if(log.isDebugEnabled()){
          log.debug("toServiceName --->>" +toServiceName);
        }
        
        IMXSDClient hander = null;
        IClientConfig  confg = null;
		try {
			hander = new MXSDCachableClient(ConsumerClient.getInstance());
			confg = ClientConfig.getInstance();
		} catch (Exception e1) {
			if(log.isErrorEnabled()) {
				log.error("adatper exception : " + e1);
			}
			e1.printStackTrace();
		}
			 
		hander.setConfig(confg);
		/********************* 安全加密，获取本地NodeID参数 **************
		 * 
		 * *若安全开关打开，则在发送参数中加入 
			 * Key:（MXSD_LOCAL_NODEID）业务方本地节点名称
			 * Value: 由KeyStoreFactory获取的本地节点ID
		 */
		CompositeData replyData = null;
		Properties appHeader = new Properties();
		String localNodeID = "";
		try {
			// Only the value on, in any letter case, adds the local node ID header; the switch is
			// null by default, which leaves the header empty.
			if("on".equalsIgnoreCase(securitySwitch)){
				localNodeID = getLocalNodeID();
				appHeader.setProperty("MXSD_LOCAL_NODEID", localNodeID);
			}
			// Any Throwable from sending is logged and swallowed, so the caller gets null instead
			// of an exception.
			replyData = (CompositeData)hander.send(fromServiceName,toServiceName,data,time,appHeader);
		} catch (Throwable e) {
			if(log.isErrorEnabled()) {
				log.error("adatper exception : " + e);
			}
			e.printStackTrace();
		}
		 
		return replyData;
	}

	public AdapterConfig getConfig() {
		return config;
	}

	public void setConfig(AdapterConfig config) {
		this.config = config;
		// A non-numeric waittime makes parseInt throw NumberFormatException out of setConfig.
		if (null != config.getAttribute("waittime")) {
			time = Integer.parseInt(config.getAttribute("waittime"));
		}
		
	    //安全加密开关
		if(null != config.getAttribute("securitySwitch")){
			securitySwitch =  config.getAttribute("securitySwitch");
		}	
		//toServiceName =  flag_1_flag_2......
		//用分号(;)区分每个  flag原子
		if(config.getAttribute("serviceCreatRule") != null){
			serviceCreatRule = config.getAttribute("serviceCreatRule");
		}
	}
	
	/**
	 * Joins the values of the rule's named top-level fields with underscores, in rule order. Empty
	 * names, for example from ";;", and fields absent from the message are skipped without leaving
	 * a gap. So rule "A;X;B" with no field X still gives valueA_valueB, and when nothing matches
	 * the result is the empty string.
	 */
	private String  creatToServiceName(String _rule, CompositeData _data){
		if(log.isDebugEnabled()){
			log.debug("adatper toServiceRule--> : " + _rule);
		}
		String   result = "";
		String[] ruleF = _rule.split(";");
		boolean  flag   = true;
		for(int i=0; i< ruleF.length; i++){
			String  singleF  = ruleF[i];
			if(!"".equals(singleF)){
				  Field  tempF  = _data.getField(singleF);
				  if(tempF != null){
					  String _value  =  _data.getField(singleF).getValue().toString();
					  if(flag){
						  result += _value ;
						  flag = false;
					   }else{
						  result += ("_" + _value );
					   }
				  }
			}
		}
		
		if(log.isDebugEnabled()){
			log.debug("Rule--->toServiceName--> : " + result.toString());
		}
		return result;
	}
	
	
	private static  String  getLocalNodeID(){
		String localNodeID = "";
		localNodeID = KeyStoreFactory.getInstance().getLocalNodeID();
		return localNodeID;
	}
}
