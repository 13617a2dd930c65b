package com.dc.esb.monitor.view.importZipResource;

import com.dc.esb.monitor.view.DataObject;

import java.util.Date;

/**
 * A public resource of a project (row of ESB_PUBLICRESOURCE): a common configuration file, a cast
 * rule jar or a packed interface jar, with its path in the package and its content.
 */
public class PublicCfgBean extends DataObject {
	/**
	 * The three values of owner, telling which kind of public resource a row is.
	 */
	public static final String RESOURCE_OWNER_COMMON = "common";
	public static final String RESOURCE_OWNER_CAST = "cast";
	public static final String RESOURCE_OWNER_PACK = "pack";

	private String path;
	private String type;
	private byte[] content;
	private Date createDate;
	private String owner;

	public PublicCfgBean() {
	}

	/**
	 * ID, name, projectid and nodeid are DataObject's fields. The content array is kept as given,
	 * not copied, so later changes to it show in this bean.
	 */
	public PublicCfgBean(String id, String name, String path, String type, byte[] content,
			Date createDate, String projectid, String nodeid, String owner) {
		this.ID = id;
		this.name = name;
		this.path = path;
		this.type = type;
		this.content = content;
		this.createDate = createDate;
		this.projectid = projectid;
		this.nodeid = nodeid;
		this.owner = owner;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
