/*
 * Sends a web service deploy command to the container named by "containername" and, on success,
 * copies the reply's "fix" and "wsdl" into the shared map. It supplies invokeRequest and
 * invokeResponse to InvokerImpl. invokeRequest builds a header aimed at that container and passes
 * "containerobject" as the message body to updateContainer. updateContainer returns "success" or
 * the error text.
 */
package com.dc.esb.monitor.view.monitor.chainimpl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.monitor.util.TokenTools;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WebServiceContainerDeployInvoker extends InvokerImpl {

	static MyLog logger = MyLogHelper.getFactory().getLog(
			WebServiceContainerDeployInvoker.class);

	protected String invokeRequest(Map map) {

		String result = "success";

		if (logger.isDebugEnabled()) {
			logger.debug("向容器执行ws部署命令, map:\n" + map.toString());
		}

		String containerName = (String) map.get("containername");

		// Sent as the message body as it is, serialized as UTF-8.
		Properties containerInfo = (Properties) map.get("containerobject");

		Properties header = new Properties();
		header.setProperty("MXSD_ADMIN_SUB_TYPE",
				"SENDCONTROLCOMMAND");
		header.setProperty("MXSD_ADMIN_SUB_TYPE_DESTINATION",
				"DEPLOY_WEBSERVICE_COMMAND");
		header.setProperty("MXSD_DISTINCT_TO", containerName);

		result = updateContainer(header, containerInfo,map);
		return result;
	}

	protected String invokeResponse(Map map) {
		return "success";
	}

	/**
	 * Result cases: a reply whose MESSAGE is not "success" (case ignored) returns that message. A
	 * missing reply, including one lost to an IOException when sending, returns the fixed
	 * container-no-response text. A decoding exception returns its message.
	 */
	private String updateContainer(Properties header, Properties prop,Map map) {
		String result = "success";
		IManageComponent manager = ManagerFactory.getManager();
		byte[] ret = null;
		try {
			ret = manager.process(TokenTools.unpackProps(prop, "UTF-8"), header);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			if (ret != null) {
				Properties retProp = TokenTools.packProps(ret);
				String retStr = retProp.getProperty("MESSAGE");
				if (!retStr.equalsIgnoreCase("success")) {
					result = retStr;
				}else{
					// These are the keys WebServiceDBInvoker reads; a null property is stored as a
					// null value in the map.
					map.put("fix", retProp.getProperty("fix"));
					map.put("wsdl", retProp.getProperty("wsdl"));
				}
			} else {
				result = "注册的容器无响应";
			}
		} catch (UnsupportedEncodingException e) {
			result = e.getMessage();
		} catch (InvalidPropertiesFormatException e) {
			result = e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			result = e.getMessage();
			e.printStackTrace();
		} catch (SAXException e) {
			result = e.getMessage();
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			result = e.getMessage();
			e.printStackTrace();
		}
		return result;
	}

}
