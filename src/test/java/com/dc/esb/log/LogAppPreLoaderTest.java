package com.dc.esb.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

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

	/**
	 * With the immediately strategy, a directory whose new data makes several zips (one file each,
	 * zipped one at a time) loses no file to the delete thread before its zip is made.
	 */
	@Test
	public void immediateDeleteWaitsForAllZipsOfTheDirectory() throws Exception {
		File root = Files.createTempDirectory("logback").toFile();
		File conf = new File(root, "conf");
		File logs = new File(root, "bin/log/in43");
		File zips = new File(root, "zips");
		conf.mkdirs();
		logs.mkdirs();
		Files.write(new File(conf, "collectors.xml").toPath(), ("<collectors xmlns=\"http://esb.dc.com/log/collectors\">"
				+ "<collector name=\"business\" collectMode=\"COMPLETE\" analysisMode=\"KEYWORDS\"><dirPath>in43</dirPath></collector>"
				+ "<collector name=\"platform\" collectMode=\"COMPLETE\" analysisMode=\"LINE\"><dirPath>none</dirPath></collector>"
				+ "</collectors>").getBytes("UTF-8"));
		Files.write(new File(conf, "mxsd_process.properties").toPath(), Arrays.asList("ESB_INSTALL_PATH=" + root.getPath().replace('\\', '/'),
				"esb.log.zip.dir=" + zips.getPath().replace('\\', '/'), "esb.log.maxSendSize=1", "esb.log.zipThreadPool.size=1",
				"esb.log.deleteStrategyStype=immediately", "com.renribex.esb.client.location=t"));
		int files = 20;
		long written = 0;
		for (int i = 1; i <= files; i++) {
			written += Files.write(new File(logs, "in[" + i + "].log").toPath(), ("line of file " + i + "\n").getBytes("UTF-8")).toFile().length();
		}
		ESBConfig.setRoot(root.getPath());
		new LogAppPreLoader().preload();
		LogAutoBackPreLoader autoBack = new LogAutoBackPreLoader();
		autoBack.init();
		autoBack.start();
		try {
			for (int i = 0; i < 200 && (zips.list().length < files || logs.list().length > 1); i++) {
				Thread.sleep(100);
			}
			Thread.sleep(500);
		} finally {
			autoBack.stop();
			new File("indexs/in43.properties").delete();
			new File("indexs").delete();
		}
		long zipped = 0;
		for (File z : zips.listFiles()) {
			ZipFile zip = new ZipFile(z);
			for (ZipEntry e : Collections.list(zip.entries())) {
				zipped += e.getName().endsWith(".log") ? e.getSize() : 0;
			}
			zip.close();
		}
		assertEquals(files, zips.list().length);
		assertEquals(written, zipped);
		assertEquals(Arrays.asList("in[" + files + "].log"), Arrays.asList(logs.list()));
	}
}
