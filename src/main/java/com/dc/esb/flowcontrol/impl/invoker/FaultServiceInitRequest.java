/*
 * Asks the admin service for the fault table and loads each service's fault flag into
 * ESBFaultProvInfos. invoke fills in request defaults and serializes the Properties with
 * TokenTools.unpackProps. It then sends them as an admin message, parses the reply with
 * TokenTools.packProps and hands the parsed table to proESBFaultProv. Failures in config lookup,
 * serialization, sending and parsing are logged rather than thrown, so each later stage goes on
 * with a null value.
 */
package com.dc.esb.flowcontrol.impl.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.ESBFaultProvInfos;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IClientConfig;

import java.io.IOException;
import java.util.Properties;

/**
 * 错误报文平台，向管理端请求错误报文参数并进行初始化 <br/>
 */
public class FaultServiceInitRequest implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			FaultServiceInitRequest.class);

	@Override
	public byte[] invoke(byte[] body, Properties properties)
			throws AdminServiceException {

		if(log.isDebugEnabled()){
			log.debug("FaultServiceInitRequest request Properties: " + properties);
		}

		IClientConfig confg = null;

		try {
			confg = ClientConfig.getInstance();
		} catch (Throwable t) {
			if (log.isErrorEnabled()) {
				log.error("get client configuration failed : ", t);
			}
		}

		ConsumerClient hander = ConsumerClient.getInstance();
		
		hander.setConfig(confg);
		
		if (properties == null) {
			properties = new Properties();
		}

		// The table defaults to ESB_FAULT_PROV only when the caller gave none. The same key
		// decides at the end whether the reply is applied, so with another table name the reply is
		// parsed but not applied.
		if (!properties.containsKey(TokenKeywords.TABLENAME)) {
			properties.setProperty(TokenKeywords.TABLENAME,
					TokenKeywords.ESB_FAULT_PROV);
		}
		// FaultLocation carries this client's configured location in the request body.
		properties.setProperty("FaultLocation", confg.getLocation());

		byte[] sendBytes = null;
		try {
			sendBytes = TokenTools.unpackProps(properties, "UTF-8"); // java.util.Properties
																		// 转byte
																		// 的工具
		} catch (IOException e1) {
			if (log.isErrorEnabled()) {
				log.error(e1);
			}
		}

		byte[] replyData = null;

		String remoteSeviceName = "SystemAdminService";

		// These header fields mark the body as an admin message of sub type FLOWCONTROLINITCOMMAND
		// addressed to adminSrv, with no cluster notification.
		Properties header = new Properties();
		header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		header.setProperty("MXSD_ADMIN_SUB_TYPE", "FLOWCONTROLINITCOMMAND");
		header.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
		header.setProperty("MXSD_DISTINCT_TO", "adminSrv");

		try {
			String cluster = ESBConfig.getConfig()
					.getProperty("cluster.identify");
			// The request goes to SystemAdminService in the cluster named by cluster.identify,
			// with 30 * 1000 = 30000 as the timeout argument. Any failure here leaves replyData
			// null.
			replyData = hander.send(cluster, remoteSeviceName,
					sendBytes, 30 * 1000, header);
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("adatper exception : ", e);
			}
		}

		if(log.isDebugEnabled()){
			log.debug("The response value is: "
					+ (replyData != null ? new String(replyData) : "null"));
		}

		Properties replyProps = null;
		try {
			// A null or unparsable reply leaves replyProps null, and then no table is applied
			// below.
			replyProps = TokenTools.packProps(replyData); // 将返回的byte转为
															// java.util.Properties
		} catch (Throwable t) {
			if (log.isErrorEnabled()) {
				log.error("packProps exception : ", t);
			}
		}

		String type = properties.getProperty(TokenKeywords.TABLENAME);
		if (replyProps != null && TokenKeywords.ESB_FAULT_PROV.equals(type)) {
			proESBFaultProv(replyProps);
		}
		// The result is null in every case; the only effect of the call is the change to
		// ESBFaultProvInfos.
		return null;
	}

	/**
	 * 接收的数据样例： <br/> 
	 * <!--id,TABLENAME,FAULT_FLAG--> <br/>
	 * 
	 * <information> <br/>
	 * 	<ESB_FAULT_PROV> <br/>
	 * 		<int_0> <br/>
	 * 			<property name="SERVICEID">Fault0021601</property> <br/>
	 * 			<property name="FAULT_FLAG">1</property> <br/>
	 * 		</int_0> <br/>
	 * 	</ESB_FAULT_PROV> <br/>
	 * </information> <br/>
	 * 
	 * 解析返回的参数表(ESB_FAULT_PROV)
	 */
	private void proESBFaultProv(Properties properties) {
		// The reply table holds entries keyed "0", "1" and so on up to size - 1, each a Properties
		// with SERVICEID and FAULT_FLAG. With two entries the loop reads keys "0" and "1" and sets
		// two flags.
		Properties ESB_FAULT_PROV = (Properties) properties
				.get(TokenKeywords.ESB_FAULT_PROV);

		int length = ESB_FAULT_PROV.size();
		for (int i = 0; i < length; i++) {
			Properties inProp = (Properties) ESB_FAULT_PROV.get(String
					.valueOf(i));
			String serviceID = inProp.getProperty(TokenKeywords.SERVICEID);
			String faultFlag = inProp.getProperty(TokenKeywords.FAULT_FLAG);
			ESBFaultProvInfos.setFaultFlag(serviceID, faultFlag);
		}
	}
}
