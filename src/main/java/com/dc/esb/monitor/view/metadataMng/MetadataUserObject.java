/*
 * Wraps an IMetadataNode as the user object of a Swing tree node, deriving its display label and a
 * table of limit name/value pairs from the node's limits. getLimitsList rebuilds the table on each
 * call. getLimitsLength reads the table left by the last getLimitsList or setLimitsList, so one of
 * those must run first.
 */
package com.dc.esb.monitor.view.metadataMng;

import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class MetadataUserObject extends NodeUserObject {

	private IMetadataNode node;
	private String limits;
	private List limitsList;
	private boolean ischeck;
	
	public boolean isIscheck() {
		return ischeck;
	}

	public void setIscheck(boolean ischeck) {
		this.ischeck = ischeck;
	}

	public void setLimitsList(List limitsList) {
		this.limitsList = limitsList;
	}

	private int limitsLength;

	@Override
	public void setText(String text) {
		this.text=text;
	}
	
	private String text;
	
	public MetadataUserObject(DefaultMutableTreeNode defaultMutableTreeNode) {
		super(defaultMutableTreeNode);
	}

	public void setLimitsLength(int limitsLength) {
		this.limitsLength = limitsLength;
	}

	/**
	 * Each key is trimmed before its value is looked up, and each pair becomes a LimitsInfo; a
	 * node with no limits yields an empty list.
	 */
	public List getLimitsList() {
		limitsList = new ArrayList();
		if (node.hasLimits()) {
			List list = node.getLimits().getLimitsKey();
			for (int i = 0; i < list.size(); i++) {
				String key = list.get(i).toString().trim();
				String value = node.getLimits().getLimiteValue(key);
				LimitsInfo info = new LimitsInfo();
				info.setName(key);
				info.setValue(value);
				limitsList.add(info);
			}
		}
		return limitsList;
	}

	public int getLimitsLength() {
		limitsLength= limitsList.size();
		return this.limitsLength;
	}

	public void setLimits(String limits) {
		this.limits = limits;
	}

	public IMetadataNode getNode() {
		return node;
	}

	public void setNode(IMetadataNode node) {
		this.node = node;
	}

	public boolean isLimits() {
		return node.hasLimits();
	}

	public String getLimists() {
		limits = String.valueOf(node.hasLimits());
		return limits;
	}

	/**
	 * Rebuilt from the node on every call, so a value given to setText is replaced. The bracketed
	 * value uses the "name" limit when present, else the first key: node "field" with the single
	 * limit type=int gives "field[int]".
	 */
	@Override
	public String getText() {
		if (node == null)
			return "";

		if (node.hasLimits()) {
			String name = node.getLimits().getLimitsKey().get(0)
					.toString().trim();
			if (node.getLimits().getLimiteValue("name") != null)
				name = "name";
			String value = node.getLimits().getLimiteValue(name);
			text = node.getNodeName() + "[" + value + "]";
		} else {
			text = this.node.getNodeName();
		}
		return text;
	}
}
