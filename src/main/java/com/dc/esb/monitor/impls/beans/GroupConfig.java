/*
 * Holds one group's configuration: inbound and outbound addresses, session count, delivery mode,
 * location, description, node id and adapters. The session count and delivery mode are mirrored
 * into the in and out addresses whenever those are Address instances, so the setters keep field
 * and address in step. The location and adapter getters fill in defaults on first use and store
 * them. The static getGroupConfig methods look a group up by name and location and return its
 * config.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.renribex.impls.esb.Address;
import com.renribex.interfaces.esb.IAddress;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GroupConfig
{

  /**
   * Created on the first getAdapter call if still null; the setter stores whatever it is given,
   * null included.
   */
  private DataAdapterBean adapter;

  private List<IProtocolBind> protocolAdapter;

  @Expose
  private IAddress in;

  @Expose
  private IAddress out;

  private String groupName;

  private String desc;

  private String nodeid;

  @Expose
  private int sessionCount;

  @Expose
  private String deliveryMode;

  @Expose
  private String location;

  private String adapterTemplate;

  public String getAdapterTemplate()
  {
    return adapterTemplate;
  }

  public void setAdapterTemplate(String adapterTemplate)
  {
    this.adapterTemplate = adapterTemplate;
  }

  public void setLocation(String location)
  {
    this.location = location;
  }

  /**
   * Defaults to GlobalParam's current out location and stores it, so later changes to that global
   * value no longer affect this object once read.
   */
  public String getLocation()
  {
    if (this.location == null)
      this.location = GlobalParam.getInstance().getCurOutLoc();
    return this.location;
  }

  public void setAdapter(DataAdapterBean adapter)
  {
    this.adapter = adapter;
  }

  /**
   * The address's session count is adopted only when it is 0 or more; e.g. an address reporting 5
   * sets sessionCount to 5, while one reporting -1 leaves the stored count as it was.
   */
  public void setIn(IAddress in)
  {
    this.in = in;
    if (in != null && in.getSessionCount() > -1)
      setSessionCount(in.getSessionCount());
  }

  public void setGroupName(String name)
  {
    this.groupName = name;
  }

  public void setDesc(String desc)
  {
    this.desc = desc;
  }

  /**
   * Order matters: called after setIn, this also writes the count into the in address; called
   * before, it only sets the field, and a later setIn may overwrite it.
   */
  public void setSessionCount(int sessionCount)
  {
    if (this.in instanceof Address)
    {
      ((Address) in).setSessionCount(sessionCount);
    }
    this.sessionCount = sessionCount;
  }

  public void setNodeid(String nodeid)
  {
    this.nodeid = nodeid;
  }

  /**
   * A null delivery mode on the new address leaves the stored deliveryMode unchanged.
   */
  public void setOut(IAddress out)
  {
    this.out = out;
    if (out != null && out.getDeliveryMode() != null)
    {
      setDeliveryMode(out.getDeliveryMode());
    }
  }

  /**
   * As with the session count, the out address is updated only if it was set before this call and
   * is an Address.
   */
  public void setDeliveryMode(String deliveryMode)
  {
    if (this.out instanceof Address)
    {
      ((Address) out).setDeliverymode(deliveryMode);
    }
    this.deliveryMode = deliveryMode;
  }

  public String getDeliveryMode()
  {
    return this.deliveryMode;
  }

  /**
   * Never returns null: builds a DataAdapterBean for groupName with an empty list and "OUT",
   * replaces a null list, and seeds an empty list with one Service named after the group with
   * adapter type "OTHER". Each call may change the adapter, so groupName should be set first.
   */
  public DataAdapterBean getAdapter()
  {
    if (adapter == null)
    {
      adapter = new DataAdapterBean(groupName, new ArrayList(), "OUT");
    }
    if (adapter.getDataAdapter() == null)
    {
      adapter.setDataAdapter(new ArrayList<>());
    }
    if (adapter.getDataAdapter().size() == 0)
    {
      Service temp = new Service(groupName);
      temp.setAdapterType("OTHER");
      adapter.getDataAdapter().add(temp);
    }
    return adapter;
  }

  public String getDesc()
  {
    return desc;
  }

  public String getGroupName()
  {
    return groupName;
  }

  public IAddress getIn()
  {
    return in;
  }

  public String getNodeid()
  {
    return nodeid;
  }

  public IAddress getOut()
  {
    return out;
  }

  public int getSessionCount()
  {
    return this.sessionCount;
  }

  public List<IProtocolBind> getProtocolAdapter()
  {
    return protocolAdapter;
  }

  public void setProtocolAdapter(List<IProtocolBind> protocolAdapter)
  {
    this.protocolAdapter = protocolAdapter;
  }

  /**
   * Uses GlobalParam's current out location as the location id.
   */
  public static GroupConfig getGroupConfig(String groupName)
  {
    return getGroupConfig(groupName, GlobalParam.getInstance().getCurOutLoc());
  }

  /**
   * Returns null for a null or empty name, or when DBProcessHelper.hasExist finds no match;
   * otherwise loads the group for the given location through GroupBeanUtil.
   */
  public static GroupConfig getGroupConfig(String groupName, String locationid)
  {
    if (groupName == null || "".equals(groupName))
      return null;
    if (DBProcessHelper.hasExist("groupname", groupName, "groups"))
    {
      GroupBean group = GroupBeanUtil.getGroup(groupName, locationid);
      return group.getConfig();
    }
    else
    {
      return null;
    }
  }

  public String toString()
  {
    // getLocation is called below and may fill location as a side effect.
    if (groupName != null)
    {
      StringBuffer sb = new StringBuffer();
      sb.append("GroupConfig: ");
      sb.append("groupName" + getGroupName());
      sb.append(" [in]: " + getIn());
      sb.append(" [out]: " + getOut());
      sb.append(" [deliverymode]: " + getDeliveryMode());
      sb.append(" [desc]: " + getDesc());
      sb.append(" [nodeid]: " + getNodeid());
      sb.append(" [location]: " + getLocation());
      sb.append(" [hashCode]: " + super.toString());
      return sb.toString();
    }
    else
      return super.toString();
  }

}
