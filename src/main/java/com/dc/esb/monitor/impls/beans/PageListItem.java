/*
 * Presents a wrapped AbstractService as one list row: the id and type are read from and written to
 * that service, status and the check flag are kept here, and the group and contribution names are
 * looked up by service id on first read and then cached.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.impls.service.ServiceQueryUtil;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;

public class PageListItem {

  private String status;

  private String group;

  private String contribution;

  private boolean isCheck;

  private AbstractService innerSvc;

  public PageListItem(AbstractService svc) {
    innerSvc = svc;
  }

  public void setId(String id) {
    innerSvc.setName(id);
  }

  public void setContribution(String contribution) {
    this.contribution = contribution;
  }

  public void setInnerSvc(AbstractService innerSvc) {
    this.innerSvc = innerSvc;
  }

  public String getType() {
    return innerSvc.getServiceType();
  }

  public String getId() {
    return innerSvc.getName();
  }

  public String getStatus() {
    return status;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public String getContribution() {
    // A null here triggers the lookup; if the lookup also yields null, nothing is cached, so every
    // later call queries again and gets the fallback text.
    if (contribution == null) {
      contribution = ServiceQueryUtil.getContributionName(getId());
    }
    if (contribution != null) {
      return contribution;
    }
    return "Unkown";
  }

  public boolean isCheck() {
    return isCheck;
  }

  public void setCheck(boolean isCheck) {
    this.isCheck = isCheck;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getGroup() {
    // Only a group that was found is cached; when no group bean exists the method returns null and
    // repeats the lookup on the next call.
    if (group == null) {
      GroupBean groupBean = GroupBeanUtil.getGroupBySvcID(getId());
      if (groupBean != null) {
        group = groupBean.getName();
        return group;
      }
    }
    return group;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // Reads through getGroup, so printing a row can run the group lookup.
    sb.append("SerciceID = [" + this.getId() + "]\t");
    sb.append("Group = [" + this.getGroup() + "]\t");
    sb.append("Status = [" + this.getStatus() + "]\t");
    sb.append("ischecked = [" + this.isCheck() + "]\t");
    sb.append("Type =[" + this.getType() + "]\t");
    return sb.toString();
  }
}
