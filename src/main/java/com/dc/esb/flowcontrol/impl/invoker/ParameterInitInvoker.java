/*
 * Initializes flow control and fault parameters on this server, either from a saved local file or
 * from the admin service. invoke checks esb.management. When it is not "true", it loads
 * flowctrl_conf.xml from conf/flowcontrol/autobak under the install root with
 * TokenClientConfig.loadFlowControlConf and applies it. Otherwise it serializes the request, sends
 * it to the remote service with retries, and routes the parsed reply by TABLENAME to
 * proESBFlowCtrl and proESBFaultProv. saveToFile writes to the same autobak file path that the
 * local branch reads.
 */
package com.dc.esb.flowcontrol.impl.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.ESBFaultProvInfos;
import com.dc.esb.flowcontrol.impl.TokenServerConfig;
import com.dc.esb.flowcontrol.impl.TokenServerContainerInit;
import com.dc.esb.flowcontrol.impl.client.TokenClientConfig;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.dc.esb.flowcontrol.interfaces.ITokenDispatchInvoker;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.client.IClientConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 服务端 <br/>
 * 流程控制参数的初始化 <br/>
 */
public class ParameterInitInvoker implements ITokenDispatchInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ParameterInitInvoker.class);

	@Override
	public Properties invoke(Properties properties) {

		Properties replyProps = null;
		
		if (log.isDebugEnabled()) {
			log.debug("ParameterInitInvoker request Properties: " + properties);
		}
		
		String esbmanagement = ESBConfig.getConfig().getProperty("esb.management");
		if (esbmanagement == null || "".equals(esbmanagement)) {
			// 默认是管理端
			esbmanagement = "true";
		}
		
		// The comparison ignores case, so "TRUE" also selects the remote request.
		if (!esbmanagement.equalsIgnoreCase("true")) {
			FileInputStream in = null;
			File fCfg = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + 
					"conf" + File.separator + "flowcontrol" + File.separator + "autobak", "flowctrl_conf.xml");
			try {
				in = new FileInputStream(fCfg);
				replyProps = TokenClientConfig.loadFlowControlConf(in);
				// 将获取到的参数起作用
				this.proESBFlowCtrl(replyProps);
			} catch (FileNotFoundException e) {
				// A missing file is logged and the method returns null, leaving the parameters
				// unapplied.
				log.error(e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						log.error(e);
					}
				}
			}
			return replyProps;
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

		// With no table given, ALL is written into the caller's own Properties object, and the
		// same value selects the handlers at the end.
		if (!properties.containsKey(TokenKeywords.TABLENAME)) {
			properties.setProperty(TokenKeywords.TABLENAME,
					TokenKeywords.ALL);
		}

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

		String remoteSeviceName = TokenServerConfig.getConfig()
				.getRemoteServiceName();

		try {
			// The loop makes up to five sends and stops at the first non-null reply. Because the
			// try encloses the whole loop, an exception ends all remaining attempts.
			for (int i = 0; i < 5; i++) {
				log.info("流控服务器获取令牌信息，number:" + i);
				Properties header = new Properties();
				header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				header.setProperty("MXSD_ADMIN_SUB_TYPE",
						"FLOWCONTROLINITCOMMAND");
				header.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
				header.setProperty("MXSD_DISTINCT_TO", "adminSrv");
				// The remote service name is passed both as the first argument and as the service
				// name, with 30 * 1000 = 30000 as the timeout argument.
				replyData = hander.send(remoteSeviceName,
						remoteSeviceName, sendBytes, 30 * 1000, header);
				if (replyData != null) {
					break;
				}
			}
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("adatper exception : ", e);
			}
		}

		if(log.isDebugEnabled()){
			log.debug("The response value is: "
					+ (replyData != null ? new String(replyData) : "null"));
		}

		replyProps = null;
		try {
			replyProps = TokenTools.packProps(replyData); // 将返回的byte转为
															// java.util.Properties
		} catch (Throwable t) {
			if (log.isErrorEnabled()) {
				log.error("packProps exception : ", t);
			}
		}

		String type = properties.getProperty(TokenKeywords.TABLENAME);
		// With ALL, flow control is applied before the fault table; both steps skip a null
		// replyProps.
		if (TokenKeywords.ALL.equals(type)) {
			proESBFlowCtrl(replyProps);
			proESBFaultProv(replyProps);
		} else if (TokenKeywords.ESB_FLOW_CTRL.equals(type)) {
			proESBFlowCtrl(replyProps);
		} else if (TokenKeywords.ESB_FAULT_PROV.equals(type)) {
			proESBFaultProv(replyProps);
		}

        // The parsed reply is returned to the caller, or null when nothing came back or parsing
        // failed.
        return replyProps;
	}

	/**
	 * 根据返回的参数初始化令牌服务容器并保存
	 */
	private static void proESBFlowCtrl(Properties replyProps) {
		if (replyProps == null) {
			return;
		}
		TokenServerConfig conf = (TokenServerConfig) TokenServerConfig
				.getConfig();
		// The container is built from the reply using the configured callback time and period, and
		// ParameterUpdateInvoker.save is called only after that.
		TokenServerContainerInit.initTokenServerContainer(replyProps,
				conf.getTokenCallbackTime(), conf.getTokenCallbackPeriod());
		ParameterUpdateInvoker.save();
	}

	/**
	 * 接收的数据样例： <br/>
	 * <!--id,TABLENAME,FAULT_FLAG--> <br/>
	 * 
	 * <information> <br/>
	 * <ESB_FAULT_PROV> <br/>
	 * <int_0> <br/>
	 * <property name="SERVICEID">Fault0021601</property> <br/>
	 * <property name="FAULT_FLAG">1</property> <br/>
	 * </int_0> <br/>
	 * </ESB_FAULT_PROV> <br/>
	 * </information> <br/>
	 * 
	 * 解析返回的参数表(ESB_FAULT_PROV)
	 */
	private void proESBFaultProv(Properties properties) {
		if (properties == null) {
			return;
		}
		// Entries are read by keys "0" to size - 1, each holding SERVICEID and FAULT_FLAG, so a
		// table of three entries sets three flags.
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
	
	/**
	 * Stand-alone check that parses a flowctrl_conf.xml in a fixed test directory and prints the
	 * resulting Properties.
	 */
	public static void main(String[] args) {
		FileInputStream in = null;
		File fCfg = new File("E:\\test" + File.separator + 
				"conf" + File.separator + "flowcontrol", "flowctrl_conf.xml");
		try {
			in = new FileInputStream(fCfg);
			Properties replyProps = TokenClientConfig.loadFlowControlConf(in);
			System.out.println(replyProps);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.error(e);
				}
			}
		}
	}
	
	private void saveToFile(byte[] data) {
		// The directory is created if missing, then data replaces the file at the path the
		// non-management branch reads. Write errors are printed, not thrown.
		String autobakDir = ESBConfig.getConfig().getInstallRoot() + File.separator + 
				"conf" + File.separator + "flowcontrol" + File.separator + "autobak";
		File fileDir_bak = new File(autobakDir);
		if (!fileDir_bak.exists()) {
			fileDir_bak.mkdirs();
		}
		FileOutputStream baos = null;
		try {
			baos = new FileOutputStream(autobakDir + File.separator + "flowctrl_conf.xml");
			baos.write(data);
			baos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
