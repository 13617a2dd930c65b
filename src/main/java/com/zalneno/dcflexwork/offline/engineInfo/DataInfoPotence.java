/*
 * Extends DataInfo with a potence string and an org ID; the copy constructor lifts an existing
 * DataInfo into this subtype.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

import java.io.Serializable;

public class DataInfoPotence extends DataInfo implements Serializable
{
    protected String clientPotence = null;

    protected String orgID = null;

    public DataInfoPotence()
    {
        ;
    }

    public DataInfoPotence(DataInfo datainfo)
    {
        // Copies ID, name, type and the three parent fields; the description is not copied and
        // stays null, as do potence and orgID.
        super(datainfo.getID(), datainfo.getName(), datainfo.getType());
        this.setParentID(datainfo.getParentID());
        this.setParentName(datainfo.getParentName());
        this.setParentType(datainfo.getParentType());
    }

    public DataInfoPotence(String id, String name, int type)
    {
        super(id, name, type);
    }

    /**
     * 得到权力
     */
    public String getPotence()
    {
        // getPotence and getClientPotence read the same field, and setPotence and setClientPotence
        // write it, so either pair may be used.
        return this.clientPotence;
    }

    /**
     * 得到权力
     */
    public String getClientPotence()
    {
        return this.clientPotence;
    }

    /**
     * 设置权力
     */
    public void setClientPotence(String clientPotence)
    {
        this.clientPotence = clientPotence;
    }

    /**
     * 设置权力
     */
    public void setPotence(String potence)
    {
        this.clientPotence = potence;
    }

    public String getOrgID()
    {
        return orgID;
    }

    public void setOrgID(String orgid)
    {
        orgID = orgid;
    }

}
