/*
 * Handles an admin request for parameter tables. It decodes the body into Properties, reads
 * TABLENAME, and loads flow-control rows, fault-provider rows or both from the ITokenDBPro given
 * by TokenDBProFactory. Each table is nested into the response Properties under its table name,
 * and the response is encoded as UTF-8 bytes. Decode and encode failures are logged and rethrown
 * as AdminServiceException. A fault-provider request can also replace the static
 * TokenKeywords.FAULT_LOCATION that other code reads.
 */
package com.dc.esb.monitor.view.monitor.beans;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.monitor.beans.flowserver.impl.ESBFaultProvInfo;
import com.dc.esb.monitor.view.monitor.beans.flowserver.impl.TokenDBProFactory;
import com.dc.esb.monitor.view.monitor.beans.flowserver.interfaces.ITokenDBPro;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.dc.esb.monitor.view.monitor.util.TokenTools;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ParameterInitInvoker implements ICompInvoker {
	private static MyLog log=MyLogHelper.getFactory().getLog(ParameterInitInvoker.class);
	
	/**
	 * 1.将ESB库中参数表中的参数信息查询出来,然后放置在Properties里面,
	 * 			将Properties存储到map里面,可以根据key来取得相应的数据
	 * 2.注意:此处返回的信息中为properties的属性,即压缩成byte的数据
	 */
	@Override
	public byte[] invoke(byte[] bytes, Properties properties)
			throws AdminServiceException {
		if (log.isDebugEnabled())
		{
			try
			{
				log.debug("ParameterInitInvoker the request body is:["+
					new String(bytes,"UTF-8")+"],the headers is:"+properties);
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}
		Properties pro=null;
		try
		{
			 pro=TokenTools.packProps(bytes);
		}
		catch(Throwable t)
		{
			if(log.isErrorEnabled())
				log.error("TokenTools.getByteToProperties() error", t);
			throw new AdminServiceException(t);
		}
		
		
		String type=pro.getProperty(TokenKeywords.TABLENAME);
		Properties responsePro=new Properties();
		
		ITokenDBPro tokenDB=TokenDBProFactory.getInstance().getTokenDBPro();
		// ALL loads both tables. An unknown or missing TABLENAME falls through every branch and
		// returns an encoded empty Properties.
		if(TokenKeywords.ALL.equals(type))
		{
			proESBFlowCtrl(tokenDB, responsePro);
			proESBFaultProv(tokenDB, responsePro);
		}
		else if(TokenKeywords.ESB_FLOW_CTRL.equals(type))
		{
			proESBFlowCtrl(tokenDB, responsePro);
		}
		else if(TokenKeywords.ESB_FAULT_PROV.equals(type))
		{
			proESBFaultProv(tokenDB, responsePro);
			
			// Only this branch reads FAULTLOCATION; a null or empty value leaves the current
			// static value unchanged.
			String faultLocation=pro.getProperty(TokenKeywords.FAULTLOCATION);
			if(faultLocation!=null&&!"".equals(faultLocation))
			{
				TokenKeywords.FAULT_LOCATION=faultLocation;
			}
			
		}
		
		byte[] result=null;
		try
		{
		result=TokenTools.unpackProps(responsePro, "UTF-8");
		}
		catch(Throwable t)
		{
			if(log.isErrorEnabled())
			{
				log.error(
						"TokenTools.getPropertyToByte() error", t);
			}
			throw new AdminServiceException(t);
			
		}
		return result;
	}
	
	/**
	 * Puts a Properties under ESB_FLOW_CTRL that holds two entries: TOKEN_INFO, with one nested
	 * Properties per flow-control row, and TOKEN_PRIORITY, with one priority row per entry.
	 */
	public void proESBFlowCtrl(ITokenDBPro tokenDB,Properties responsePro)
	{
		Properties flow_ctrl=new Properties();
		List<Map<String, String>> list=tokenDB.selectAllESBFlowCtrl();
		Properties prop=null;
		
		prop=new Properties();
		for(int i=0;i<list.size();i++)
		{
			Map<String, String> info=list.get(i);
			Properties inProp=new Properties();
			
			// Properties rejects null values, so a row whose map lacks any of these columns makes
			// setProperty throw NullPointerException.
			inProp.setProperty(TokenKeywords.DIMENSION, info.get("dimension"));
			inProp.setProperty(TokenKeywords.KEYWORD, info.get("keyword"));
			inProp.setProperty("MAX", info.get("max"));
			inProp.setProperty(TokenKeywords.MULTI_DATE, info.get("inMultiDate"));
			inProp.setProperty(TokenKeywords.DATE, info.get("inDate"));
			inProp.setProperty(TokenKeywords.WEEK, info.get("inWeek"));
			inProp.setProperty(TokenKeywords.MONTH, info.get("inMonth"));
			inProp.setProperty(TokenKeywords.YEAR, info.get("inYear"));
			
			
			// Rows are keyed by their list index as a string; with three rows the keys are "0",
			// "1" and "2", in query order.
			prop.put(String.valueOf(i), inProp);
		}
		flow_ctrl.put(TokenKeywords.TOKEN_INFO, prop);
		
		List<Map<String, String>> list2=tokenDB.selectFlowCtrolPriority();
		Properties priority=new Properties();		
		for(int i=0;i<list2.size();i++)
		{
			Map<String,String> dimensionMap=list2.get(i);
			// Priority rows are stored as the raw Map objects, not converted into Properties as
			// the token rows are.
			priority.put(i+"", dimensionMap);
		}
		flow_ctrl.put(TokenKeywords.TOKEN_PRIORITY, priority);
		
		responsePro.put(TokenKeywords.ESB_FLOW_CTRL, flow_ctrl);
		
	}
	/**
	 * Puts a Properties under ESB_FAULT_PROV with one entry per fault-provider row, keyed by index
	 * and holding the service id and fault flag.
	 */
	public void proESBFaultProv(ITokenDBPro tokenDB,Properties responsePro)
	{
		List list=tokenDB.selectAllESBFaultProvList();
		
		Properties prop=null;
		prop=new Properties();
		for(int i=0;i<list.size();i++)
		{
			// The list is raw, so each element is cast here; an element of another type throws
			// ClassCastException.
			ESBFaultProvInfo info=(ESBFaultProvInfo)list.get(i);
			Properties inProp=new Properties();
			
			inProp.setProperty(TokenKeywords.SERVICEID, info.getServiceID());
			inProp.setProperty(TokenKeywords.FAULT_FLAG, info.getFaultFlag());
			
			prop.put(String.valueOf(i), inProp);
		}
		
		responsePro.put(TokenKeywords.ESB_FAULT_PROV, prop);
	}
	
	public static void main(String[] args)
	{
		// Sets the install-path system property before invoking, with a null body and null
		// headers.
		System.setProperty("com.dc.install_path","E:\\esb\\20140311\\StandAlone\\configs\\console_conf");
		ParameterInitInvoker initInvoker=new ParameterInitInvoker();
		try {
			initInvoker.invoke(null, null);
		} catch (AdminServiceException e) {
			e.printStackTrace();
		}
	}
}
