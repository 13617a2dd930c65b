/*
 * Defines lookups of dynamic node names and attribute tables by node name or integer type code.
 */
package com.zalneno.dcflexwork.studio.node.dynamic;

import java.util.List;

public interface DynaAttributeInterFace {
	public List getChildNodeName(int type);
	public List getChildNodeName(String nodeName);
	public List getAttribute(String nodeName);
	public List getAllNodeName();
}
