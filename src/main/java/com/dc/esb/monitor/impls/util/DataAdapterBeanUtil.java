/*
 * Loads data adapter definitions from the database into DataAdapterBean objects by running named
 * queries through DBProcessHelper and DBGhost. The queries return one row per adapter parameter.
 * Each list method walks the rows in order, starts a new bean whenever the adapter key changes,
 * and appends the row's parameter to the current bean. Database errors are logged and turned into
 * null, an empty list or true instead of being rethrown. canbeDelete checks whether any row still
 * references an adapter.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataAdapterBeanUtil
{
  private static final MyLog log = MyLogHelper.getFactory().getLog(DataAdapterBeanUtil.class);

  /**
   * Builds one adapter bean for a channel at a location from the rows of the getAdapter02 query.
   * The first row supplies type, content and template name, and every row, the first included, may
   * add one parameter. Returns null when there are no rows, when the first row has no adapters
   * value, or when the query fails.
   */
  public static DataAdapterBean getBeanByID(String channelid, String location)
  {
    String sql = "getAdapter02";
    Map param = new HashMap();
    param.put("id", channelid);
    param.put("location", location);
    try
    {
      List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql, param));
      String content = null;
      String type = null;
      List p = new ArrayList<Param>();
      String adapterTemplate = null;
      for (Map<String, String> item : list) {
        // Only the first row reaches here with content still null; later rows go straight to
        // parameter collection.
        if (content == null)
        {
          content = item.get("adapters");
          if (content != null)
          {
            type = item.get("adaptertype");
            adapterTemplate = item.get("name");
          }
          else
          {
            // A first row without an adapters value ends the loop, and content stays null, so the
            // method returns null.
            break;
          }

        }

        String paramName = item.get("paramname");
        String paramValue = item.get("paramvalue");
        String paramDesc = item.get("paramdesc");
        // Rows with a null or empty paramname carry no parameter, so an adapter stored as a single
        // row without a parameter comes back with an empty list.
        if ((paramName != null) && (!"".equals(paramName)))
        {
          p.add(new Param(paramName, paramDesc, paramValue, ""));
        } }
      if (content != null) {
        DataAdapterBean bean = new DataAdapterBean(channelid, type, content, location);
        bean.setLocation(location);
        bean.setAdapterParam(p);
        bean.setAdapterTemplate(adapterTemplate);
        return bean;
      }
    } catch (DBException e) {
      if (log.isErrorEnabled()) {
        log.error(e, e);
      }
      return null;
    }

    return null;
  }

  /**
   * Lists every adapter for the current node, taken from FacesUtils, and the given node type; the
   * location argument is only copied onto each bean. Rows must arrive grouped by dataadapterid:
   * ids A, A, B give two beans with A holding up to two parameters, while A, B, A would put A in
   * the result twice.
   */
  public static List<DataAdapterBean> getAllDataAdapter(String location, String nodeType)
  {
    String sql = "getAllAdapter";
    List result = new ArrayList();
    Map param = new HashMap();

    param.put("nodeType", nodeType);
    param.put("nodeid", FacesUtils.getCurrentNode());
    try
    {
      List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql, param));
      String preId = "";
      DataAdapterBean bean = null;

      for (Map<String, String> item : list) {
        String id = item.get("dataadapterid");
        String content = item.get("adapters");
        String type = item.get("type");
        String identifyRuleId = item.get("identifyruleid");
        String jorunalClassfyid = item.get("jorunalclassifyid");
        String projectid = item.get("projectid");
        String paramname = item.get("paramname");
        String paramvalue = item.get("paramvalue");
        String paramdesc = item.get("paramdesc");
        Param p = new Param();
        p.setName(paramname);
        p.setValue(paramvalue);
        p.setDescription(paramdesc);
        // A row opens a new bean whenever its id differs from the previous row's, and the rows
        // that follow add to it.
        if (!preId.equals(id))
        {
          preId = id;
          bean = new DataAdapterBean(id, type, content, location);

          bean.setIdentifyRuleId(identifyRuleId);
          if (projectid != null) {
            bean.setProjectid(projectid);
          }
          result.add(bean);
        }
        // The parameter list is created on first use so rows of the same group can append to it.
        if (bean.getAdapterParam() == null) {
          bean.setAdapterParam(new ArrayList());
        }
        if ((paramname != null) && (!"".equals(paramname))) {
          bean.getAdapterParam().add(p);
        }
        // Template and journal classify id are overwritten by every row of the group, so the last
        // row's values are the ones kept.
        bean.setAdapterTemplate(item.get("dataadapter"));

        bean.setJournalClassifyId(jorunalClassfyid);
      }
    }
    catch (DBException e) {
      if (log.isErrorEnabled()) {
        log.error(e, e);
      }
    }
    return result;
  }

  /**
   * Lists the adapters built on a given template with the same grouping by dataadapterid; here
   * each bean takes its location from its first row and gets an identify rule id only when that
   * row has one.
   */
  public static List<DataAdapterBean> getDataAdapters(String adapterTemplate)
  {
    String sql = "getAdapterFromTemplate";
    List result = new ArrayList();
    Map param = new HashMap();
    param.put("template", adapterTemplate);
    try
    {
      List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql, param));
      String preId = "";
      DataAdapterBean bean = null;

      for (Map<String, String> item : list) {
        String id = item.get("dataadapterid");
        String content = item.get("adapters");
        String type = item.get("adaptertype");
        String location = item.get("location");
        String identifyruleid = item.get("identifyruleid");
        String paramname = item.get("paramname");
        String paramvalue = item.get("paramvalue");
        String paramdesc = item.get("paramdesc");
        Param p = new Param();
        p.setName(paramname);
        p.setValue(paramvalue);
        p.setDescription(paramdesc);
        if (!preId.equals(id))
        {
          preId = id;
          bean = new DataAdapterBean(id, type, content, location);

          if (identifyruleid != null) {
            bean.setIdentifyRuleId(identifyruleid);
          }
          result.add(bean);
        }
        if (bean.getAdapterParam() == null) {
          bean.setAdapterParam(new ArrayList());
        }
        if ((paramname != null) && (!"".equals(paramname))) {
          bean.getAdapterParam().add(p);
        }
      }
    }
    catch (DBException e) {
      if (log.isErrorEnabled()) {
        log.error(e, e);
      }
    }
    return result;
  }

  /**
   * Lists the protocol adapters of a template, grouped by the name column rather than an id. The
   * location is not read from the row: type OUT, in any case, maps to the current out location
   * from GlobalParam, and any other type maps to the current in location.
   */
  public static List<DataAdapterBean> getProtocolAdapters(String adapterTemplate)
  {
    String sql = "getProtocolAdapterFromTemplate";
    List result = new ArrayList();
    Map param = new HashMap();
    param.put("template", adapterTemplate);
    try
    {
      List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql, param));
      String preId = "";
      DataAdapterBean bean = null;

      for (Map<String, String> item : list) {
        String id = item.get("name");
        String content = item.get("adapters");
        String type = item.get("type");
        String location = GlobalParam.getInstance().getCurInLoc();
        if ("OUT".equalsIgnoreCase(type))
          location = GlobalParam.getInstance().getCurOutLoc();
        String paramname = item.get("paramname");
        String paramvalue = item.get("paramvalue");
        String paramdesc = item.get("paramdesc");
        Param p = new Param();
        p.setName(paramname);
        p.setValue(paramvalue);
        p.setDescription(paramdesc);
        if (!preId.equals(id))
        {
          preId = id;
          bean = new DataAdapterBean(id, type, content, location);
          result.add(bean);
        }
        if (bean.getAdapterParam() == null) {
          bean.setAdapterParam(new ArrayList());
        }
        if ((paramname != null) && (!"".equals(paramname)))
          bean.getAdapterParam().add(p);
      }
    }
    catch (DBException e)
    {
      if (log.isErrorEnabled()) {
        log.error(e, e);
      }
    }
    return result;
  }

  /**
   * Works like getProtocolAdapters but across all templates, filtered by side: the caller's
   * location is reduced to IN or OUT by LocationUtil.isInContainer before it goes to the query.
   * Each bean also takes the project id of its first row when present.
   */
  public static List<DataAdapterBean> getAllProtocolAdapters(String local) {
    if (LocationUtil.isInContainer(local))
      local = "IN";
    else {
      local = "OUT";
    }
    String sql = "getAllProtocolAdapterFromTemplate";
    List result = new ArrayList();
    Map param = new HashMap();
    param.put("location", local);
    try {
      List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql, param));
      String preId = "";
      DataAdapterBean bean = null;

      for (Map<String, String> item : list) {
        String id = item.get("name");
        String content = item.get("adapters");
        String type = item.get("type");
        String location = GlobalParam.getInstance().getCurInLoc();
        if ("OUT".equalsIgnoreCase(type))
          location = GlobalParam.getInstance().getCurOutLoc();
        String paramname = item.get("paramname");
        String paramvalue = item.get("paramvalue");
        String paramdesc = item.get("paramdesc");
        String projectid = item.get("projectid");
        Param p = new Param();
        p.setName(paramname);
        p.setValue(paramvalue);
        p.setDescription(paramdesc);
        if (!preId.equals(id))
        {
          preId = id;
          bean = new DataAdapterBean(id, type, content, location);
          if (projectid != null) {
            bean.setProjectid(projectid);
          }
          result.add(bean);
        }
        if (bean.getAdapterParam() == null) {
          bean.setAdapterParam(new ArrayList());
        }
        if ((paramname != null) && (!"".equals(paramname)))
          bean.getAdapterParam().add(p);
      }
    }
    catch (DBException e) {
      if (log.isErrorEnabled()) {
        log.error(e, e);
      }
    }
    return result;
  }

  /**
   * Reports whether an adapter can be removed by checking that the canBedeleteAdapter query
   * returns no rows for it at the location; any row means it is still referenced. A query error is
   * logged and also answers true.
   */
  public static boolean canbeDelete(String adapterID, String location) {
    String sql = "canBedeleteAdapter";
    Map param = new HashMap();
    param.put("serviceid", adapterID);
    param.put("location", location);
    List rest = null;
    try {
      rest = DBProcessHelper.execute(new DBGhost(sql, param));
      if ((rest == null) || (rest.size() <= 0)) {
        return true;
      }
      return false;
    }
    catch (DBException e)
    {
      if (log.isErrorEnabled()) {
        log.error(e, e);
      }
      return true;
    }
  }
}
