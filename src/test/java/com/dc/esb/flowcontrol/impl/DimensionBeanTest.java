package com.dc.esb.flowcontrol.impl;

import static org.junit.Assert.assertEquals;

import com.dc.esb.flowcontrol.impl.util.DimensionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.junit.Test;

public class DimensionBeanTest {

	/**
	 * One dimension's settings, under the keys DimensionUtil reads.
	 */
	private static Properties dimension(String name, String priority, String used) {
		Properties p = new Properties();
		p.setProperty("DIMENSION", name);
		p.setProperty("PRIORITY", priority);
		p.setProperty("USED", used);
		return p;
	}

	/** Priorities order as numbers, so 10 comes after 2, whatever order the dimensions come in. */
	@Test
	public void priorityOrderIsNumeric() {
		Collection<Object> infos = new ArrayList<Object>();
		infos.add(dimension("service", "10", "true"));
		infos.add(dimension("channel", "2", "false"));
		// The uppercase "TRUE" still counts as available, as order[0] shows.
		infos.add(dimension("channel,service", "1", "TRUE"));
		// The result must be 1, 2, 10. A string sort would put "10" before "2".
		DimensionBean[] order = DimensionUtil.cretaDimensionPriority(infos);
		assertEquals("channel,service", order[0].getName());
		assertEquals("channel", order[1].getName());
		assertEquals("service", order[2].getName());
		assertEquals(false, order[1].isAvailable());
		assertEquals(true, order[0].isAvailable());
	}
}
