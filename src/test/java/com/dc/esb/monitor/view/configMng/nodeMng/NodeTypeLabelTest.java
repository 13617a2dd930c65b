package com.dc.esb.monitor.view.configMng.nodeMng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The node screens' type column (Node.getStrType's convertType2String, and the dual-async node's):
 * each type bit shows its label from the console's message bundle, a node of several types the
 * labels in bit order.
 */
public class NodeTypeLabelTest {

	/**
	 * Bits 1 to 64 are each tried alone; the dual-async node's labels are compared only up to bit
	 * 32.
	 */
	@Test
	public void eachNodeTypeShowsItsLabel() {
		for (int bit = 1; bit <= 64; bit <<= 1) {
			String label = Node.convertType2String(String.valueOf(bit));
			// Rejects an empty label and one that still shows a "common." key instead of its text.
			assertFalse(bit + ": " + label, label.isEmpty() || label.contains("common."));
			if (bit <= 32) {
				assertEquals(label, com.dc.esb.monitor.view.dualAsyn.node.nodeMng.Node.convertType2String(String.valueOf(bit)));
			}
		}
		// 5 is bits 1 and 4 together, so the two labels follow each other in bit order.
		assertEquals("接入核心", Node.convertType2String("5"));
	}
}
