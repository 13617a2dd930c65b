/*
 * A tooltip that gets its drawing from WfMultiLineToolTipUI, set as its UI when it is built.
 */
package com.zalneno.dcflexwork.client.gui.swing.tooltip;

import javax.swing.JToolTip;

public class WfMultiLineToolTip  extends JToolTip
{
	// construction
	public WfMultiLineToolTip() {
		super();
    setUI( new WfMultiLineToolTipUI() );
	}
}
