package com.zalneno.dcflexwork.studio.node;

/**
 * 后继节点列表中的一项: 节点号、显示名称与是否选中
 */
public class ListModelItem {
	/** 在节点列表中的位置 */
	int index;
	int id;
	String caption;
	boolean checked = false;

	public ListModelItem(int index) {
		this.index = index;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public boolean hasChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Swing lists show an item by its toString, so the caption is the text that appears.
	 */
	public String toString() {
		return caption;
	}
}
