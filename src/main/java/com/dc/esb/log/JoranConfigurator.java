/*
 * Loads the log configuration once per process: a lazily created singleton uses JAXB to unmarshal
 * configuration.xml from the "log" folder under the ESB install root, and keeps the resulting
 * ConfigurationDefinition. getConfiguration returns null until init has run. If the load fails,
 * the exception propagates and the earlier value stays in place.
 */
package com.dc.esb.log;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.joran.ConfigurationDefinition;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;

import javax.xml.bind.JAXBContext;

/**
 * 读取log配置文件，并保存至ConfigurationDefinition对象
 * 
 */
public class JoranConfigurator {

	private static MyLog LOG = MyLogHelper.getFactory().getLog(JoranConfigurator.class);

	private static JoranConfigurator instance;

	private ConfigurationDefinition configuration;
	
	private JoranConfigurator() {
		
	}

	public static JoranConfigurator getInstance() {
		// Creation is locked on the class, so concurrent first callers all receive one instance.
		synchronized (JoranConfigurator.class) {
			if (instance == null) {
				instance = new JoranConfigurator();
			}
		}

		return instance;
	}
	
	public void init() throws Exception {
		
		LOG.info("The LOG-CONFIG initializing...");
		
		JAXBContext context = JAXBContext.newInstance(ConfigurationDefinition.class);
		
		String path = ESBConfig.getConfig().getInstallRoot() + File.separator + "log";
		
		configuration = (ConfigurationDefinition) context.createUnmarshaller().unmarshal(
				new File(path, "configuration.xml"));
		
		LOG.info("The INTERCEPTOR-CONFIG initialized.");
	}
	

	public ConfigurationDefinition getConfiguration() {
		return configuration;
	}

	public static void main(String ... args) throws Exception {
		JoranConfigurator.getInstance().init();
	}

}
