package com.zalneno.dcflexwork.studio.node;

/**
 * 后继连线表格中的一行: 目标节点、是否连线、表达式类型、表达式与表达式按钮的文字
 */
public class ListModelItem1 {
	/** 在节点列表中的位置 */
	int index;
	int id;
	String caption;
	boolean checked = false;
	/**
	 * The text fields start as empty strings rather than null, so a row built without setters has
	 * no null cells.
	 */
	String type = "";
	String express = "";
	String jb = "";

	/**
	 * Only the list position is set here; id stays 0 until setId.
	 */
	public ListModelItem1(int index) {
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExpress() {
		return express;
	}

	public void setExpress(String express) {
		this.express = express;
	}

	public String getJb() {
		return jb;
	}

	public void setJb(String jb) {
		this.jb = jb;
	}
}
