package com.dc.esb.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import com.dc.esb.log.collector.CollectorFactory;
import com.dc.esb.log.handler.LogFileBean;
import com.renribex.impls.esb.ESBConfig;

/** The log application's first preloader reads the shipped conf/collectors.xml into named triggers. */
public class LogAppPreLoaderTest {

	@Test
	public void shippedCollectorsBecomeTriggers() throws Exception {
		ESBConfig.setRoot("deploy/configs/logapp");
		new LogAppPreLoader().preload();

		CollectorFactory factory = CollectorFactory.getInstance();
		assertEquals(Arrays.asList("logs"), factory.lookup("business").getDirPath());
		assertEquals(Arrays.asList("logs"), factory.lookup("platform").getDirPath());
		assertNull(factory.lookup("journal"));
	}

	/** The second preloader collects a log file recreated under the same name from its start. */
	@Test
	public void aLogFileRecreatedSmallerIsCollectedFromItsStart() throws Exception {
		File file = new File("target/log-recreated/business.log");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "after the roll\n".getBytes("UTF-8"));
		Properties index = new Properties();
		index.setProperty("business.log", "4096");
		List<LogFileBean> collected = new ArrayList<LogFileBean>();
		new LogAutoBackPreLoader().logFileFilter(file, index, collected);
		assertEquals(1, collected.size());
		assertEquals(0, collected.get(0).getIndex());
		assertEquals(file.length(), collected.get(0).getIncrementLength());
	}
}
