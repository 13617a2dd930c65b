/*
 * Registers base services and their properties in the monitor database, then tells the service
 * containers at the affected locations about them; it also updates an existing base service the
 * same way. addBaseService runs regSvcs, which checks that each service exists and writes its rows
 * through a DBProcessHelper batch, then packs the beans with getRequest and sends them through
 * doNotify and to. update checks that the service exists at its location, replaces its property
 * rows and adapter type in one batch, then notifies. Failure text collects in the msg buffer,
 * which callers read and clear through getMessage.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.impls.util.BaseServiceBeanUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.sequence.manager.SequenceManagerFactory;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BaseServiceSvc {
    private final static MyLog log = MyLogHelper.getFactory().getLog(BaseServiceSvc.class);

    private StringBuffer sb;
    /**
     * Failure messages accumulate here across calls on the same instance. update starts it afresh
     * and addBaseService does not, and getMessage hands it over and empties it.
     */
    private StringBuffer msg = new StringBuffer();

    //region 一、基础服务新增

    /**
     * 新增基础服务
     *
     * @param contributionName 工程名
     * @param baseServices     基础服务列表
     * @param location         节点
     * @return boolean
     */
    public boolean addBaseService(String contributionName, List<BaseServiceBean> baseServices, List<String> location, String projectId) {
        sb = new StringBuffer();
        // A null or empty list fails before any database write or notification.
        if (baseServices != null && baseServices.size() > 0) {
            // A false from regSvcs stops the call before any container is notified. Its reason is
            // appended to msg, except when the location list is empty, which fails without a
            // message.
            if (!regSvcs(baseServices, contributionName, location, projectId)) return false;
            byte[] request = getRequest(baseServices);
            // Returns doNotify's result, which is true whether or not the containers answered, so
            // true here means the rows were written.
            return doNotify(request, contributionName, location);
        } else {
            sb.append("无效的基础服务列表");
            return false;
        }
    }

    /**
     * 注册服务
     *
     * @param baseServices 基础服务列表
     * @param cbName       content name
     * @return boolean
     */
    private boolean regSvcs(List<BaseServiceBean> baseServices, String cbName, List<String> location, String projectid) {
        // A null or empty location list returns false without writing anything.
        if (location != null && location.size() > 0) {
            for (BaseServiceBean bean : baseServices) {
                // A service found under ESB_PUBLIC_SVC passes for every location; otherwise it
                // must exist at each listed location. The check runs bean by bean, so when a later
                // bean fails, beans before it have already been submitted and stay in the
                // database.
                for (String loc : location) {
                    if (!ServiceUtil.hasExists(bean.getName(), "ESB_PUBLIC_SVC")) {
                        if (!ServiceUtil.hasExists(bean.getName(), loc)) {

                            msg.append("\r\n服务未注册:" + bean.getName());
                            if (log.isInfoEnabled()) {
                                log.info("添加基础服务时失败,服务未在ServiceInfo中注册");
                            }
                            return false;
                        }
                    }
                }

                // Each bean gets its own helper, so each bean's rows commit or roll back on their
                // own.
                DBProcessHelper helper = new DBProcessHelper();
                String sql, sql2, sql3, sql4;
                try {
                    Map<String, Object> param = new HashMap<String, Object>();
                    param.put("serviceid", bean.getName());
                    param.put("name", "truetype");
                    param.put("value", "ext");
                    param.put("description", "Type");
                    // Every inserted row draws a fresh id from the baseservices_id_sq sequence.
                    param.put("id", SequenceManagerFactory.getInstance().getSequenceManager("baseservices_id_sq").nextValue());
                    param.put("parent", bean.getParent());
                    param.put("nodeid", FacesUtils.getCurrentNode());
                    param.put("projectid", projectid);
                    List<String> names = bean.getPropNames();
                    sql = "deleteBaseSvc";
                    sql3 = "addBaseSvc05";
                    sql4 = "updateAdapterType";
                    Map<String, Object> param3 = new HashMap<String, Object>();
                    param3.put("adaptertype", bean.getAdapterType());
                    param3.put("serviceid", bean.getName());
                    param3.put("locationin", GlobalParam.getInstance().getCurInLoc());
                    param3.put("locationout", GlobalParam.getInstance().getCurOutLoc());
                    param3.put("nodeid", FacesUtils.getCurrentNode());
                    // The adapter type update is queued first, keyed by service id, node and the
                    // current in and out locations.
                    helper.addDynamicBatch(new DBGhost(sql4, param3));
                    // If truetype is among the bean's property names, the loop below then writes
                    // ext rather than a different value, and the notification packed later carries
                    // ext too.
                    if (bean.getProperty("truetype") != null) {
                        bean.getProperty("truetype").setValue("ext");
                    }
                    // The fixed truetype/ext row is queued before the bean's own properties.
                    helper.addBatch(new DBGhost(sql3, param));
                    // The same param map is refilled for each property. serviceid, parent, nodeid
                    // and projectid stay the same, while name, value, description and id are
                    // replaced.
                    for (String propname : names) {
                        // CFG_MAPPING properties are never written to the table here.
                        if("CFG_MAPPING".equalsIgnoreCase(propname)) {
                            continue;
                        }
                        sql2 = "addBaseSvc05";
                        param.put("name", propname);
                        param.put("value", bean.getProperty(propname).getValue());
                        param.put("description", bean.getProperty(propname).getDesc());
                        param.put("id", SequenceManagerFactory.getInstance().getSequenceManager("baseservices_id_sq").nextValue());
                        param.put("parent", bean.getParent());
                        param.put("nodeid", FacesUtils.getCurrentNode());
                        param.put("projectid", projectid);
                        helper.addDynamicBatch(new DBGhost(sql2, param));
                    }
                    // submit sends all statements queued for this bean together.
                    helper.submit();

                } catch (DBException e) {
                    if (log.isWarnEnabled()) {
                        log.warn("添加基础服务时失败:" + bean.getName(), e);

                    }
                    msg.append("\r\n添加基础服务时失败:" + bean.getName());
                    // A failing rollback is ignored, so the false result and the close in finally
                    // still happen.
                    try {
                        helper.rollback(null);
                    } catch (DBException e1) {
                    }
                    return false;
                } finally {
                    try {
                        helper.close();
                    } catch (DBException e) {
                        if (log.isErrorEnabled()) {
                            log.error(e, e);
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 根据location列表中不同的值，分别通知服务容器
     *
     * @param request          请求数据
     * @param contributionName 插件名称
     * @param locationList     location列表
     * @return 是否通知成功
     */
    private boolean doNotify(byte[] request, String contributionName, List<String> locationList) {
        // 需要做通知的列表
        for (String location : locationList) {
            // 当是公共时，表示要发往出入节点
            if (location.equalsIgnoreCase("COMMON")) {
                // COMMON expands to both the current in and out locations, so one COMMON entry
                // sends two messages.
                to(request, GlobalParam.getInstance().getCurInLoc());
                to(request, GlobalParam.getInstance().getCurOutLoc());
            } else { // 发往指定节点
                to(request, location);
            }
        }
        // Always true; a container that fails to answer is only logged in to.
        return true;
    }

    /**
     * 向指定节点的服务容器发送新增基础服务通知
     *
     * @param request  请求数据
     * @param location 节点
     */
    private void to(byte[] request, String location) {
        // These headers mark the bytes as an ADD_BASE_SVCS admin message addressed to one location
        // through MXSD_DISTINCT_TO.
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_BASE_SVCS");
        prop.setProperty("MXSD_DISTINCT_TO", location);
        IManageComponent manager = ManagerFactory.getManager();
        try {
            manager.process(request, prop);
        } catch (Throwable th) {
            if (log.isWarnEnabled()) {
                log.warn("[ADD_BASE_SVCS]服务容器未响应:" + location);
            }
        }
    }

    private byte[] getRequest(List<BaseServiceBean> baseServices) {
        // 写入消息内容

        CompositeData cd = new CompositeData();
        // All beans go into one array under the baseservices key, so a single request carries the
        // whole list.
        cd.addArray("baseservices", new BaseServiceBeanUtil().pack(baseServices));
        return new NewConvertUtil().pack(cd);
    }

    //endregion

    /*
     * 方法名称：update 描述：修改某个基础服务
     * 参数：@param svcid 参数：@param bean 参数：@return　修改失败时返回false
     */
    public boolean update(String svcid, BaseServiceBean bean) {
        // Clears earlier messages so getMessage reports only this update's outcome.
        msg = new StringBuffer();

        // 修改基础服务之前，判断节点中有无该服务
        if (bean.getLocation().equalsIgnoreCase("COMMON")) { // 表示公共服务
            // A COMMON service must exist at both the current in and out locations. A null or
            // empty id fails at the first check.
            if (svcid == null || "".equals(svcid) || !ServiceUtil.hasBaseServiceExists(svcid, GlobalParam.getInstance().getCurInLoc())) {
                msg.append("服务:" + svcid + "不存在于节点[" + GlobalParam.getInstance().getCurInLoc() + "]");
                return false;
            }
            if (svcid == null || "".equals(svcid) || !ServiceUtil.hasBaseServiceExists(svcid, GlobalParam.getInstance().getCurOutLoc())) {
                msg.append("服务:" + svcid + "不存在于节点[" + GlobalParam.getInstance().getCurOutLoc() + "]");
                return false;
            }
        } else {
            // Only the first location the adaptor returns for the bean's location is checked.
            List<String> listLocation = Util.getSvcMngAdaptor().getLocationList(bean.getLocation());
            if (svcid == null || "".equals(svcid) || !ServiceUtil.hasBaseServiceExists(svcid, listLocation.get(0))) {
                msg.append("服务不存在:" + svcid);
                return false;
            }
        }

        DBProcessHelper helper2 = new DBProcessHelper();
        String sql, sql2;
        sql = "deleteBaseSvc";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("serviceid", svcid);
        param.put("hubnodeid", FacesUtils.getCurrentNode());
        boolean bln = true;
        try {
            // The delete is queued on the same helper as the inserts, so they commit or roll back
            // together.
            helper2.addBatch(new DBGhost(sql, new HashMap<String, Object>(param)));

            List<String> names = bean.getPropNames();

            // 判断names是否为空，为空时则传一条空记录
            if (names.size() == 0) {
                sql2 = "addBaseSvc05";
                // The blank row is inserted after the delete, so a service with no properties
                // still keeps one row.
                param.put("name", "");
                param.put("value", "");
                param.put("description", "");
                param.put("id", SequenceManagerFactory.getInstance().getSequenceManager("baseservices_id_sq")
                    .nextValue());
                param.put("parent", bean.getParent());
                param.put("nodeid", FacesUtils.getCurrentNode());
                // A null project id is stored as an empty string.
                param.put("projectid", bean.getProjectid() == null ? ""
                    : bean.getProjectid());
                helper2.addDynamicBatch(new DBGhost(sql2, param));
            } else {

                // Unlike regSvcs, every property name is written here, CFG_MAPPING included. The
                // param map still carries the hubnodeid key from the delete.
                for (String propname : names) {
                    sql2 = "addBaseSvc05";
                    param.put("name", propname);
                    param.put("value", bean.getProperty(propname).getValue());
                    param.put("description", bean.getProperty(propname).getDesc());
                    param.put("id", SequenceManagerFactory.getInstance().getSequenceManager(
                        "baseservices_id_sq").nextValue());
                    param.put("parent", bean.getParent());
                    param.put("nodeid", FacesUtils.getCurrentNode());
                    param.put("projectid", bean.getProjectid() == null ? ""
                        : bean.getProjectid());
                    helper2.addDynamicBatch(new DBGhost(sql2, param));
                }
            }


            // 修改ADAPTERTYPE信息
            String sql3 = "updateAdapterType";
            Map<String, Object> param3 = new HashMap<String, Object>();
            param3.put("adaptertype", bean.getAdapterType());
            param3.put("serviceid", svcid);
            param3.put("locationin", GlobalParam.getInstance().getCurInLoc());
            param3.put("locationout", GlobalParam.getInstance().getCurOutLoc());
            // Unlike addBaseService, this adapter type update also sends the bean's description.
            param3.put("description", bean.getDescription());
            param3.put("nodeid", FacesUtils.getCurrentNode());
            helper2.addDynamicBatch(new DBGhost(sql3, param3));

            // The notification below is reached only when submit succeeds.
            helper2.submit();

            List<BaseServiceBean> beanList = new ArrayList<BaseServiceBean>();
            beanList.add(bean);
            List<String> locations = new ArrayList<String>();
            locations.add(bean.getLocation());
            byte[] request = getRequest(beanList);
            // Notifies the bean's own location, where COMMON again expands to the in and out
            // locations. The result is ignored, so a container failure never makes update return
            // false.
            doNotify(request, "", locations);
        } catch (DBException e) {
            // Only database failures make update return false, and the message then includes the
            // exception text.
            bln = false;
            if (log.isErrorEnabled()) {
                log.error("更新基础服务失败:" + svcid, e);
            }
            msg.append("\r\n更新基础服务失败:[" + svcid + "]:" + e);
            try {
                helper2.rollback(null);
            } catch (DBException e1) {
            }
        } finally {
            try {
                helper2.close();
            } catch (DBException e) {
                if (log.isErrorEnabled()) {
                    log.error(e, e);
                }
            }

        }
        return bln;
    }

    /**
     * Returns the collected failure text and empties the buffer, so a second call with no new
     * failures returns an empty string.
     */
    public String getMessage() {
        String msgStr = msg.toString();
        msg = new StringBuffer();
        return msgStr;
    }
}
