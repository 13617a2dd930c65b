/*
 * Collects nodes added and removed for one metadata element, in call order and with duplicates
 * kept; updates are not tracked for whole nodes.
 */
package com.dc.esb.monitor.impls.metadata.manager;

import com.dc.esb.monitor.interfaces.metadata.manager.IModifyObject;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;

import java.util.ArrayList;
import java.util.List;

public class ModifyNode implements IModifyObject {
	private List<IMetadataNode> addList = new ArrayList<IMetadataNode>();

	private List<IMetadataNode> removeList = new ArrayList<IMetadataNode>();

	public void addModifyNode(IMetadataNode node) {
		addList.add(node);
	}

	public void removeModifyNode(IMetadataNode node) {
		removeList.add(node);
	}

	public List getAddModifyObject() {
		return addList;
	}

	public List getRemoveModifyObject() {
		return removeList;
	}

	/**
	 * Node updates are not recorded, so this always returns null rather than an empty list.
	 */
	public List getUpdateModifyObject() {
		return null;
	}
}
