package com.dc.esb.log.rest.logapp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import com.dc.esb.log.collector.CollectorFactory;
import com.renribex.impls.esb.ESBConfig;

/** POST /Logapp/ModifyLogCollectorConfig saves the settings sent over the log application's own and reloads them. */
public class LogManagementServiceTest {

	@Test
	public void modifiedSettingsAreSavedAndReloaded() throws Exception {
		File root = Files.createTempDirectory("logapp").toFile();
		File conf = new File(root, "conf");
		conf.mkdirs();
		File file = new File(conf, "mxsd_process.properties");
		Files.copy(new File("deploy/configs/logapp/conf/mxsd_process.properties").toPath(), file.toPath());
		ESBConfig.setRoot(root.getPath());

		// no_del sends no esb.log.logFileLimit.time
		new LogManagementService().ModifyLogCollectorConfig("{'header':{'invokeFrom':'Console'},"
				+ "'body':{'backLibraryAddress':'/data/bak','scanTime':'30','esb.log.deleteStrategyStype':'no_del'}}");

		Properties saved = new Properties();
		FileInputStream in = new FileInputStream(file);
		saved.load(in);
		in.close();
		assertEquals("/data/bak", saved.getProperty("backLibraryAddress"));
		assertEquals("30", saved.getProperty("scanTime"));
		assertEquals("9523", saved.getProperty("rest.port"));
		assertEquals(null, saved.getProperty("esb.log.logFileLimit.time"));
		assertEquals("30", ESBConfig.getConfig().getProperty("scanTime"));
	}

	/** POST /Logapp/AddCollector writes the folders sent to conf/collectors.xml, which the collectors then read. */
	@Test
	public void addedCollectorFoldersAreReadBack() throws Exception {
		File root = Files.createTempDirectory("logapp").toFile();
		new File(root, "conf").mkdirs();
		Files.copy(new File("deploy/configs/logapp/conf/mxsd_process.properties").toPath(),
				new File(root, "conf/mxsd_process.properties").toPath());
		ESBConfig.setRoot(root.getPath());

		new LogManagementService().addCollector("60000", "2880000", "keep", "60000", "in,out", "logs");

		CollectorFactory.getInstance().reInit();
		assertEquals(Arrays.asList("logs"), CollectorFactory.getInstance().lookup("business").getDirPath());
		assertEquals(Arrays.asList("in", "out"), CollectorFactory.getInstance().lookup("platform").getDirPath());
	}
}
