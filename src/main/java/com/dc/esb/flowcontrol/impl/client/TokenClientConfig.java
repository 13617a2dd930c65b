package com.dc.esb.flowcontrol.impl.client;

import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.interfaces.ITokenClientConfig;
import com.renribex.impls.esb.ESBConfig;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 流控客户端配置：各项取自应用的 ESBConfig（conf/mxsd_process.properties）
 */
public class TokenClientConfig implements ITokenClientConfig {

	/**
	 * Made on first call under the class lock; each getter asks ESBConfig on every call instead of
	 * caching.
	 */
	private static TokenClientConfig config = null;

	private TokenClientConfig() {
	}

	public static synchronized ITokenClientConfig getConfig() {
		if (config == null) {
			config = new TokenClientConfig();
		}
		return config;
	}

	/**
	 * 读取 ParameterUpdateInvoker.save() 写下的本地备份（flowctrl_conf.xml），还原为
	 * 流控服务器返回的参数结构：ESB_FLOW_CTRL 下的 TOKEN_PRIORITY 与 TOKEN_INFO。
	 * A backup that is not well-formed XML is an unchecked error, as ParameterInitInvoker catches
	 * only the missing file.
	 */
	public static Properties loadFlowControlConf(InputStream in) {
		Document doc;
		try {
			doc = new SAXReader().read(in);
		} catch (DocumentException e) {
			throw new IllegalStateException("flowctrl_conf.xml: " + e.getMessage(), e);
		}
		Element root = doc.getRootElement();
		Properties priority = new Properties();
		// A missing or blank priority element leaves TOKEN_PRIORITY empty.
		String priorityText = root.elementText("priority");
		if (priorityText != null && priorityText.trim().length() > 0) {
			// Entries are split on ';' and each is name|used, e.g. "channel|true;service" gives
			// priority 0 for channel with USED true and priority 1 for service with USED false.
			String[] items = priorityText.split(";");
			for (int i = 0; i < items.length; i++) {
				String[] nameAvailable = items[i].split("\\|");
				Properties one = new Properties();
				one.setProperty(TokenKeywords.DIMENSION, nameAvailable[0]);
				one.setProperty("PRIORITY", String.valueOf(i));
				// An entry without '|' is stored as not used.
				one.setProperty("USED", nameAvailable.length > 1 ? nameAvailable[1] : "false");
				// Keyed by the entry's position as text, "0", "1", ...
				priority.put(String.valueOf(i), one);
			}
		}
		Properties tokenInfo = new Properties();
		Element dimensions = root.element("dimensions");
		// Without a dimensions element TOKEN_INFO stays empty.
		if (dimensions != null) {
			for (Iterator<?> d = dimensions.elementIterator("dimension"); d.hasNext();) {
				Element dimension = (Element) d.next();
				for (Iterator<?> k = dimension.elementIterator("keyword"); k.hasNext();) {
					Element keyword = (Element) k.next();
					Properties one = new Properties();
					// The dimension and keyword names and tokenTotal must be present, because a
					// null value makes setProperty throw NullPointerException.
					one.setProperty(TokenKeywords.DIMENSION, dimension.attributeValue("name"));
					one.setProperty(TokenKeywords.KEYWORD, keyword.attributeValue("name"));
					one.setProperty(TokenKeywords.MAX, keyword.elementTextTrim("tokenTotal"));
					// The period parts may be missing; text() turns them into empty strings.
					one.setProperty(TokenKeywords.MULTI_DATE, text(keyword, "MultiDate"));
					one.setProperty(TokenKeywords.DATE, text(keyword, "Date"));
					one.setProperty(TokenKeywords.WEEK, text(keyword, "Week"));
					one.setProperty(TokenKeywords.MONTH, text(keyword, "Month"));
					one.setProperty(TokenKeywords.YEAR, text(keyword, "Year"));
					// Keyed dimension:keyword, e.g. "channel:svc01"; a repeated pair keeps the
					// last one.
					tokenInfo.put(dimension.attributeValue("name") + ":" + keyword.attributeValue("name"), one);
				}
			}
		}
		Properties flowCtrl = new Properties();
		flowCtrl.put(TokenKeywords.TOKEN_PRIORITY, priority);
		flowCtrl.put(TokenKeywords.TOKEN_INFO, tokenInfo);
		Properties result = new Properties();
		result.put(TokenKeywords.ESB_FLOW_CTRL, flowCtrl);
		return result;
	}

	private static String text(Element parent, String name) {
		String value = parent.elementTextTrim(name);
		return value == null ? "" : value;
	}

	public String getProperty(String name) {
		return ESBConfig.getConfig().getProperty(name);
	}

	private int getInt(String name, int defaultValue) {
		String value = getProperty(name);
		// A blank or missing value gives the default; any other non-number throws
		// NumberFormatException.
		return value == null || value.trim().length() == 0 ? defaultValue : Integer.parseInt(value.trim());
	}

	private long getLong(String name, long defaultValue) {
		String value = getProperty(name);
		return value == null || value.trim().length() == 0 ? defaultValue : Long.parseLong(value.trim());
	}

	public String getInstallRoot() {
		return ESBConfig.getConfig().getInstallRoot();
	}

	public int getSocketReadTimeout() {
		return getInt(SOCKET_READ_TIMEOUT, 0);
	}

	public String getMainIP() {
		// Null when unset, which SocketConnection treats as no server to reach.
		return getProperty(MAINIP);
	}

	public int getMainPort() {
		return getInt(MAINPORT, 0);
	}

	public String getMainDataIP() {
		return getProperty(MAINDATAIP);
	}

	public int getMainDataPort() {
		return getInt(MAINDATAPORT, 0);
	}

	public long getSleepTeme() {
		return getLong(SLEEP_TIME, 1000);
	}

	public String getSubIP() {
		return getProperty(SUBIP);
	}

	public int getSubPort() {
		return getInt(SUBPORT, 0);
	}

	public String getSubDataIP() {
		return getProperty(SUBDATAIP);
	}

	public int getSubDataPort() {
		return getInt(SUBDATAPORT, 0);
	}

	public long getTokenCallbackTime() {
		return getLong(TOKENCALLBACKTIME, 10000);
	}

	public long getTokenCallbackPeriod() {
		return getLong(TOKENCALLBACKPERIOD, 1000);
	}

	public boolean getUseSub() {
		// Only "true", in any letter case, turns the backup on; a missing setting means off.
		return "true".equalsIgnoreCase(getProperty(USE_SUB));
	}

	public int getPoolSize() {
		return getInt(TCP_LONG_CONNECT_POOL_SIZE, 10);
	}

	public long getIntervalTime() {
		return getLong(INTERVAL_TIME, 1000);
	}

	public int getFlowWaitTime() {
		return getInt(FLOWWAITTIME, 3000);
	}

	public String getMainFlowName() {
		return getProperty(MAINFLOWNAME);
	}

	public String getSubFlowName() {
		return getProperty(SUBFLOWNAME);
	}

	public int getConncetionWaitTime() {
		return getInt(CONNECTIONWAITTIME, 3000);
	}

	public int getLongConncetionPoolSize() {
		return getInt(LONGCONNCETIONPOOLSIZE, 10);
	}
}
