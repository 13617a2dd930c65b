/*
 * A proxy node that turns its "paramsIndexes" property into numbered condition expressions and
 * resolves them against the context or the SDO. Each time that property is added or the properties
 * are replaced, parseParams refills conditionMap. getValuesMap then turns every stored expression
 * into a value under its one-letter name.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.proxyservice.explainengine.interfaces.IProxyConditionNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class ProxyConditionNode extends ProxyNode implements IProxyConditionNode {

	/**
	 * 参数集索引
	 */
	private Map<String, String/* 路径 */> conditionMap = new TreeMap<String, String>();

	private static MyLog log = MyLogHelper.getFactory().getLog(ProxyConditionNode.class);

	@Override
	public Map<String, String> getConditionMap() {

		return conditionMap;
	}

	/**
	 * Each expression's text after the first "=" is the lookup path. Expressions starting with
	 * "context:ProxyFirstAutoSave" read a delocalized context value, and all others read the SDO.
	 * For example, "context:ProxyFirstAutoSave=txCode" reads context value "txCode". A missing
	 * value is logged and its name is left out of the map, not mapped to null.
	 */
	@Override
	public Map<String, Object> getValuesMap(IServiceDataObject sdo, IBaseContext context)
			throws ProxyException {

		Map<String, Object> valueMap = new HashMap<String, Object>();

		Iterator<String> itr = conditionMap.keySet().iterator();
		while (itr.hasNext()) {
			String key = itr.next();

			String path = conditionMap.get(key);
			String contextPath = null;
			if (path == null) {
				ProxyException.setErrorCodeAndThrow("ESB-E-000004", "表达式为 null！", null, log);
				continue;
			}
			// 取 "=" 后面的路径
			try {
				// Only the second piece is used, so "x=b=c" looks up "b". Having nothing after "="
				// makes the index fail, and that is reported as ESB-E-000004.
				contextPath = path.split("=")[1];
			} catch (Exception e) {
				ProxyException.setErrorCodeAndThrow("ESB-E-000004", "表达式:"
						+ super.getProperty("paramsIndexes") + " 拼写错误", e,
						log);
			}
			if (path.startsWith("context:ProxyFirstAutoSave")) { // 从context中取值
				if (context == null) {
					ProxyException.setErrorCodeAndThrow("ESB-E-000004", "取表达式:"
							+ super.getProperty("paramsIndexes") + " 时发现context为null",
							null, log);
					continue;
				}
				Object value = context.getDelocalizedValue(contextPath);
				if (value != null) {
					valueMap.put(key, value);
				} else {
					// TODO 抛出异常怎么办?
					log.warn("参数:" + super.getProperty("paramsIndexes")
							+ " 在取路径：" + path + " 时context中未找到，或值为null");
				}

			} else {
				if (sdo == null) {
					ProxyException.setErrorCodeAndThrow("ESB-E-000004", "取表达式:"
							+ super.getProperty("paramsIndexes") + " 时发现SDO为null",
							null, log);
					continue;
				}
				Object value = sdo.get(contextPath);
				if (value != null) {
					valueMap.put(key, value);
				} else {
					// TODO 抛出异常怎么办?
					log.warn("参数:" + super.getProperty("paramsIndexes")
							+ " 在取路径：" + path + " 时SDO中未找到，或值为null");
				}
			}
		}

		return valueMap;
	}

	@Override
	public void addProperty(String key, String value) throws ProxyException {
		super.addProperty(key, value);
		// The key is matched case-insensitively here, while setProperties looks up the exact name
		// "paramsIndexes".
		if ("paramsIndexes".equalsIgnoreCase(key)) {
			parseParams();
		}
	}

	@Override
	public void setProperties(Properties props) throws ProxyException {
		super.setProperties(props);
		if (super.getProperty("paramsIndexes") != null)
			parseParams();
	}

	/**
	 * Splits the property on commas; each piece must contain "=". For "body=x,body=y", "a" maps to
	 * "body=x" and "b" maps to "body=y".
	 */
	private void parseParams() throws ProxyException {

		String[] params = super.getProperty("paramsIndexes").split(",");
		char paramName = 'a';

		for (int i = 0; i < params.length; i++) {
			String param = params[i];

			int idx = param.indexOf("=");
			if (idx == -1) {
				ProxyException
						.setErrorCodeAndThrow("ESB-E-000004", "表达式:"
								+ super.getProperty("paramsIndexes") + " 拼写错误",
								null, log);
			}

			String path = param.substring(idx + 1);
			if (path == null)
				ProxyException
						.setErrorCodeAndThrow("ESB-E-000004", "表达式:"
								+ super.getProperty("paramsIndexes") + " 拼写错误",
								null, log);

			// Index 25 gives 'z'. Index 26 gives the character after 'z', which fails the check,
			// so at most 26 parameters are allowed.
			char key = (char) (paramName + i);
			if (key > 'z') {
				ProxyException.setErrorCodeAndThrow("ESB-E-000004", "表达式:"
						+ super.getProperty("paramsIndexes") + " 参数个数不能超过26个",
						null, log);
			} else {
				conditionMap.put(new String(new char[] { key }), param);
			}

		}

	}

}
