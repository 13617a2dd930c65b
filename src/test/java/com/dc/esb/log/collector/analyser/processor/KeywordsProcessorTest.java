package com.dc.esb.log.collector.analyser.processor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The keyword analysis run on several files at once: its pool threads each fill their own task's
 * list, and every file's matching lines come back.
 */
public class KeywordsProcessorTest {

	@Test
	public void givesEachFilesLines() throws Exception {
		File dir = Files.createTempDirectory("keywords").toFile();
		List<File> files = new ArrayList<File>();
		Set<String> expected = new TreeSet<String>();
		for (int f = 0; f < 10; f++) {
			List<String> lines = new ArrayList<String>();
			for (int n = 0; n < 1500; n++) {
				lines.add("2012-04-23 14:07:53,120 INFO [flow-" + f + "-" + n + "] request");
				lines.add("2012-04-23 14:07:53,121 DEBUG [flow-" + f + "-" + n + "] other");
				expected.add("flow-" + f + "-" + n + ";f" + f + ".log");
			}
			File file = new File(dir, "f" + f + ".log");
			Files.write(file.toPath(), lines);
			files.add(file);
		}
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("keywords", Arrays.asList("INFO"));

		byte[] found = (byte[]) new KeywordsProcessor().process(files, conditions);
		assertEquals(expected, new TreeSet<String>(Arrays.asList(new String(found, "UTF-8").split("\\R"))));
	}

	/** With a start date alone, a file created before it and written after it is searched. */
	@Test
	public void aStartDateAloneKeepsAFileWrittenAfterIt() throws Exception {
		long start = System.currentTimeMillis() - 3600000L;
		File file = new File(Files.createTempDirectory("keywords").toFile(), "in[" + (start - 3600000L) + "].log");
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(start + 60000L));
		Files.write(file.toPath(), Arrays.asList(time + " INFO [flow-1] request"));
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("keywords", Arrays.asList("INFO"));
		conditions.put("startdate", start);

		byte[] found = (byte[]) new KeywordsProcessor().process(Arrays.asList(file), conditions);
		assertEquals("flow-1;" + file.getName(), new String(found, "UTF-8").trim());
	}
}
