package com.dc.esb.log.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.dc.esb.log.collector.enu.CollectMode;
import com.dc.esb.log.collector.impl.LogCollector;

/**
 * The collector's Main, run as the README gives it in its own JVM on the shipped collectors.xml:
 * it writes the flow numbers of the business log's lines that hold its keywords, and ends.
 */
public class MainTest {

	@Test
	public void writesTheMatchingFlowNumbersAndEnds() throws Exception {
		File root = Files.createTempDirectory("collector").toFile();
		new File(root, "conf").mkdirs();
		new File(root, "logs").mkdirs();
		Files.copy(new File("deploy/configs/logapp/conf/collectors.xml").toPath(),
				new File(root, "conf/collectors.xml").toPath());
		Files.write(new File(root, "logs/business.log").toPath(), Arrays.asList(
				"2012-04-23 14:07:53,120 INFO [cluster1-local_in-20120423140753-000003] request",
				"2012-04-23 14:07:54,001 INFO [cluster1-local_in-20120423140753-000004] request"));
		File out = new File(root, "found.log");

		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dlog.collector.output=" + out.getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName())
				.directory(root).redirectErrorStream(true).redirectOutput(new File(root, "console.txt")).start();
		assertTrue("Main ends", p.waitFor(60, TimeUnit.SECONDS));
		assertEquals("cluster1-local_in-20120423140753-000003;business.log",
				new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim());
	}

	/** An incremental collection after an earlier one takes only the log files changed since. */
	@Test
	public void incrementalCollectionTakesOnlyChangedFiles() throws Exception {
		File dir = Files.createTempDirectory("increment").toFile();
		File changed = new File(dir, "a.log");
		Files.write(changed.toPath(), "first\n".getBytes("UTF-8"));
		Files.write(new File(dir, "b.log").toPath(), "kept\n".getBytes("UTF-8"));
		LogCollector collector = new LogCollector(Arrays.asList(dir.getPath()));
		assertEquals(2, collector.collect(CollectMode.COMPLETE).size());

		Files.write(changed.toPath(), "first\nsecond\n".getBytes("UTF-8"));
		assertEquals(Collections.singletonList(changed), collector.collect(CollectMode.INCREMENT));
		assertEquals(Collections.emptyList(), collector.collect(CollectMode.INCREMENT));
	}
}
