/*
 * Holds the two change records for one metadata element, the node-level one and the
 * attribute-level one, and either may be null until a change of that kind is recorded.
 */
package com.dc.esb.monitor.impls.metadata.manager;

import com.dc.esb.monitor.interfaces.metadata.manager.IModifyObject;

public class ModifyData {
	private IModifyObject modifyNode;

	private IModifyObject modifyNodeAttri;

	public IModifyObject getModifyNode() {
		return modifyNode;
	}

	public void setModifyNode(IModifyObject modifyNode) {
		this.modifyNode = modifyNode;
	}

	public IModifyObject getModifyNodeAttri() {
		return modifyNodeAttri;
	}

	public void setModifyNodeAttri(IModifyObject modifyNodeAttri) {
		this.modifyNodeAttri = modifyNodeAttri;
	}
}
