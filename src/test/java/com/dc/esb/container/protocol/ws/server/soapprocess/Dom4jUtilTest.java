package com.dc.esb.container.protocol.ws.server.soapprocess;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The parts of a web service message picked by sub-paths. */
public class Dom4jUtilTest {

	@Test
	public void aSubPathThatMatchesNothingGivesNull() throws Exception {
		assertEquals(Arrays.asList("1", null), Dom4jUtil.getSubElements("<req xmlns=\"urn:t\"><head id=\"1\"/></req>",
				Arrays.asList("head/@id", "body")));
	}
}
