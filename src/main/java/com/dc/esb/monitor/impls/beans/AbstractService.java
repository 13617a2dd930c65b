/*
 * Holds the identity and state of a service: its name (kept in svcID), type, location, prepared
 * flag, a protocol binding and an optional ExtendInfo that carries version, user and timestamps.
 * The version, user and time getters delegate to that ExtendInfo and return null while it is
 * absent. Each matching setter first creates an empty ExtendInfo when there is none, so the first
 * call to any of them brings it into being.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.interfaces.IProtocolBind;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AbstractService implements Serializable {
    private static final long serialVersionUID = -6239006216600328300L;
    protected String svcID;
    protected String type;
    protected boolean isPrepared;
    protected String location;
    protected ExtendInfo extInfo;
    protected IProtocolBind protocolBind;
    /**
     * Starts as an empty list; setList swaps in the caller's list as given, including null.
     */
    private List<String> list = new ArrayList<String>();
    public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	public AbstractService() {
    }

    /**
     * The name and svcID are one value; setName writes it.
     */
    public String getName() {
        return svcID;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    /**
     * getType and getServiceType read one field, and setType and setServiceType both write it.
     */
    public String getServiceType() {
        return type;
    }

    public void setName(String svcID) {
        this.svcID = svcID;
    }

    public void setServiceType(String type) {
        this.type = type;
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    public void setPrepared(boolean isPrepared) {
        this.isPrepared = isPrepared;
    }

    public void setExtInfo(ExtendInfo extInfo) {
        this.extInfo = extInfo;
    }

    public ExtendInfo getExtInfo() {
        return extInfo;
    }

    public String getVersion() {
        if (extInfo == null)
            return null;
        else
            return extInfo.getVersion();
    }

    public String getUser() {
        if (extInfo == null)
            return null;
        else
            return extInfo.getUser();
    }

    public Date getCreateTime() {
        if (extInfo == null)
            return null;
        else
            return extInfo.getCreateTime();
    }

    public Date getLastModify() {
        if (extInfo == null)
            return null;
        else
            return extInfo.getLastModify();
    }

    /**
     * The lazy creation here, and in the three setters below, leaves getExtInfo non-null from this
     * call on.
     */
    public void setUser(String user) {
        if (extInfo == null)
            extInfo = new ExtendInfo();
        extInfo.setUser(user);
    }

    public void setLastModify(Date lastModify) {
        if (extInfo == null)
            extInfo = new ExtendInfo();
        extInfo.setLastModify(lastModify);
    }

    public void setCreateTime(Date createTime) {
        if (extInfo == null)
            extInfo = new ExtendInfo();
        this.extInfo.setCreateTime(createTime);
    }

    public void setVersion(String version) {
        if (extInfo == null)
            extInfo = new ExtendInfo();
        extInfo.setVersion(version);
    }

    public void setProtocolBind(IProtocolBind protocolBind) {
        this.protocolBind = protocolBind;
    }

    public IProtocolBind getProtocolBind() {
        return protocolBind;
    }

    /**
     * Appends the bracketed name, type and location, then the bare prepared flag; e.g. name S1,
     * type BASE, no location, not prepared gives "[S1]", "[BASE]", "[null]" and then "false".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("名称:[" + this.getName() + "] ");
        sb.append("类型 :[" + this.getServiceType() + "] ");
        sb.append("节点位置:[" + this.getLocation() + "] ");
        sb.append(this.isPrepared());
        return sb.toString();
    }
}
