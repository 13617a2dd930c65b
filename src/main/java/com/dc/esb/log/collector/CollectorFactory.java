/*
 * Builds and holds the named collect triggers. init reads conf/collectors.xml under the install
 * root through JAXB and lets the parsed definition fill the trigger map, after which lookup finds
 * triggers by name. The factory is a lazily created singleton, and lookup finds nothing until init
 * has run.
 */
package com.dc.esb.log.collector;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.collector.config.CollectorsDefinition;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;

public class CollectorFactory {
	private static MyLog LOG = MyLogHelper.getFactory()
			.getLog(CollectorFactory.class);

	private static CollectorFactory instance;

	private CollectorFactory() {

	}

	public static CollectorFactory getInstance() {
		synchronized (CollectorFactory.class) {
			if (instance == null) {
				instance = new CollectorFactory();
			}
		}
		return instance;
	}

	private Map<String, CollectTrigger> triggers = new ConcurrentHashMap<String, CollectTrigger>();

	/**
	 * This is a JAXB context path: the two packages are joined with ':', the separator that
	 * JAXBContext.newInstance expects.
	 */
	static final String PACKAGE_NAME = "com.dc.esb.log.collector.config"
			+ ":com.dc.esb.log.collector.enu";

	@SuppressWarnings("restriction")
	public void init() throws Exception {
		JAXBContext ctx = JAXBContext.newInstance(PACKAGE_NAME);
		String path = ESBConfig.getConfig().getInstallRoot() + File.separator
				+ "conf";

		CollectorsDefinition collectors = (CollectorsDefinition) ctx
				.createUnmarshaller().unmarshal(
						new File(path, "collectors.xml"));

		if (LOG.isDebugEnabled())
			LOG.debug(collectors.getCollectors().toString());
		
		collectors.process(triggers);
	}

	/**
	 * An unknown name logs a warning and returns null.
	 */
	public CollectTrigger lookup(String name) {
		CollectTrigger trigger = null;
		if (triggers.containsKey(name)) {
			trigger = triggers.get(name);
		} else {
			LOG.warn("Can not found instance named by [" + name + "]");
		}
		return trigger;
	}

	public Map<String, CollectTrigger> getTriggers() {
		return triggers;
	}

	public void reInit() throws Exception {
		// Between the clear and the refill, lookups find nothing, and if init throws, the map
		// stays empty.
		triggers.clear();
		this.init();
	}
}
