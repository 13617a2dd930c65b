package com.zalneno.dcflexwork.studio.node.mapping;

import javax.swing.JComponent;

/**
 * 拖放到组件上时执行的动作
 */
public abstract class DropAction {
	/**
	 * Implementations receive the component the drop landed on, not the dropped data.
	 */
	public abstract void run(JComponent c);
}
