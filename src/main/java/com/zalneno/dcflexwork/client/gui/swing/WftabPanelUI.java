package com.zalneno.dcflexwork.client.gui.swing;

import java.awt.Color;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * 设计器标签页的外观: 与工具栏相同的浅蓝底色
 */
public class WftabPanelUI extends BasicTabbedPaneUI {
	protected void installDefaults() {
		super.installDefaults();
		// Set after super.installDefaults so these colours override the look-and-feel defaults it
		// loads.
		lightHighlight = new Color(202, 228, 248);
		focus = new Color(202, 228, 248);
	}
}
