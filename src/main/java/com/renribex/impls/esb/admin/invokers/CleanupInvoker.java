/*
 * Handles a clean-up admin request for one service. convert reads location and servicename from
 * the first commandData row of the page XML, remembers the location and returns the service name
 * as UTF-8 bytes. invoke sends those bytes to SystemAdminService through ConsumerClient, with
 * MXSD_DISTINCT_TO set to that location and the message type ADMIN_MESSAGE. getResponse then turns
 * the reply into page XML with a success or error ret field. convert has to run before the headers
 * are set, since the location passes through the instance field.
 */
package com.renribex.impls.esb.admin.invokers;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.framework.controller.util.UnPackXMLImp;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class CleanupInvoker implements ICompInvoker {

    private MyLog log = MyLogHelper.getFactory().getLog(CleanupInvoker.class);
    
    private String location = "";
	/**
	 * Per-instance timeout in milliseconds, replaced by the configured sleep time when that is
	 * non-zero.
	 */
	private long TIME = 10000;
	private ConsumerClient listener = ConsumerClient.getInstance();	

	/**
	 * Takes the target location and the service name from the page message.
	 * @param body
	 * @return the service name as bytes
	 */
	private byte[] convert(byte[] body) {
		byte[] msg = null;
		CompositeData cd = new CompositeData();
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		UnPackXMLImp unpack = new UnPackXMLImp();
		cd = unpack.streamToComps(in);
		if (this.log.isDebugEnabled()) {
			this.log.debug("AddServiceInvoker unpack msg from page to >> " + cd);
		}
		
		Array array = cd.getStruct("ROOT").getArray("commandData");
		CompositeData struct = array.getStruct(0);
		
		// Get properties from CompsiteData.
		String location = (String) struct.getField("location").getValue();
		// Kept in the field so invoke can address the request to this location after convert
		// returns.
		this.location = location;
		
		String serviceName = (String) struct.getField("servicename").getValue();
		if (this.log.isDebugEnabled()) {
			this.log.debug("clean up invalid resources of service "+serviceName+" in location "+location);
		}
		
		try {
			msg = serviceName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// On encoding failure msg stays null, and null is passed on as the message body.
			e.printStackTrace();
		}
		return msg;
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
			if(this.log.isDebugEnabled()) {
				this.log.debug("The response is "+responseStatus);
			}
			
			// Case-insensitive match on "true" only; any other reply text becomes the error field
			// value.
			if(responseStatus.equalsIgnoreCase("true")) {
				return successBack();
			}else {
				 return errorBack(responseStatus);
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

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		byte[] response = null;
		// Runs first because it sets this.location, which the headers below use.
		byte[] msg = convert(body);
		ConsumerClient listener = ConsumerClient.getInstance();	
		long time  = ESBConfig.getConfig().getSleepTime();
		if(time!=0){
			this.TIME = time;
		}
        headers.setProperty("MXSD_DISTINCT_TO", this.location);
        headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        
		try {
			response = listener.send("SystemAdminService",msg, TIME
					,headers );
		} catch (Exception e1) {    
			// Send failures are thrown to the caller, not turned into an error page.
			throw new AdminServiceException(e1);
		}
		return this.getResponse(response);
	}

}
