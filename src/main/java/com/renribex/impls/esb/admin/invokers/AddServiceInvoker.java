/*
 * Handles an add-service admin request from the page. convert parses the page XML, takes the first
 * commandData row, and builds key=value lines from its session count, node id, delivery mode and
 * name plus the address row found by addressid. invoke sends that text to SystemAdminService
 * through ConsumerClient, addressed by MXSD_DISTINCT_TO to the row's ESB location. It turns the
 * reply into page XML: "true" gives a success field, anything else an error field holding the
 * reply text. convert must run before the headers are set, because it stores the location in the
 * instance field ESBLOCATION that invoke reads.
 */
package com.renribex.impls.esb.admin.invokers;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.framework.controller.util.UnPackXMLImp;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DBProcessorImpls;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IDBProcessor;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AddServiceInvoker implements ICompInvoker {
	/**
	 * Static, so a non-zero configured sleep time replaces the 10000 ms default for every
	 * instance.
	 */
	private static long TIME = 10000;
	private IDBProcessor dbProcessor;
	private String ESBLOCATION;
	private MyLog log = MyLogHelper.getFactory().getLog(AddServiceInvoker.class);

	public AddServiceInvoker(){
		dbProcessor = DBProcessorImpls.getInstance();
		
	}
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		// Must come first, because convert sets ESBLOCATION, which the header below reads.
		byte[] msg = convert(body);
		ConsumerClient listener = ConsumerClient.getInstance();
		long time = ESBConfig.getConfig().getSleepTime();
		// A sleep time of 0 keeps whatever TIME already holds.
		if(time != 0){
			TIME = time;
		}
		// These properties are written into the caller's own headers object.
		headers.setProperty("MXSD_DISTINCT_TO", ESBLOCATION);
		headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		byte[] response = null;
		try {
			response = listener.send("SystemAdminService",msg, TIME ,headers);
		} catch (Exception e) {
			if(log.isDebugEnabled()){
				log.debug("AddServiceInvoker commiunicate error");
			}
			try {
				response = e.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {
			}
			// Any send failure reaches the caller as an AdminServiceException, not as an error
			// page.
			throw new AdminServiceException(e);
		}
		return getResponse(response);
	}
	
	/**
	 * Format message from page to properties.
	 * @param body
	 * @return
	 */
	private byte[] convert(byte[] body)throws AdminServiceException {
		CompositeData cd = new CompositeData();
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		UnPackXMLImp unpack = new UnPackXMLImp();
		cd = unpack.streamToComps(in);
		if (this.log.isDebugEnabled()) {
			this.log.debug("AddServiceInvoker unpack msg from page to >> " + cd);
		}
		
		// Only the first row of commandData is read; further rows are ignored.
		Array array = cd.getStruct("ROOT").getArray("commandData");
		CompositeData struct = array.getStruct(0);
		// Get properties from CompsiteData.
		Properties pro = new Properties();
		String esblocation = (String) struct.getField("esblocation").getValue();
		// Without an ESB location the request is refused; with one, a failed address query
		// refuses the request too.
		if(esblocation!=null&&!esblocation.equalsIgnoreCase("")){
		ESBLOCATION = esblocation;
		
		String sessionCount = (String) struct.getField("sessioncount").getValue();
		pro.setProperty("sessionCount", sessionCount);
		
		String nodeid = (String) struct.getField("nodeid").getValue();
		pro.setProperty("nodeid", nodeid);
		
		String deliverymode = (String) struct.getField("deliverymode").getValue();
		pro.setProperty("deliverymode", deliverymode);
		
		String serviceName = (String) struct.getField("name").getValue();
		pro.setProperty("name", serviceName);
		
		String addressid = (String) struct.getField("addressid").getValue();
		Map map=new HashMap();
		map.put("addressid", addressid);
		try {
			// The first row of the query result supplies the address settings; an empty result
			// makes get(0) throw, and only DBException is caught below.
			List list=dbProcessor.query("paddresswithid__query",map );
			map=(Map) list.get(0);
			Iterator it=map.keySet().iterator();
			while(it.hasNext()){
				String key=(String) it.next();
				String value=(String)map.get(key);
				
				// The url column holds the JNDI context factory, provider URL and queue connection factory separated by '#'.
				if(key.equalsIgnoreCase("url")){
					// For example "f#u#q" gives JNDIContextFactory f, ProviderURL u and
					// QueueConnectionFactory q; fewer than three parts throws
					// ArrayIndexOutOfBoundsException.
					String[] url = value.split("#");
					pro.setProperty("JNDIContextFactory", url[0]);
				    pro.setProperty("ProviderURL", url[1]);
				    pro.setProperty("QueueConnectionFactory", url[2]);
				} else {
				  // Other columns are copied under their own names and replace any entry set above
				  // under the same key.
				  pro.setProperty(key, value);
				}
			}
			// Properties.toString gives "{a=1, b=2}". Dropping the braces and turning commas into
			// newlines yields "a=1\n b=2", keeping the space after each comma and also splitting
			// any comma inside a value.
			String msg = pro.toString();
			msg = msg.substring(1,msg.length()-1);
			msg = msg.replaceAll(",", "\n");	
			return msg.getBytes("UTF-8");
		} catch (DBException e) {
			this.log.error("Query table PADDRESS for addressid = "+addressid+" error"+e);
			throw new AdminServiceException(e);
		} catch (UnsupportedEncodingException e) {
			// On this path the method falls through and returns null.
			e.printStackTrace();
		}
		
		}else {
			this.log.error("There is no ESB location in message form page");
			throw new AdminServiceException("There is no ESB location in message form page");
		}
		return null;
	}
	
	/**
	 * Get the response from message.
	 * @param res
	 */
	private byte[] getResponse(byte[] res) {
		if(res == null) {
			return this.errorBack("The response is null");
		}
		try {
			String responseStatus = new String(res,"UTF-8");
			// Only the text "true", ignoring case, counts as success; a reply with surrounding
			// whitespace is treated as an error.
			if(responseStatus.equalsIgnoreCase("true")) {
				return successBack();
			}else {
				 return errorBack(new String(res, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}
	
	/**
	 * Success back message.
	 * 
	 * */
	private byte[] successBack(){
		String typeList = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"<dcfs><page>" +
		"<piece><data>" +
		 "<![CDATA[<CompositeData name=\"ROOT\">" +
		 "<Field name=\"ret\" value=\"submit sucess\" type=\"\" length=\"\" scale=\"\"/>" +
		 "</CompositeData>]]></data></piece></page></dcfs>";
		
		// Encoded with the platform default charset, while errorBack uses UTF-8.
		return typeList.getBytes();
	}
	
	/**
     * Fail back message.
     * 
     * */
     private byte[] errorBack(String errorMsg){
		 try {
			String typeList = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<dcfs><page>" +
			"<piece><data>" +
			 "<![CDATA[<CompositeData name=\"ROOT\">" +
			 "<Field name=\"ret\" value=\"" + errorMsg + "\" type=\"\" length=\"\" scale=\"\"/>" +
			 "</CompositeData>]]></data></piece></page></dcfs>";
				return typeList.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}		
		return null;
	}

}
