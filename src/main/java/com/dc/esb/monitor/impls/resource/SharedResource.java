package com.dc.esb.monitor.impls.resource;


/**
 * A plain bean of one shared resource. The setters keep no rule between fields: length is set on
 * its own and need not equal content.length.
 */
public class SharedResource {

	private boolean check;
	private String name;
	private String resourceid;
	private String description;
	private int length;
	private byte[] content;
	private String lastmodify;

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResourceid() {
		return resourceid;
	}

	public void setResourceid(String resourceid) {
		this.resourceid = resourceid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public byte[] getContent() {
		return content;
	}

	/**
	 * The array is kept as given, so later changes by the caller show through.
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getLastmodify() {
		return lastmodify;
	}

	public void setLastmodify(String lastmodify) {
		this.lastmodify = lastmodify;
	}
}
