package com.dc.esb.container.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class MyLogHelperTest {

	@Test
	public void writesThroughTheConfiguredLog4jFileAtItsLevel() throws Exception {
		File dir = Files.createTempDirectory("mylog").toFile();
		File logFile = new File(dir, "app.log");
		File props = new File(dir, "log4j.properties");
		FileWriter w = new FileWriter(props);
		w.write("log4j.rootLogger=INFO, file\n"
				+ "log4j.appender.file=org.apache.log4j.FileAppender\n"
				+ "log4j.appender.file.File=" + logFile.getAbsolutePath().replace('\\', '/') + "\n"
				+ "log4j.appender.file.layout=org.apache.log4j.PatternLayout\n"
				+ "log4j.appender.file.layout.ConversionPattern=%p %c - %m%n\n");
		w.close();

		// setRoot is called before getLog, so the log comes from this file's configuration.
		MyLogHelper.getFactory().setRoot(props.getPath());
		MyLog log = MyLogHelper.getFactory().getLog(MyLogHelperTest.class);
		// The root level is INFO, so debug is off and "hidden" must never reach the file.
		assertFalse(log.isDebugEnabled());
		log.debug("hidden");
		log.error("broken", new IllegalStateException("cause"));

		String text = new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
		assertTrue(text, text.contains("ERROR " + MyLogHelperTest.class.getName() + " - broken"));
		// The cause's stack trace follows the message line.
		assertTrue(text, text.contains("IllegalStateException: cause"));
		assertFalse(text, text.contains("hidden"));
	}
}
