package com.dc.esb.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import com.dc.esb.log.collector.CollectorFactory;
import com.renribex.impls.esb.ESBConfig;

/** The log application's first preloader reads the shipped conf/collectors.xml into named triggers. */
public class LogAppPreLoaderTest {

	@Test
	public void shippedCollectorsBecomeTriggers() throws Exception {
		// A path relative to the working directory. The preloader reads conf/collectors.xml under
		// it.
		ESBConfig.setRoot("deploy/configs/logapp");
		new LogAppPreLoader().preload();

		CollectorFactory factory = CollectorFactory.getInstance();
		assertEquals(Arrays.asList("logs"), factory.lookup("business").getDirPath());
		assertEquals(Arrays.asList("logs"), factory.lookup("platform").getDirPath());
		// A name with no collector in collectors.xml gives null.
		assertNull(factory.lookup("journal"));
	}
}
