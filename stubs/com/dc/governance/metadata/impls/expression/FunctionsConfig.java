/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the custom functions of metadata expressions, as JEXL namespaces. They are listed in a
 * functions.properties on the class path, one namespace=class name a line; without it there are
 * none.
 */
package com.dc.governance.metadata.impls.expression;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FunctionsConfig {

	private static final FunctionsConfig instance = new FunctionsConfig();

	public static FunctionsConfig getInstance() {
		return instance;
	}

	public Map<String, Object> getFunctions() throws Exception {
		Map<String, Object> functions = new HashMap<String, Object>();
		InputStream in = FunctionsConfig.class.getClassLoader().getResourceAsStream(
				"functions.properties");
		if (in != null) {
			Properties names = new Properties();
			try {
				names.load(in);
			} finally {
				in.close();
			}
			for (String namespace : names.stringPropertyNames()) {
				functions.put(namespace, Class.forName(names.getProperty(namespace).trim()));
			}
		}
		return functions;
	}
}
