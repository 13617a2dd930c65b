package com.dc.esb.util.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

/**
 * A JSON message flattened to paths, as service identification reads it: a string that ends in an
 * escaped backslash closes at its quote, and a blank message gives no values.
 */
public class JsonParserTest {

	@Test
	public void aStringEndingInAnEscapedBackslashClosesAtItsQuote() {
		Map<String, Object> values = new JsonParser("{\"dir\":\"C:\\\\\",\"code\":\"01\"}".getBytes(StandardCharsets.UTF_8)).parse();
		assertEquals("C:\\\\", values.get("/dir"));
		assertEquals("01", values.get("/code"));

		assertTrue(new JsonParser("  ".getBytes(StandardCharsets.UTF_8)).parse().isEmpty());
	}
}
