package com.zalneno.dcflexwork.client.gui.swing.tree;

import javax.swing.Icon;

/**
 * 树节点的用户对象: 图标与节点数据
 */
public class IconData {
	private Icon m_icon;
	private Object m_data;

	public IconData(Icon icon, Object data) {
		m_icon = icon;
		m_data = data;
	}

	public Icon getIcon() {
		return m_icon;
	}

	public Object getObject() {
		return m_data;
	}

	/**
	 * The renderer uses this as the node label; null data shows as "null".
	 */
	public String toString() {
		return String.valueOf(m_data);
	}
}
