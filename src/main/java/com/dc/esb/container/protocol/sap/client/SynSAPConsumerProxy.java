/*
 * Calls one SAP remote function synchronously over JCo. It turns a map taken from the message
 * context into the function's import, changing and table parameters, and returns the exported
 * values as a map. start builds the logon and pool properties and stores them under the config ID
 * in a provider shared by every instance. send then looks up the destination by that same ID, so
 * start must run before send, and again after any stop.
 */
package com.dc.esb.container.protocol.sap.client;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.sap.SAPBaseConfig;
import com.dc.esb.container.protocol.sap.SAPDataHandler;
import com.dc.esb.container.protocol.sap.SAPProtocolConfig;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SynSAPConsumerProxy implements ConnectorProxy {
	private MyLog log = MyLogHelper.getFactory().getLog(SynSAPConsumerProxy.class);
	private boolean isStarted = false;

	private SAPProtocolConfig config;

	private String repositoryName;

	private String functionName;

	/**
	 * Static, so one provider is registered with JCo once per class loader. It holds the
	 * properties of every started proxy, keyed by config ID.
	 */
	private static CustomDestinationDataProvider provider = null;

	public SynSAPConsumerProxy(SAPProtocolConfig config) {
		super();
		this.config = config;
		this.repositoryName = config.getRepository();
		this.functionName = config.getFunctionName();
	}

	public boolean isStarted() {
		return isStarted;
	}
	public Object receive(IBaseContext context) throws IOException {
		// Returns null; replies come back from send instead.
		return null;
	}
	public Object send(IBaseContext context) throws IOException {
		// Before start, or after stop, the context also gets error code ESB-E-000043 besides the
		// exception.
		if (!isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}
		Map<String, Object> result = null;
		try {
			// The ID must match the key under which start stored the properties in the provider.
			JCoDestination dest = JCoDestinationManager.getDestination(config
					.getID());
			JCoRepository repository = dest.getRepository();
			JCoFunction function = repository.getFunction(functionName);
			// A missing function is raised inside the try, so callers see it as an IOException
			// like every other failure.
			if (function == null)
				throw new RuntimeException(
						"Function does not exists in SAP system.");
			Object data = ContextDataHelper
					.drawOriginalObject(context);
			Map<String, Object> keyValueData = null;
			// Only a Map payload is accepted; any other type, including null, is rejected.
			if (data instanceof Map) {
				keyValueData = (Map<String, Object>) data;
			} else {
				throw new Exception("不支持的数据格式！");
			}

			JCoParameterList importData = function.getImportParameterList();
			JCoParameterList importChangingData = function
					.getChangingParameterList();
			JCoParameterList importTableData = function.getTableParameterList();
			SAPDataHandler.writeData(importData, importChangingData,
					importTableData, keyValueData);

			if(log.isDebugEnabled()) log.debug("开始发送数据到sap系统");
			function.execute(dest);
			// The changing and table lists are read again after execute, so the result holds the
			// values SAP returned rather than those written above.
			JCoParameterList exportDara = function.getExportParameterList();
			JCoParameterList exportChangingData = function
					.getChangingParameterList();
			JCoParameterList tableData = function.getTableParameterList();

			result = SAPDataHandler.readParameListData(exportDara,
					exportChangingData, tableData);
			return result;
		} catch (Throwable e) {
			log.error("sap接出协议发送数据失败",e);
			throw new IOException("sap接出协议发送数据失败", e);
		}
	}
	public void start() throws ConnectException {
		if (isStarted()) {
			return;
		}
		SAPBaseConfig baseConfig = config.getBaseConfig();
		// Pool capacity comes from the config, while the peak limit below is fixed at 10 whatever
		// the pool size.
		int max_connections = config.getConnectionPoolsize();

		Properties connectProperties = new Properties();
		connectProperties.setProperty(DestinationDataProvider.JCO_ASHOST,
				baseConfig.getAshost());
		connectProperties.setProperty(DestinationDataProvider.JCO_SYSNR,
				baseConfig.getSysnr());
		connectProperties.setProperty(DestinationDataProvider.JCO_CLIENT,
				baseConfig.getClient());
		connectProperties.setProperty(DestinationDataProvider.JCO_USER,
				baseConfig.getUser());
		connectProperties.setProperty(DestinationDataProvider.JCO_PASSWD,
				baseConfig.getPasswd());
		connectProperties.setProperty(DestinationDataProvider.JCO_POOL_CAPACITY
				, String.valueOf(max_connections));
		connectProperties.setProperty(DestinationDataProvider.JCO_PEAK_LIMIT
				, "10");
		connectProperties.setProperty("jco.client.lang", "ZH");
		
		// The repository destination is set only when a non-empty repository name is configured;
		// otherwise the property is left unset.
		if (repositoryName!=null&&!repositoryName.equals("")) {
			connectProperties.setProperty("jco.destination.repository_destination"
					, repositoryName);
		}

		// one provider is registered with JCo for all destinations
		if (provider == null) {
			provider = new CustomDestinationDataProvider();
			Environment.registerDestinationDataProvider(provider);
		}

		// A second start with the same ID from another instance replaces the earlier properties.
		provider.addDestinationProperties(config.getID(), connectProperties);

		
		isStarted = true;
	}

	public void stop() throws ConnectException {
		if (!isStarted()) {
			return;
		}
		// The entry is removed by ID, so any other started proxy sharing this ID loses it too.
		provider.removeDestinationProperties(config.getID());
		isStarted = false;
	}

	class CustomDestinationDataProvider implements DestinationDataProvider {
		private Map providers;

		public CustomDestinationDataProvider() {
			providers = new HashMap();
		}

		public Properties getDestinationProperties(String destName) {

			if (destName == null)
				throw new NullPointerException("请指定目的名称");
			// An empty map raises IllegalStateException, while a name missing from a non-empty map
			// returns null.
			if (providers.size() == 0)
				throw new IllegalStateException("请加入一个目的连接参数属性给提供者");
			return (Properties) providers.get(destName);
		}

		/**
		 * Returning false tells JCo this provider never reports property changes, in line with the
		 * listener it refuses below.
		 */
		public boolean supportsEvents() {

			return false;
		}

		public void addDestinationProperties(String destName, Properties props) {

			providers.put(destName, props);
		}

		public void removeDestinationProperties(String destName) {

			providers.remove(destName);
		}

		public void setDestinationDataEventListener(
				DestinationDataEventListener arg0) {
			throw new UnsupportedOperationException();
		}

	}

}
