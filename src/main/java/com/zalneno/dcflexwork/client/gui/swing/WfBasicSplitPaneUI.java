/*
 * A split pane UI whose only change is to build a WfBasicSplitPaneDivider as its divider.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class WfBasicSplitPaneUI extends BasicSplitPaneUI {
	public BasicSplitPaneDivider createDefaultDivider()
    {
       return new WfBasicSplitPaneDivider(this);
    }

}
