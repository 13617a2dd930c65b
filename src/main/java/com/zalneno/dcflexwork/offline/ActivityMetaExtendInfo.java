package com.zalneno.dcflexwork.offline;

import com.zalneno.dcflexwork.offline.engineInfo.ActivityMetaInfo;

/**
 * 节点类型的元信息, 另带设计器中常态与选中时的图标
 */
public class ActivityMetaExtendInfo extends ActivityMetaInfo {

	/**
	 * Both icon names stay null until set; nothing in this class loads them.
	 */
	private String m_strNormalIcon = null;

	private String m_strSelectedIcon = null;

	public ActivityMetaExtendInfo(String name, int type) {
		super(name, type);
	}

	public String getNormalIcon() {
		return m_strNormalIcon;
	}

	public void setNormalIcon(String icon) {
		m_strNormalIcon = icon;
	}

	public String getSelectedIcon() {
		return m_strSelectedIcon;
	}

	public void setSelectedIcon(String icon) {
		m_strSelectedIcon = icon;
	}
}
