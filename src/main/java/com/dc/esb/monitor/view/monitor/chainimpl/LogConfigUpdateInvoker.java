/*
 * A chain link that pushes a location's log4j configuration, taken from the inserted columns in
 * the shared map, to that location's manage component. invokeRequest packs LocationId, ConfigType
 * and ConfigInfo into a DataSerializable. It then sends the bytes with a LOGCONFIG_UPDATE_COMMAND
 * admin header addressed to the same location. The step's result is "success" unless the send
 * throws.
 */
package com.dc.esb.monitor.view.monitor.chainimpl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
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

public class LogConfigUpdateInvoker extends InvokerImpl {
	static MyLog logger = MyLogHelper.getFactory().getLog(LogConfigUpdateInvoker.class);


	protected String invokeRequest(Map map) {
		String result = "success";
		Map<String, String> processColumns = (Map<String, String>) map
				.get("db_processcolumns");
		// db_processcolumns must be present; a missing key leaves that value null.
		String locationId = processColumns.get("LocationId");
		String configType = processColumns.get("ConfigType");
		String configInfo = processColumns.get("ConfigInfo");
		// The guard skips building the message string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("更新日志配置信息,locationid:" + locationId + " configinfo:"
					+ configInfo);
		}

		// 生成消息体
		DataSerializable ds = new DataSerializable();
		ds.setProperty("LocationId", locationId);
		ds.setProperty("Log4jConfigType", configType);
		ds.setProperty("Log4jConfigContent", configInfo);

		byte[] data = DataSerializable.toBytes(ds);

		// 发送消息到对应的管理组件
		Properties header = new Properties();
		header
				.setProperty("MXSD_MSG_TYPE",
						"ADMIN_MESSAGE");
		header.setProperty("MXSD_ADMIN_SUB_TYPE",
				"LOGCONFIG_UPDATE_COMMAND");
		// The command goes to the location named in the row itself.
		header.setProperty("MXSD_DISTINCT_TO", locationId);
		IManageComponent manager = ManagerFactory.getManager();
		byte[] ret = null;

		// There is no catch here, so an unchecked exception from process leaves invoke without
		// marking the map failed.
		ret = manager.process(data, header);

		return result;
	}

	
	protected String invokeResponse(Map map) {
		return "success";
	}

	/**
	 * Sends a property set to the local manager. On a success MESSAGE it copies the reply's fix
	 * and wsdl values into responseMap. Otherwise it returns the MESSAGE text, the no-response
	 * text or the exception message.
	 */
	private String updateContainer(Properties header, Properties prop,
			Map responseMap) {
		String result = "success";

		IManageComponent manager = ManagerFactory.getManager();
		byte[] ret = null;
		try {
			ret = manager.process(TokenTools.unpackProps(prop, "UTF-8"), header);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (ret != null) {
				Properties retProp = TokenTools.packProps(ret);
				String retStr = retProp.getProperty("MESSAGE");
				if (!retStr.equalsIgnoreCase("success")) {
					result = retStr;
				} else {
					responseMap.put("fix", retProp.getProperty("fix"));
					responseMap.put("wsdl", retProp.getProperty("wsdl"));
				}
			} else {
				result = "注册的容器无响应";
			}
		} catch (UnsupportedEncodingException ex) {
			result = ex.getMessage();
		} catch (InvalidPropertiesFormatException ex) {
			result = ex.getMessage();
			ex.printStackTrace();
		} catch (IOException ex) {
			result = ex.getMessage();
			ex.printStackTrace();
		} catch (SAXException ex) {
			result = ex.getMessage();
			ex.printStackTrace();
		} catch (ParserConfigurationException ex) {
			result = ex.getMessage();
			ex.printStackTrace();
		}

		return result;
	}
}
