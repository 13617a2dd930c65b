/*
 * Manages the configuration of monitored ESB nodes (locations) in the database and tells the
 * running nodes and gateway about the changes. Adding, updating and deleting a node each write
 * several tables through DBProcessHelper, either one batch committed together or separate
 * immediate statements, then send admin messages through the manager component. A gateway node
 * (type bit 4) also gets a router row and a mailbox, and it is remembered as the current kernel
 * location in GlobalParam. The shared msg buffer gathers user-facing text for the latest
 * operation, which getMessage returns. Property ids come from a time counter on SQL Server and
 * SQLite and from the conf_id_sq sequence elsewhere.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.NodeType;
import com.dc.esb.monitor.impls.beans.NodeBean;
import com.dc.esb.monitor.impls.beans.PropertyBean;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.RouterUtil;
import com.dc.esb.monitor.interfaces.IPageService;
import com.dc.esb.monitor.sequence.manager.SequenceManagerFactory;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.reversal.util.IdentifyDatabaseType;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.config.beans.ClientLocation;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NodeSvc implements IPageService {
    private static final MyLog log = MyLogHelper.getFactory().getLog(NodeSvc.class);
    /**
     * Read once when the class loads; every property insert compares it with "sqlserver" and
     * "sqlite" to choose how the id column is filled.
     */
    private static String databaseType = IdentifyDatabaseType.getInstance().getDatabaseType();
    /**
     * Per-instance report text. Most public operations replace it with a new buffer at the start
     * and append lines as they go, so one instance should not run two operations at the same time.
     */
    private StringBuffer msg;
    /**
     * Last id handed out by nextTimeId. It is static, so the ids stay distinct across every
     * instance in the JVM.
     */
    private static long lastTimeId = 0;

    /**
     * Returns the current time in milliseconds, or one more than the last id when the clock has
     * not moved past it. With lastTimeId 1000, a call at 1000 gives 1001, and a later call at 1005
     * gives 1005. Being static synchronized, two callers can never get the same value.
     */
    private static synchronized long nextTimeId() {
        long now = new Date().getTime();
        lastTimeId = now > lastTimeId ? now : lastTimeId + 1;
        return lastTimeId;
    }

    /**
     * 添加节点
     */
    public boolean addNode(NodeBean node) {
        // Fresh buffer, so getMessage reports only this add.
        msg = new StringBuffer();
        // checkNode returns true when the node is invalid, so this branch rejects a node that is
        // null or has a null in or location or a negative type.
        if (null == node || checkNode(node)) {
            if (log.isWarnEnabled()) {
                log.warn("无效节点:" + node);
            }
            msg.append("\r无效节点:" + node);
            return false;
        } else {
            String routerName = null;
            // For a gateway node the router is the node itself, and the first gateway added also
            // becomes the current kernel location. Other nodes use the current kernel location as
            // their router, or null when none is set.
            boolean isKernal = isKernal(node);
            if (isKernal) {
                routerName = node.getLocation();
                //如果isKernal＝TRUE，说明当前添加的节点是网关节点，
                if (GlobalParam.getInstance().getCurKernelLoc() == null)
                    GlobalParam.getInstance().setCurKernelLoc(node.getLocation());
            } else {
                if (GlobalParam.getInstance().getCurKernelLoc() != null)
                    routerName = GlobalParam.getInstance().getCurKernelLoc();
            }

            // Collects the location row and the property rows so they are committed together by
            // submit in one of the branches below.
            DBProcessHelper helper = new DBProcessHelper();
            //判断节点是否存在，存在则直接返回false
            if (!DBProcessHelper.hasExist("location", node.getLocation(), "configurations_node")) {
                Map<String, PropertyBean> prop = node.getProps();
                // Hidden properties are merged into the same map, so they are stored and read just
                // like the visible ones.
                prop.putAll(node.getHiddenProps());

                String sql = "addLocation";
                Map<String, Object> param = new HashMap<String, Object>();
                //参数赋值
                param.put("location", node.getLocation());

                String outAddressId = node.getOut();
                // An empty out or in address id is stored as null rather than as an empty string.
                if ("".equals(outAddressId))
                    param.put("out", null);
                else
                    param.put("out", outAddressId);
                param.put("type", "LOCATION");
                if ("".equals(node.getIn()))
                    param.put("in", null);
                else
                    param.put("in", node.getIn());
                // Session count defaults to 1 when inner.sessioncount is absent. A value that is
                // not numeric makes Integer.valueOf throw NumberFormatException out of the method.
                if (prop.get("inner.sessioncount") != null) {
                    param.put("sessioncount", Integer.valueOf(prop.get("inner.sessioncount").getValue()));
                } else if (prop.get("inner.sessioncount") != null) {
                    param.put("sessioncount", Integer.valueOf(prop.get("inner.sessioncount").getValue()));
                } else {
                    param.put("sessioncount", 1);
                }
                // Node id and delivery mode default to empty strings when their inner properties
                // are missing.
                if (prop.get("inner.node.nodeid") != null)
                    param.put("nodeid", prop.get("inner.node.nodeid").getValue());
                else param.put("nodeid", "");
                if (prop.get("inner.deliverymode") != null)
                    param.put("deliverymode", prop.get("inner.deliverymode").getValue());
                else param.put("deliverymode", "");

                try {
                    // The location row is queued first. If queueing fails, the method returns
                    // before any property is queued.
                    helper.addBatch(new DBGhost(sql, param));
                } catch (DBException e) {
                    msg.append("\r添加location失败:" + node.getLocation() + " :" + e.getMessage());
                    return false;
                }
                //添加节点属性信息，此处应软处理，当属性写入失败时，在界面上给出提示，但不影响其它属性
                //添加属性
                sql = "addCfgs";
                // Each property is queued on its own, and a property that fails only adds a
                // warning to msg, so the rest are still written.
                for (Iterator<String> keys = prop.keySet().iterator(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Entries with an empty key or a null bean are skipped.
                    if (!"".equals(key) && null != prop.get(key)) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("location", node.getLocation());
                        params.put("key", key);
                        params.put("value", prop.get(key).getValue());
                        // On SQL Server and SQLite the id is the time-based counter, and on other
                        // databases the next value of conf_id_sq.
                        if(databaseType.equals("sqlserver") || databaseType.equals("sqlite")){
                            Long uuid = nextTimeId();
                            params.put("id", uuid);
                        }else{
                            params.put("id", SequenceManagerFactory.getInstance().getSequenceManager("conf_id_sq").nextValue());
                        }

                        params.put("description", prop.get(key).getDesc());
                        params.put("paramtype", String.valueOf(prop.get(key).isStatic()));
                        // The property rows carry the node id of the current page session, not the
                        // inner.node.nodeid value used for the location row.
                        params.put("nodeid", FacesUtils.getCurrentNode());
                        try {
                            helper.addDynamicBatch(new DBGhost(sql, params));
                        } catch (Throwable th) {
                            if (log.isWarnEnabled()) log.warn("属性未写入:" + key);
                            msg.append("\r属性未写入:" + key + " " + th.getMessage());
                        }
                    }
                }
                // Gateway branch: _addRouter queues the router row, submits the whole batch
                // (location, properties and router) and closes the helper.
                if ((node.getType() & 4) == 4) {
                    //如果是添加的是网关类型，则在添加完网关后，将网关注册到路由表中（同时提交并关闭helper）
                    if (!_addRouter(node, helper)) return false;
                    //为网关注册MailBox
                    try {
                        // Registers a mailbox for the gateway's out address under routerName,
                        // which here is the gateway itself. A failure makes the add return false
                        // after a rollback attempt, with errors from the rollback ignored.
                        _addMailBox(outAddressId, routerName, node);
                    } catch (AdminServiceException e) {
                        if (log.isErrorEnabled()) log.error(e, e);
                        try {
                            helper.rollback(null);
                        } catch (DBException e1) {
                        }
                        return false;
                    }
                } else {
                    try {
                        // Non-gateway branch: commits the queued location and property rows. On
                        // failure it rolls back and reports, and the finally block closes the
                        // helper on every path.
                        helper.submit();
                    } catch (DBException e) {
                        if (log.isErrorEnabled()) log.error(e, e);
                        msg.append("\r节点保存失败:" + e.getMessage());
                        try {
                            helper.rollback(null);
                        } catch (DBException e1) {
                        }
                        return false;
                    } finally {
                        try {
                            helper.close();
                        } catch (DBException e) {
                            if (log.isErrorEnabled()) log.error(e, e);
                        }
                    }
                }
            } else {
                if (log.isWarnEnabled())
                    log.warn("已存在同名节点:" + node.getLocation());
                msg.append("\r已存在同名节点:" + node.getLocation());
                return false;
            }
            // The node is told about its new properties only after the database work has
            // succeeded. A failed notification still returns false, although the rows are already
            // stored.
            try {
                _notifyServer(node);
                msg.append("\r节点保存完成:" + node);
                return true;
            } catch (Exception e) {
                msg.append("\r节点更新时异常:" + node + ":" + e.getMessage());
                return false;
            }

        }
    }

   /**
    * Links an existing node to a router. It registers mailboxes for the node's out address and for
    * each service out address that lacks one, then records the node as a service client and asks
    * the router to reload. This method does not reset msg, so its messages are added to those of
    * the previous operation.
    */
   public void setRelationShip(String location,String routerName){
       try {
           // getNode returns null when the location has no configuration rows. The
           // AdminServiceException it can throw is caught by the outer catch, which only logs it.
           NodeBean node = getNode(location);

           Map<String, Object> param = _loadNodeProps(node);
           // A mailbox is only created when RouterUtil finds none for this out address and router.
           // A failure is reported and the method carries on.
           if(RouterUtil.getMailboxID(node.getOut(), routerName) == null){
               try {
                   _addMailBox(node.getOut(), routerName, node);
               } catch (AdminServiceException e) {
                   if (log.isErrorEnabled())
                       log.error("无法注册MailBox" + e, e);
                   msg.append("\r\n无法注册MailBox" + e);
               }
           }

                    // Every service row of this location gets the same check. Each entry is
                    // {outaddressid, sessioncount, deliverymode}, and the session count is parsed
                    // as an int here.
                    List<String[]> mailBoxAddrIds = getAllMailBoxAddrIds(location);
                    for(String[] strs : mailBoxAddrIds){
                        if(RouterUtil.getMailboxID(strs[0], routerName) == null){
                            try {
                                MailboxSvc svc = new MailboxSvc();
                                svc.addMailbox(strs[0], Integer.parseInt(strs[1]), strs[2], routerName);
                            } catch (AdminServiceException e) {
                                if (log.isErrorEnabled())
                                    log.error("无法注册MailBox" + e, e);
                                msg.append("\r\n无法注册MailBox" + e);
                            }
                        }
                    }
                    // Service registration and the reload notice share one helper. The service row
                    // is committed before the reload is sent, and the finally block always closes
                    // the helper.
                    DBProcessHelper helper = new DBProcessHelper();
                    try{
                        // May queue the regLocSvc insert and always sends the ADD_SERVICE_CLIENT
                        // message to the gateway.
                        _addServiceBox(param, helper,node);
                        helper.submit();
                        // Any failure of the reload notice is logged inside _notifyReload and does
                        // not reach this code.
                        _notifyReload(routerName);
                    }catch(DBException e){
                        if(log.isErrorEnabled())
                            log.error("无法注册服务路由"+e, e);
                        msg.append("\r\n无法注册服务路由"+ e);
                        try {
                            helper.rollback();
                        } catch (DBException e1) {
                            if(log.isErrorEnabled())
                                log.error(e1, e1);
                        }
                    }catch(Exception e){
                       // Failures other than DBException are only logged and cause no rollback.
                       if(log.isErrorEnabled()) log.error(e, e);
                    }finally{
                        try {
                            helper.close();
                        } catch (DBException e) {
                            if(log.isErrorEnabled())
                                log.error(e, e);
                        }
                    }
        } catch (AdminServiceException e) {
            if(log.isErrorEnabled()) log.error(e, e);
        }
    }

    /**
     * Returns one three-element array per service row of the location, in column order
     * outaddressid, sessioncount, deliverymode. The list is empty when there are no rows or the
     * query fails.
     */
    public List<String[]> getAllMailBoxAddrIds(String location){
        // #location# is a named parameter filled from the map passed to doQuery.
        String sql = "select outaddressid,sessioncount,deliverymode from  services where  services.location =#location#";
        List<String[]> list = new ArrayList<String[]>();
        Map<String, String> param = new HashMap<String, String>();
        param.put("location", location);
        try {
            List<Map<String, String>> rest = DBProcessHelper.doQuery(sql, param);
            for(Map<String, String> item : rest){
              String[] strs = new String[3];
              strs[0] = item.get("outaddressid");
              strs[1] = item.get("sessioncount");
              strs[2] = item.get("deliverymode");
              list.add(strs);
            }
        } catch (DBException e) {
            if(log.isErrorEnabled()) log.error(e, e);
        }
        return list;
    }

    /**
     * Builds the same location parameters as addNode, except that empty in and out ids are kept as
     * they are and not turned into null. Session count defaults to 1, and node id and delivery
     * mode default to empty strings.
     */
    private Map<String, Object> _loadNodeProps(NodeBean node) {
        Map<String, PropertyBean> prop = node.getProps();
        prop.putAll(node.getHiddenProps());
        Map<String, Object> param = new HashMap<String, Object>();
        //参数赋值
        param.put("location", node.getLocation());
        String outAddressId = node.getOut();
        param.put("out", outAddressId);
        param.put("type", "LOCATION");
        param.put("in", node.getIn());
        if (prop.get("inner.sessioncount") != null) {
            param.put("sessioncount", Integer.valueOf(prop.get("inner.sessioncount").getValue()));
        } else if (prop.get("inner.sessioncount") != null) {
            param.put("sessioncount", Integer.valueOf(prop.get("inner.sessioncount").getValue()));
        } else {
            param.put("sessioncount", 1);
        }
        if (prop.get("inner.node.nodeid") != null)
            param.put("nodeid", prop.get("inner.node.nodeid").getValue());
        else param.put("nodeid", "");
        if (prop.get("inner.deliverymode") != null)
            param.put("deliverymode", prop.get("inner.deliverymode").getValue());
        else param.put("deliverymode", "");
        return param;
    }

    //往services表中添加数据
    private void _addServiceBox(Map<String, Object> param, DBProcessHelper helper,NodeBean node) throws DBException {
        // The regLocSvc row is queued only if services has no row whose name equals the location.
        // The gateway is notified in both cases.
        if (!DBProcessHelper.hasExist("name", node.getLocation(), "services")) {
            String sql = "regLocSvc";
            helper.addBatch(new DBGhost(sql, param));
        }
        _updateKernal(node,param);

    }

    /**
     * Sends the gateway an ADD_SERVICE_CLIENT message. Its body lists the node's in-address
     * connection settings and every non-null entry of param. It also puts servicename and location
     * into param, which the caller still holds.
     */
    private void _updateKernal(NodeBean node,Map<String, Object> param) throws DBException {
        String in = node.getIn();
        String deliveryMode = (String)param.get("deliverymode");
        if(deliveryMode!=null){
          if(deliveryMode.equalsIgnoreCase("1") || deliveryMode.equalsIgnoreCase("2")){
              if(deliveryMode.equalsIgnoreCase("1"))
                 deliveryMode = "PERSISTENT";
              else deliveryMode = "NON_PERSISTENT";
          }
        }
        param.put("servicename", node.getLocation());
        param.put("location", node.getLocation());

        // The queue connection settings come from the address record whose id is the node's in
        // address.
        PAddress address = DBProcessHelper.getAddrByID(in);
        final Properties prop = new Properties();
        prop.setProperty("JNDIContextFactory", address.getJNDIContextFactory());
        prop.setProperty("ProviderURL", address.getProviderURL());
        prop.setProperty("QueueConnectionFactory", address.getQueueConnFactory());
        prop.put("QueueName", address.getName());
        // Null values are left out because Properties does not accept them. Entries from param can
        // replace the address keys if the names are the same.
        Iterator<String> names = param.keySet().iterator();
        while (names.hasNext()) {
            String name = names.next();
            if (param.get(name) != null)
                prop.put(name, param.get(name));
        }

        // The body is Properties.toString with the braces removed and each comma turned into a
        // newline. For example, {a=1, b=2} becomes "a=1", newline, " b=2", keeping the space after
        // the comma.
        String msg =  prop.toString();
        msg=msg.substring(1, msg.length() - 1);
        msg=msg.replaceAll(",", "\n");
        try {
            byte[] body = msg.getBytes("UTF-8");
             // 通知网关添加服务客户端信息
              IManageComponent manager = ManagerFactory.getManager();
              Properties appHeaders = new Properties();

              // The message is addressed to the current kernel location held in GlobalParam. Any
              // exception while sending is ignored by the empty catch.
              appHeaders.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurKernelLoc());
              appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
              appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_SERVICE_CLIENT");
              byte[] ret = manager.process(body, appHeaders);
              if (log.isInfoEnabled())
                  log.info("更新服务路由信息,完成:" + ret);
            } catch (Exception e) {
            }
    }
    /**
     * Type bit 4 marks a gateway node. For example, type 12 has it and type 8 does not.
     */
    private boolean isKernal(NodeBean node) {
        int type = node.getType();
        return (type & 4) == 4;
    }

    /**
     * Returns true when a mailbox already exists for the out address under this router. Otherwise
     * it returns whether MailboxSvc created one, using inner.sessioncount (default 1) and
     * inner.deliverymode (default empty).
     */
    private boolean _addMailBox(String outAddressId, String location, NodeBean node) throws AdminServiceException {
        if (RouterUtil.getMailboxID(outAddressId, location) == null) {
            final MailboxSvc svc = new MailboxSvc();
            int sc = 1;
            String dm = "";
            Map<String, PropertyBean> prop = node.getProps();
            prop.putAll(node.getHiddenProps());
            if (prop.get("inner.deliverymode") != null) {
                dm = prop.get("inner.deliverymode").getValue();
            }
            if (prop.get("inner.sessioncount") != null) {
                sc = Integer.valueOf(prop.get("inner.sessioncount").getValue());
            }
            // A null result from addMailbox is reported as false, while errors from the service
            // come out as AdminServiceException.
            return (null != svc.addMailbox(outAddressId, sc, dm, location));
        } else {
            if (log.isInfoEnabled())
                log.info("MailBox已存在");
            return true;
        }
    }

    /**
     * Queues the router row, whose name and location are both the node location, and then commits
     * everything the helper already holds. The helper is closed in every case, so the caller must
     * not use it afterwards.
     */
    private boolean _addRouter(NodeBean node, DBProcessHelper helper) {
        String name = node.getLocation();
        String sql = "addRouter";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("name", name);
        param.put("location", name);
        try {
            helper.addBatch(new DBGhost(sql, param));
            helper.submit();
            msg.append("\r\n添加路由完成:" + name);
        } catch (DBException e) {
            if (log.isErrorEnabled()) log.error(e, e);
            msg.append("\r\n添加路由失败:" + name);
            msg.append("\r\n:" + e.getMessage());
            return false;
        } finally {
            try {
                helper.close();
            } catch (DBException e) {
                if (log.isErrorEnabled()) log.error(e, e);
            }
        }
        return true;
    }

    /**
     * Returns true when the node is unusable: in address or location null, or a negative type. The
     * out address is not checked here.
     */
    private boolean checkNode(NodeBean node) {
        if (node.getIn() == null || node.getIn() == null || node.getLocation() == null || node.getType() < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs one updateCfgs statement at once, outside any batch. It returns false only on a
     * database error, and not when no row matches.
     */
    public boolean updateProp(String key, String value, String location) {
        msg = new StringBuffer();
        String sql = "updateCfgs";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("paramname", key);
        map.put("newvalue", value);
        map.put("location", location);
        try {
            DBProcessHelper.execute(new DBGhost(sql, map));
            return true;
        } catch (DBException e) {
            if (log.isErrorEnabled()) log.error("更新参数失败:" + key, e);
            msg.append("\r[error]更新参数失败:" + key);
            return false;
        }
    }

    /**
     * Loads the node's properties for the current page node id. Returns null when no rows are
     * found or the query fails, and throws when the rows lack node.type.
     */
    public NodeBean getNodeForPage(String location) throws AdminServiceException {
        msg = new StringBuffer();
        String sql = "getNodeCfgsForPage";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("location", location);
        param.put("nodeid", FacesUtils.getCurrentNode());
        try {
            List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, param));
            if (result == null || result.size() < 1)
                return null;
            Map<String, PropertyBean> beans = new HashMap<String, PropertyBean>();
            // Each row becomes a PropertyBean keyed by paramname, so a later row with the same
            // name replaces an earlier one. paramtype is true only for the text "true", ignoring
            // case.
            for (Map<String, String> map : result) {
                PropertyBean propBean = new PropertyBean(map.get("paramname"), map.get("paramvalue"), Boolean.parseBoolean(map.get("paramtype")), map.get("description"));
                beans.put(map.get("paramname"), propBean);
            }
            return buildNode(location, beans);
        } catch (DBException e) {
            if (log.isErrorEnabled())
                log.error(e, e);
        }
        return null;
    }

    /**
     * Like getNodeForPage, but it passes an empty node id when the page has no current node.
     */
    public NodeBean getNode(String location) throws AdminServiceException {
        msg = new StringBuffer();
        String sql = "getNodeCfgs";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("location", location);
        if (FacesUtils.getCurrentNode() != null && !"".equals(FacesUtils.getCurrentNode()))
            param.put("nodeid", FacesUtils.getCurrentNode());
        else param.put("nodeid", "");
        try {
            List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, param));
            if (result == null || result.size() < 1)
                return null;
            Map<String, PropertyBean> beans = new HashMap<String, PropertyBean>();
            for (Map<String, String> map : result) {
                PropertyBean propBean = new PropertyBean(map.get("paramname"), map.get("paramvalue"), Boolean.parseBoolean(map.get("paramtype")), map.get("description"));

                beans.put(map.get("paramname"), propBean);
            }
            return buildNode(location, beans);
        } catch (DBException e) {
            if (log.isErrorEnabled()) log.error(e, e);
        }
        return null;
    }

    /**
     * Same row-to-bean mapping as getNode, using a query that takes only the location.
     */
    public NodeBean getNodeForInitConsole(String location) throws AdminServiceException {
        msg = new StringBuffer();
        String sql = "getNodeCfgsForInitCosoleRun";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("location", location);
        try {
            List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, param));
            if (result == null || result.size() < 1)
                return null;
            Map<String, PropertyBean> beans = new HashMap<String, PropertyBean>();
            for (Map<String, String> map : result) {
                PropertyBean propBean = new PropertyBean(map.get("paramname"), map.get("paramvalue"), Boolean.parseBoolean(map.get("paramtype")), map.get("description"));

                beans.put(map.get("paramname"), propBean);
            }
            return buildNode(location, beans);
        } catch (DBException e) {
            if (log.isErrorEnabled())
                log.error(e, e);
        }
        return null;
    }

    /**
     * Turns loaded properties into a NodeBean whose type comes from node.type. A missing
     * node.type, a non-numeric type or a failed address lookup ends in an exception instead of a
     * partial bean.
     */
    private NodeBean buildNode(String location, Map<String, PropertyBean> properties) throws AdminServiceException {
        NodeBean bean = null;
        if (properties.get("node.type") != null) {
            bean = new NodeBean(location, Integer.parseInt(properties.get("node.type").getValue()), properties);
            // In and out ids are filled from the client location only when both bit 8 and bit 32
            // are set. Type 40 (8+32) qualifies, and type 12 does not.
            if (((Integer.parseInt(properties.get("node.type").getValue())) & 8) == 8
                    && (Integer.parseInt(properties.get("node.type").getValue()) & 8) == 8
                    && (Integer.parseInt(properties.get("node.type").getValue()) & 32) == 32) {
                try {
                    // A missing client location or address raises an exception here, which is
                    // caught and turned into AdminServiceException.
                    ClientLocation loc = LocationUtil.getLocationByID(location);
                    bean.setIn(loc.getInAddress().getID());
                    bean.setOut(loc.getOutAddress().getID());
                } catch (Throwable e) {
                    msg.append("\r[error]无效的配置信息:未指定节点的In或Out:" + location);
                    throw new AdminServiceException("无效的配置信息:未指定节点的In或Out:" + location);
                }
            }

        } else {
            msg.append("\r[error]无效的配置信息:未指定节点类型");
            throw new AdminServiceException("无效的配置信息:未指定节点类型");
        }
        return bean;
    }

    /**
     * Deletes a node and everything registered for it in one batch, then clears any GlobalParam
     * current location that pointed at it. It refuses nodes that are missing from configurations
     * or clientlocation, and nodes that still own non-BASE services.
     */
    public boolean deleteNode(String locationID) {
        final DBProcessHelper helper = new DBProcessHelper();
        msg = new StringBuffer();
        if (!DBProcessHelper.hasExist("location", locationID, "configurations") || !DBProcessHelper.hasExist("location", locationID, "clientlocation")) {
            if (log.isWarnEnabled()) log.warn("指定节点不存在:" + locationID);
            msg.append("指定节点不存在:" + locationID);
            return false;
        }
        String sql = null;
        //如果节点上存在服务等信息，则不能删除节点
        if(!this.canbeRemove(locationID)) return false;
        // The same id is stored under four names because the statements below use different
        // parameter names.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("routername", locationID);
        params.put("locationid", locationID);
        params.put("location", locationID);
        params.put("name", locationID);
        try {
            //如果locaitonid是kernel类型，则删除该网关下的所有注册信息

            if (NodeType.containsKernal(locationID)) {
                sql = "delMailBox";
                helper.addBatch(new DBGhost(sql, params));
                sql = "delExtByRouter";
                helper.addBatch(new DBGhost(sql, params));
            }
            // An early return here still passes through the finally block, which closes the helper
            // without submitting.
            if (DBProcessHelper.hasExist("routername", locationID, "routers")) {
                sql = "deleteRouter";
                try {
                    helper.addBatch(new DBGhost(sql, params));
                } catch (DBException e) {
                    if (log.isErrorEnabled())
                        log.error("无法删除核心路由信息:" + locationID, e);
                    msg.append("\r\n无法删除核心路由信息:" + locationID);
                    msg.append("\r\n" + ":" + e.getMessage());
                    return false;
                }
            }            
            // The remaining deletions are queued in order: address extensions, properties,
            // transformers (outside the batch), service rows, service priorities and finally the
            // client row.
            sql = "delExtByLocation";
            params.put("location", locationID);
            helper.addBatch(new DBGhost(sql, params));
            sql = "delCfgs";
            helper.addBatch(new DBGhost(sql, params));
            if (log.isInfoEnabled()) log.info("删除节点配置:" + locationID);
            // Transformers are removed right away by TransformerSvc, not through the batch, so a
            // later rollback does not bring them back. Their failure only adds a note.
            try{
                TransformerSvc svc = new TransformerSvc();
                svc.deleteTransformersByLocation(locationID);
            }catch(Throwable th){
                if(log.isInfoEnabled()) log.info("删除节点Transformers失败:"+locationID, th);
                msg.append("\r\n删除节点Transformers失败:" + locationID);
            }
            //删除节点服务注册信息
            sql = "deleteFromSvc";
            helper.addBatch(new DBGhost(sql, params));
            if (log.isInfoEnabled()) log.info("删除节点服务注册信息:" + locationID);

            // Any Throwable from this statement is caught, so a priority delete that cannot be
            // queued does not stop the node from being removed.
            sql = "deleteSvcPrority";
            try{
                helper.addBatch(new DBGhost(sql, params));
                if(log.isInfoEnabled())
                    log.info("删除节点服务优先级配置:"+locationID);
            }catch(Throwable th){
                if(log.isInfoEnabled()) log.info("删除节点服务优先级配置:"+locationID,th);
                msg.append("\r\n删除节点服务优先级配置:"+locationID);
            }

            sql = "delClient";
            helper.addBatch(new DBGhost(sql, params));
            msg.append("删除节点配置:" + locationID);
            // Commits every queued delete. The GlobalParam resets below run only after a
            // successful submit.
            helper.submit();
            //删除成功后，重置当前
            if (locationID.equals(GlobalParam.getInstance().getCurInLoc())) GlobalParam.getInstance().setCurInLoc(null);
            if (locationID.equals(GlobalParam.getInstance().getCurOutLoc())) GlobalParam.getInstance().setCurOutLoc(null);
            if (locationID.equals(GlobalParam.getInstance().getCurKernelLoc()))
                GlobalParam.getInstance().setCurKernelLoc(null);
            return true;
        } catch (DBException e) {
            if (log.isErrorEnabled())
                log.error(e, e);
            try {
                helper.rollback(null);
            } catch (DBException e1) {
            }
            msg.append("删除节点配置异常:" + locationID + " " + e.getMessage());
            return false;
        } finally {
            try {
                helper.close();
            } catch (DBException e) {
                if (log.isErrorEnabled())
                    log.error(e, e);
            }
        }
    }

    /**
     * Returns false, with a message, when serviceinfo holds any non-BASE service for the location.
     * A query failure is logged and treated as removable.
     */
    private boolean canbeRemove(String locationID) {
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("location", locationID);
            List<Map<String, String>> rest = DBProcessHelper.doQuery("select serviceid from serviceinfo where servicetype!='BASE' and location=#location#", param);
            if (rest.size() > 0) {
                if (log.isWarnEnabled()) log.warn("不能删除节点[" + locationID + "],指定节点包含资源,请先删除这些资源");
                msg.append("不能删除节点[" + locationID + "],指定节点包含资源,请先删除这些资源");
                return false;
            }
        } catch (DBException e) {
            if (log.isErrorEnabled()) log.error(e, e);
            return true;
        }
        return true;
    }

    /**
     * Inserts a single property at once. A duplicate name throws IllegalArgumentException to the
     * caller, since only AdminServiceException and DBException are caught here and turned into
     * false.
     */
    public boolean addProperty(String nodeName, PropertyBean pBean) throws IllegalArgumentException {
        if (pBean == null)
            throw new IllegalArgumentException("无效的参数值");
        try {
            NodeBean node = getNode(nodeName);
            // Existence is checked against the properties loaded through getNode for the current
            // page node.
            PropertyBean prop = node.getProperty(pBean.getName());
            if (prop != null)
                throw new IllegalArgumentException("参数已存在");
            String sql = "addCfgs";
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("location", nodeName);
            param.put("key", pBean.getName());
            // Null values and descriptions are stored as empty strings.
            param.put("value", pBean.getValue() == null ? "" : pBean.getValue());
            param.put("description", pBean.getDesc() == null ? "" : pBean.getDesc());
            param.put("paramtype", String.valueOf(pBean.isStatic()));
            // Here the id is the raw current time in milliseconds, not the nextTimeId counter used
            // by the batch inserts.
            if(databaseType.equals("sqlserver") || databaseType.equals("sqlite")){
                Long uuid = new Date().getTime();
                param.put("id", uuid);
            }else{
                param.put("id", SequenceManagerFactory.getInstance().getSequenceManager("conf_id_sq").nextValue());
            }

            DBProcessHelper.execute(new DBGhost(sql, param));
            return true;
        } catch (AdminServiceException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return false;
    }

    /**
     * Deletes one property immediately, after refusing protected keys with
     * IllegalArgumentException.
     */
    public boolean removeProperty(String nodeName, String key) throws IllegalArgumentException {
        if (isProtected(key))
            throw new IllegalArgumentException("不能删除该参数");
        String sql = "delParam";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("location", nodeName);
        param.put("paramname", key);
        try {
            DBProcessHelper.execute(new DBGhost(sql, param));
            return true;
        } catch (DBException e) {
        	if(log.isErrorEnabled())log.error(e, e);
        }
        return false;
    }

    /**
     * Exact, case-sensitive match against a fixed list of keys that removeProperty will not
     * delete.
     */
    static public boolean isProtected(String key) {
        if (key.equals("java.naming.security.authentication") || key.equals("com.renribex.esb.client.service.name") || key.equals("encrypt") || key.equals("inner.node.in") || key.equals("node.type") || key.equals("java.naming.security.principal") || key.equals("inner.node.in") || key.equals("inner.node.nodeid") || key.equals("inner.node.out") || key.equals("com.renribex.esb.client.service.invoker") || key.equals("thread_pool_size")) {
            return true;
        } else
            return false;
    }

    /**
     * Returns the text collected by the last operation that reset msg, or by later methods that
     * only append to it.
     */
    @Override
    public String getMessage() {
        return msg.toString();
    }

    public boolean updateNode(String nodeName, NodeBean pb) {

        return _update(nodeName, pb);
    }

    /**
     * Updates an existing node. It notifies the node first, then registers a missing mailbox,
     * updates the client and service rows, and finally replaces all stored properties in one
     * batch. Each step that fails returns false and leaves the earlier steps in place.
     */
    private boolean _update(String name, NodeBean node) {
        msg = new StringBuffer();
        if (null == node || checkNode(node)) {
            if (log.isWarnEnabled()) {
                log.warn("无效节点:" + node);
            }
            msg.append("\r无效节点:" + node);
            return false;
        }
        // 通知网关更新
        try {
            // The node receives its new properties before any database write. If it does not
            // confirm, nothing is stored.
            _notifyServer(node);
        } catch (Exception e) {
            msg.append("\r节点更新时异常:" + node + ":" + e.getMessage());
            return false;
        }
        Map<String, PropertyBean> prop = node.getProps();

        prop.putAll(node.getHiddenProps());
        String sql = "updateClient";
        Map<String, Object> param = new HashMap<String, Object>();
        //参数赋值
        param.put("location", node.getLocation());
        String outAddressId = node.getOut();
        param.put("out", outAddressId);
        // A mailbox is only considered when the mailbox table has no row for the out address. It
        // is registered only if hasExistRelationShip finds a paddressext row linking the node to
        // the chosen router.
        if (!DBProcessHelper.hasExist("addressid", outAddressId, "mailbox")) {
            try {
                String routerName = null;
                if (isKernal(node)) {
                    routerName = node.getLocation();   //如果isKernal＝TRUE，说明当前添加的节点是网关节点，
                    if (GlobalParam.getInstance().getCurKernelLoc() == null)
                        GlobalParam.getInstance().setCurKernelLoc(node.getLocation());
                } else {
                    if (GlobalParam.getInstance().getCurKernelLoc() != null)
                        routerName = GlobalParam.getInstance().getCurKernelLoc();
                }
                // routerName follows the same rule as in addNode. The gateway itself, or the
                // current kernel location, is used.
                if(hasExistRelationShip(node.getLocation(),routerName))
                    _addMailBox(outAddressId, routerName, node);
            } catch (AdminServiceException e) {
                if (log.isErrorEnabled())
                    log.error("无法注册MailBox" + e, e);
                msg.append("\r\n无法注册MailBox" + e);
                return false;
            }
        }

        // Unlike addNode, session count and delivery mode here get no empty-to-null handling for
        // in and out, and session count defaults to 1 when absent.
        param.put("in", node.getIn());
        if (prop.get("inner.sessioncount") != null)
            param.put("sessioncount", Integer.valueOf(prop.get("inner.sessioncount").getValue()));
        else param.put("sessioncount", 1);
        if (prop.get("inner.deliverymode") != null)
            param.put("deliverymode", prop.get("inner.deliverymode").getValue());
        else param.put("deliverymode", "");
        try {
            //添加更新字段，addressid，hubnodeid，NodeId，servicename
            param.put("addressid", node.getIn());
            param.put("hubnodeid", node.getNodeID());
            param.put("nodeid", null);
            param.put("servicename", node.getLocation());
            DBProcessHelper.execute(new DBGhost(sql, param));
        } catch (DBException e) {
            msg.append("\r添加location失败:" + node.getLocation() + " :" + e.getMessage());
            return false;
        }

        //更新 service表
        try {
            sql = "updateSvc";
            DBProcessHelper.execute(new DBGhost(sql, param));
        } catch (DBException e) {
            msg.append("\r更新Service注册失败:" + node.getLocation() + " :" + e.getMessage());
            return false;
        }
        //添加节点属性信息，此处应软处理，当属性写入失败时，在界面上给出提示，但不影响其它属性
        //添加属性
        sql = "addCfgs";
        // When the merged property map is empty, the method returns false at the end, after the
        // client and service rows were already updated.
        if (null != prop && prop.size() > 0) {
            DBProcessHelper helper = new DBProcessHelper();
            //全部更新时，先删除数据库中和location相关的所有属性
            String sqldel = "delCfgs";
            Map<String, Object> paramsd = new HashMap<String, Object>();
            paramsd.put("locationid", node.getLocation());
            paramsd.put("nodeid", FacesUtils.getCurrentNode());
            try {
                helper.addDynamicBatch(new DBGhost(sqldel, paramsd));
            } catch (Throwable th) {
                if (log.isWarnEnabled()) log.warn("删除属性失败");
            }

            // Unlike addNode, empty keys are not skipped, and a single insert that fails only adds
            // a warning to msg.
            for (Iterator<String> keys = prop.keySet().iterator(); keys.hasNext(); ) {
                String key = keys.next();
                if (prop.get(key) != null) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("location", node.getLocation());
                    params.put("key", key);
                    params.put("nodeid", FacesUtils.getCurrentNode());
                    params.put("value", prop.get(key).getValue());
                    params.put("description", prop.get(key).getDesc());
                    params.put("paramtype", String.valueOf(prop.get(key).isStatic()));
                    // Time in milliseconds on SQL Server and SQLite, raised when needed so each id
                    // is new, otherwise the conf_id_sq sequence.
                    if(databaseType.equals("sqlserver") || databaseType.equals("sqlite")){
                        Long uuid = nextTimeId();
                        params.put("id", uuid);
                    }else{
                        params.put("id", SequenceManagerFactory.getInstance().getSequenceManager("conf_id_sq").nextValue());
                    }
                    try {
                        helper.addDynamicBatch(new DBGhost(sql, params));
                    } catch (Throwable th) {
                        if (log.isWarnEnabled()) log.warn("属性未写入:" + key);
                        msg.append("\r属性未写入:" + key + " " + th.getMessage());
                    }
                }
            }
            // The delete and all inserts commit together. A failed submit rolls back and returns
            // false, and the helper is closed on every path.
            try {
                helper.submit();
            } catch (DBException e) {
                if (log.isErrorEnabled())
                    log.error(e, e);
                try {
                    helper.rollback(null);
                } catch (DBException e1) {
                }
                return false;
            } finally {
                try {
                    helper.close();
                } catch (DBException e) {
                    if (log.isErrorEnabled())
                        log.error(e, e);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the node's own properties to it as an UPDATE_PROP_SVC admin message addressed to its
     * location. It throws when the reply is neither the UTF-8 text "success" nor accepted by
     * ESBNotifyHelper.isSuccess.
     */
    private void _notifyServer(NodeBean node) throws Exception {
        IManageComponent manager = ManagerFactory.getManager();
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_PROP_SVC");
        prop.setProperty("MXSD_DISTINCT_TO", node.getLocation());

        byte[] req = getRequestData(node);
        byte[] ret = manager.process(req, prop);

        // A null request body (see getRequestData) is passed to the manager as it is. The reply
        // must not be null, or the String constructor throws.
        if (!new String(ret, "utf-8").equals("success") && !ESBNotifyHelper.isSuccess(ret)) {
            throw new Exception("节点无响应");
        }
    }

    /**
     * Asks a location to reload through a callback. The command is "201" when its stored type has
     * bit 4 and "202" otherwise. Every failure is logged at info level and swallowed.
     */
    private void _notifyReload(String location) throws Exception {
        CallBackStub stub = new CallBackStub();
        try {
            Properties prop = new Properties();
            String reloadCmd = "202";
            int type = DBProcessHelper.getNodeType(location);
            if ((type & 4) == 4) {
                reloadCmd = "201";
            }
            stub.callback(location, reloadCmd, prop, "reload".getBytes("utf8"));
        }catch(Throwable th){
           if(log.isInfoEnabled())
             log.info("通知Location:["+location+"]异常");
        }
    }

    /**
     * Packs the node's saved properties into a CompositeData with a "properties" array of {name,
     * value, desc} structs. It returns null when the type has no property names or no saved
     * properties exist.
     */
    private byte[] getRequestData(NodeBean node) {
        if (null != node && null != NodeBean.getPropNames(node.getType()) && NodeBean.getPropNames(node.getType()).size() > 0) {
            Map<String, PropertyBean> props = node.getSaveProps();
            CompositeData cd = new CompositeData();
            Array propsArray = new Array();
            if (null != props && props.size() > 0) {
                for (Iterator<String> names = props.keySet().iterator(); names.hasNext(); ) {
                    String name = names.next();
                    // Internal properties whose names start with "inner." are never sent to the
                    // node.
                    if (name.startsWith("inner."))
                        continue;
                    PropertyBean bean = props.get(name);
                    CompositeData propStruct = new CompositeData();
                    // String field attributes with lengths 20, 20 and 400 are used for value, name
                    // and description.
                    Field value = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
                    Field nameField = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
                    Field descField = new Field(new FieldAttr(FieldType.FIELD_STRING, 400));
                    try {
                        // Name, value and description are URL-encoded as UTF-8; for example "a b"
                        // becomes "a+b" and "x=1" becomes "x%3D1". A null description is sent as
                        // an empty string.
                        value.setValue(URLEncoder.encode(bean.getValue(), "utf-8"));
                        nameField.setValue(URLEncoder.encode(name, "utf-8"));
                        descField.setValue(URLEncoder.encode((null == bean.getDesc() ? "" : bean.getDesc()), "utf-8"));
                        propStruct.addField("name", nameField);
                        propStruct.addField("value", value);
                        propStruct.addField("desc", descField);
                        propsArray.addStruct(propStruct);
                    } catch (UnsupportedEncodingException e) {
                        if (log.isErrorEnabled())
                            log.error(e, e);
                    }
                }
                // The array is packed even when every property was skipped, giving an empty
                // properties list.
                cd.addArray("properties", propsArray);
                NewConvertUtil util = new NewConvertUtil();
                return util.pack(cd);
            }
        }
        return null;
    }

    /**
     * Deletes every stored property of a location in one immediate statement, after checking that
     * configurations has rows for it.
     */
    private boolean deleteNodeCfg(String locationID) {
        msg = new StringBuffer();
        if (!DBProcessHelper.hasExist("location", locationID, "configurations")) {
            if (log.isWarnEnabled()) log.warn("指定节点不存在:" + locationID);
            msg.append("指定节点不存在:" + locationID);
            return false;
        }
        String sql = "delCfgs";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("locationid", locationID);
        try {
            DBProcessHelper.execute(new DBGhost(sql, params));
            if (log.isInfoEnabled()) log.info("删除节点配置:" + locationID);
            msg.append("删除节点配置:" + locationID);
            return true;
        } catch (DBException e) {
            if (log.isErrorEnabled()) log.error(e, e);
            msg.append("删除节点配置异常:" + locationID + " " + e.getMessage());
        }
        return false;
    }

    // 只看第一条记录是否带有location
    private boolean hasExistRelationShip(String location, String routerName){
     // Returns true only when the first paddressext row for this location and router has a
     // non-null location. It returns false when there is no row or the query fails.
     Map<String,String> param = new HashMap<String,String>();
     param.put("location",location);
     param.put("routerName",routerName);
     try {
         List<Map<String,String>> rest = DBProcessHelper.doQuery("select * from paddressext where routername=#routerName# and location=#location#",param);
         for(Map<String,String> item : rest){
             return item.get("location")!=null;
         }
     } catch (DBException e) {
         if(log.isErrorEnabled())
          log.error(e,e);
     }
     return false;
    }


    /*
    * 改通信端口
    *
    * */
    public void change2SmartPort(){
        // Sets the inner.node.port parameter of local_in, local_out and local_router to one shared
        // value in a single statement. Errors are logged after a rollback attempt.
        String sql = "update configurations t set t.paramvalue='22228' where t.paramname='inner.node.port' and t.location in ('local_in','local_out','local_router')";
        DBProcessHelper helper = new DBProcessHelper();
        try {
            helper.addBatch(sql);
            helper.submit();
        } catch (Exception e) {
            try {
                helper.rollback(null);
            } catch (DBException e1) {
                log.error(e1);
            }
            log.error(e);
        }
    }

    /*
    * 重置通信端口
    * */
    public void resetNodePort() {
        // Gives each of the three local locations its own inner.node.port value again, with all
        // three updates in one batch.
        String sql_in = "update configurations t set t.paramvalue='22221' where t.paramname='inner.node.port' and t.location = 'local_in'";
        String sql_router = "update configurations t set t.paramvalue='22222' where t.paramname='inner.node.port' and t.location = 'local_router'";
        String sql_out = "update configurations t set t.paramvalue='22223' where t.paramname='inner.node.port' and t.location = 'local_out'";
        DBProcessHelper helper = new DBProcessHelper();
        try {
            helper.addBatch(sql_in);
            helper.addBatch(sql_router);
            helper.addBatch(sql_out);
            // Both updates and the later config read are inside the same try, so any exception
            // rolls back the batch and is only logged.
            helper.submit();
            ESBConfig.getConfig().getProperty("deployment_patterns");
        } catch(Exception e) {
            try {
                helper.rollback(null);
            } catch(DBException e1) {
                log.error(e1);
            }
            log.error(e);
        }
    }
}
