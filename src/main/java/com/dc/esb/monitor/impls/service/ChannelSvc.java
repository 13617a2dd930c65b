/*
 * Maintains the configuration of inbound channels and outbound services for a bus console. It
 * writes their records through batched DBProcessHelper statements, pushes partition changes to
 * containers, announces queue routes to the kernel and rebinds protocols. Public add, update and
 * delete methods check the name and the container kind, then hand off to the private _add, _update
 * or _delete methods. Those batch named statements, submit them, refresh ConsoleCache and send
 * notifications built by getRequest, addInbox and addOutbox. Failures surface as a false return,
 * with the reason collected in the msg buffer that getMessage returns and clears, so a caller
 * reads getMessage after the call it wants explained.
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
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.NodeType;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.beans.PTService;
import com.dc.esb.monitor.impls.beans.ProtocolMapping;
import com.dc.esb.monitor.impls.beans.ServiceMappingBean;
import com.dc.esb.monitor.impls.beans.ServiceProtocolMapping;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.util.ChannelUtil;
import com.dc.esb.monitor.impls.util.DataAdapterBeanUtil;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.ReferenceUtil;
import com.dc.esb.monitor.impls.util.RouterUtil;
import com.dc.esb.monitor.impls.util.SvcMPBeanUtil;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.interfaces.IServiceProtocolMapping;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.hubrouter.HubRouterBean;
import com.dc.esb.monitor.view.hubrouter.HubRouterSvc;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.cluster.MoreNodeNotify;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Both instance fields carry state between calls, so an instance remembers error text and group
 * leaders until getMessage or an entry point that resets msg replaces them. cacheMap is never
 * reset anywhere in this class.
 */
public class ChannelSvc {
    private static final MyLog log = MyLogHelper.getFactory().getLog(ChannelSvc.class);
    /**
     * Holds error and warning text, mostly lines prefixed with \r\n. addService and the addChannel
     * forms that take a location replace it at their start, _delete replaces it once its reference
     * check passes, and getMessage hands it out and clears it.
     */
    private StringBuffer msg = new StringBuffer();
    /**
     * Maps each group name to the first member name recorded by isLeader; it is created lazily on
     * the first isLeader call.
     */
    private Hashtable<String, String> cacheMap;

    /**
     * Registers an outbound service at the console's current outbound location. It fails with a
     * msg entry when ChannelUtil already has the name there, or when NodeType does not list the
     * location as outbound. Otherwise it stamps the location on the bean and stores it through
     * _add with type SERVICE, which maps to servicetype BUSS.
     */
    public boolean addService(ChannelBean svcBean) {
        // Starting a fresh buffer keeps text from an earlier call out of this call's getMessage
        // result.
        msg = new StringBuffer();
        String location = GlobalParam.getInstance().getCurOutLoc();
        if (!ChannelUtil.hashExists(svcBean.getName(), location)) {
            if (NodeType.containsOut(location)) {
                svcBean.setLocation(location);
                return _add(svcBean, location, "SERVICE");
            }
            if (log.isWarnEnabled()) {
                log.warn("指定的容器不是接出容器:" + location);
            }
            msg.append("\r\n指定的容器不是接出容器" + location);
            return false;
        }
        msg.append("\r\n服务分区 已存在 :" + svcBean.getName());
        return false;
    }


    /**
     * Stores a channel or service for the current console node and announces it, and the order of
     * steps matters. The adapter goes in first through AddAdapterSvc, then the info, svc and CH
     * rows are batched, a partition is pushed to its container, and the batch is submitted. Only
     * after a successful submit does the name enter ConsoleCache and the kernel hear about the
     * queues. Each failure path rolls the batch back and returns false, and the finally block
     * closes the helper on every path, including the early returns.
     */
    private boolean _add(ChannelBean cBean, String location, String type) {
        // 处理适配器
        if (cBean.getDataAdapterBean() != null) {
            AddAdapterSvc svc = new AddAdapterSvc();
            // The adapter type decides the container: an 'in' adapter, in any letter case, goes to
            // the current inbound location, and every other type goes to the current outbound one.
            // A null adapter type throws here, before any database work starts.
            if (cBean.getDataAdapterBean().getAdapterType().equalsIgnoreCase("in")) {
                //如果是接入适配器就放在local_in的位置
                svc.setLocation(GlobalParam.getInstance().getCurInLoc());
            } else {
                //其它的就放到服务所在的地方
                svc.setLocation(GlobalParam.getInstance().getCurOutLoc());
            }
            // 处理适配器
            List<DataAdapterBean> list = new ArrayList<DataAdapterBean>();
            list.add(cBean.getDataAdapterBean());
            svc.doService(list);
        }
        // 处理渠道
        String sql1 = "addCHinfo";
        boolean hasExist = false;// 重复标记
        // This repeats the callers' existence check, so a name that is already stored gets updated
        // instead of inserted. The same flag later picks updateSvc over addSvc and adds hubnodeid
        // to the parameters.
        if (ChannelUtil.hashExists(cBean.getName(), location)) {
            hasExist = true;
            sql1 = "updateCHinfo";

        }
        // One map feeds every DBGhost in this method and is changed between addBatch calls.
        // nodeid, type and hubnodeid are overwritten, and name, addressid and type are added after
        // the first statement is batched.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("servicename", cBean.getName());
        param.put("location", location);
        param.put("outaddressid", cBean.getOut());
        param.put("inaddressid", cBean.getIn());
        param.put("sessioncount", cBean.getSessioncount());
        param.put("deliverymode", cBean.getDeliveryMode());
        param.put("description", cBean.getDesc());
        param.put("routerable", cBean.isNeedRouter() ? 1 : 0);
        // The record type maps to the stored service type: SERVICE in any case becomes BUSS and
        // anything else becomes CHANNEL. These are the same two values that deletePTServices tests
        // for.
        param.put("servicetype", (type.equalsIgnoreCase("SERVICE")) ? "BUSS" : "CHANNEL");
        // Timestamp text has millisecond precision, with a space before the milliseconds; a new
        // formatter is built on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        String timestamp = sdf.format(new Date());
        param.put("timestamp", timestamp);
        // The info row takes the console's current node here, while the svc row below replaces it
        // with the node held on the bean.
        param.put("nodeid", FacesUtils.getCurrentNode());
        // A missing project id is stored as an empty string rather than null.
        param.put("projectid", (cBean.getProjectid() == null) ? "" : cBean.getProjectid());
        if (hasExist) {
            param.put("hubnodeid", FacesUtils.getCurrentNode());
        }
        DBProcessHelper helper = new DBProcessHelper();
        // The outer try covers only the first addBatch. A DBException from later batching or from
        // submit is caught by the inner handler, which writes a different message.
        try {
            // 保存渠道公共信息
            helper.addBatch(new DBGhost(sql1, param));
            // 保存服务渠道配置
            String sql = "addSvc";
            if (hasExist) {
                sql = "updateSvc";
            }
            param.put("name", cBean.getName());
            // Overwriting nodeid gives the svc and CH statements the bean's node, while hubnodeid
            // is set to the console's current node just below.
            param.put("nodeid", cBean.getNodeid());
            param.put("addressid", cBean.getIn());
            param.put("type", type);
            param.put("routerable", cBean.isNeedRouter() ? 1 : 0);
            param.put("hubnodeid", FacesUtils.getCurrentNode());
            param.put("projectid", (cBean.getProjectid() == null) ? "" : cBean.getProjectid());
            DBGhost ghost = new DBGhost(sql, param);
            try {
                helper.addBatch(ghost);
                try {
                    sql1 = "updateCH";
                    // A partition is any channel whose inbound or outbound address differs from
                    // the location's defaults. For a partition, the CH row gets the type with a
                    // _PARTITION suffix, so CHANNEL becomes CHANNEL_PARTITION, and ServiceCfgSvc
                    // pushes ADD_PARTITION with both addresses to the container at this location.
                    if (isPartition(cBean, location)) {
                        param.put("type", type + "_PARTITION");
                        helper.addBatch(new DBGhost(sql1, param));
                        ServiceCfgSvc svc = new ServiceCfgSvc();
                        IAddress addrIn = DBProcessHelper.getInnerAddr(cBean
                                .getIn());
                        IAddress addrOut = DBProcessHelper.getInnerAddr(cBean
                                .getOut());
                        // The bean's session count is copied onto an address only when
                        // getInnerAddr returns the concrete Address class; other IAddress kinds go
                        // out with their stored count.
                        if (addrIn instanceof Address) {
                            ((Address) addrIn).setSessionCount(cBean
                                    .getSessioncount());
                        }
                        if (addrOut instanceof Address) {
                            ((Address) addrOut).setSessionCount(cBean
                                    .getSessioncount());
                        }
                        byte[] body = svc.getRequest(cBean.getName(), addrIn,
                                addrOut, type);
                        // The container is told about the partition before submit runs, so it has
                        // already received ADD_PARTITION if submit then fails and the batch is
                        // rolled back.
                        svc.doNotifyContainer(body, location, "ADD_PARTITION",
                                type);
                    } else {
                        // Without a partition the stored type is just the upper-cased input, so
                        // 'channel' and 'CHANNEL' give the same row.
                        param.put("type", type.toUpperCase());
                        helper.addBatch(new DBGhost(sql1, param));
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("注册渠道结束:" + cBean.getName());
                    }
                } catch (Exception e) {
                    try {
                        helper.rollback(null);
                    } catch (DBException e1) {
                        // 回滚失败时仍按失败返回
                    }
                    return false;
                }
                // 保存修改操作
                helper.submit();

                // The cache list under '<node>#channel' is the same one that
                // addChannel(ChannelBean, String) scans for duplicates and that _delete removes
                // from. Services are added to it too, because addService also goes through here.
                ConsoleCache.getInstance().add(FacesUtils.getCurrentNode() + "#"
                        + "channel", cBean.getName());
                // 通知核心后修改路由
                CompositeData body = getRequest(null, cBean);
                // The reply map from the notified nodes is only logged; the method returns true
                // whatever the replies contain.
                Map<String, byte[]> result = this.doNotifyKernal(body);
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, byte[]> entry : result.entrySet()) {
                    String node = entry.getKey();
                    byte[] value = entry.getValue();
                    // Reply bytes are decoded with the platform default charset for the log line.
                    builder.append(node).append(" : ").append(new String(value))
                            .append("   ");
                }
                // This debug line has no isDebugEnabled guard, so the reply summary is built and
                // passed to the logger on every successful add.
                log.debug("通知路由结束：" + builder.toString());
                if (log.isDebugEnabled()) {
                    log.debug("注册渠道结束:" + cBean.getName());
                }
                return true;
            } catch (DBException e) {
                if (log.isErrorEnabled()) {
                    log.error("保存配置失败:" + cBean.getName(), e);
                }
                msg.append("\r\n保存配置失败:" + cBean.getName() + "\t "
                        + e.getMessage());
                try {
                    helper.rollback(null);
                } catch (DBException e1) {
                    // 回滚失败时仍按失败返回
                }
                return false;
            }
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error("保存服务分区配置失败:" + cBean.getName(), e);
            }
            msg.append("\r\n保存服务分区配置失败:" + cBean.getName() + "\t "
                    + e.getMessage());
            try {
                helper.rollback(null);
            } catch (DBException e1) {
                // 回滚失败时仍按失败返回
            }
            return false;
        } finally {
            try {
                helper.close();
            } catch (DBException e1) {
                if (log.isErrorEnabled()) {
                    log.error(e1, e1);
                }
            }
        }
    }

    /**
     * Runs the same sequence as the three-argument _add, but aimed at an explicit node. The
     * adapter goes through doServiceForSg for that node. The existence check, the info row's
     * nodeid, hubnodeid, the cache key and the kernel notification all use the nodeid argument,
     * and no projectid entry is put in the parameters.
     */
    private boolean _add(ChannelBean cBean, String location, String type,
                         String nodeid) {
        // 处理适配器
        if (cBean.getDataAdapterBean() != null) {
            AddAdapterSvc svc = new AddAdapterSvc();
            if (cBean.getDataAdapterBean().getAdapterType()
                    .equalsIgnoreCase("in")) {
                // 如果是接入适配器就放在local_in的位置
                svc.setLocation(GlobalParam.getInstance().getCurInLoc());
            } else {
                // 其它的就放到服务所在的地方
                svc.setLocation(GlobalParam.getInstance().getCurOutLoc());
            }
            // 处理适配器
            List<DataAdapterBean> list = new ArrayList<DataAdapterBean>();
            list.add(cBean.getDataAdapterBean());
            svc.doServiceForSg(list, nodeid);
        }
        // 处理渠道
        String sql1 = "addCHinfo";
        boolean hasExist = false;// 重复标记
        // The node is passed to the existence check here, unlike in the three-argument form.
        if (ChannelUtil.hashExists(cBean.getName(), location, nodeid)) {
            hasExist = true;
            sql1 = "updateCHinfo";

        }
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("servicename", cBean.getName());
        param.put("location", location);
        param.put("outaddressid", cBean.getOut());
        param.put("inaddressid", cBean.getIn());
        param.put("sessioncount", cBean.getSessioncount());
        param.put("deliverymode", cBean.getDeliveryMode());
        param.put("description", cBean.getDesc());
        param.put("routerable", cBean.isNeedRouter() ? 1 : 0);
        param.put("servicetype",
                (type.equalsIgnoreCase("SERVICE")) ? "BUSS" : "CHANNEL");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        String timestamp = sdf.format(new Date());
        param.put("timestamp", timestamp);
        param.put("nodeid", nodeid);
        if (hasExist) {
            param.put("hubnodeid", nodeid);
        }
        DBProcessHelper helper = new DBProcessHelper();
        try {
            // 保存渠道公共信息
            helper.addBatch(new DBGhost(sql1, param));
            // 保存服务渠道配置
            String sql = "addSvc";
            if (hasExist) {
                sql = "updateSvc";
            }
            param.put("name", cBean.getName());
            // As in the other _add forms, the svc and CH rows take the node stored on the bean,
            // while hubnodeid stays the nodeid argument.
            param.put("nodeid", cBean.getNodeid());
            param.put("addressid", cBean.getIn());
            param.put("type", type);
            param.put("routerable", cBean.isNeedRouter() ? 1 : 0);
            param.put("hubnodeid", nodeid);
            DBGhost ghost = new DBGhost(sql, param);
            try {
                helper.addBatch(ghost);
                try {
                    sql1 = "updateCH";
                    // Partition detection and the ADD_PARTITION push work as in the three-argument
                    // form; the push is addressed by location only, with no node passed to it.
                    if (isPartition(cBean, location)) {
                        param.put("type", type + "_PARTITION");
                        helper.addBatch(new DBGhost(sql1, param));
                        ServiceCfgSvc svc = new ServiceCfgSvc();
                        IAddress addrIn = DBProcessHelper.getInnerAddr(cBean
                                .getIn());
                        IAddress addrOut = DBProcessHelper.getInnerAddr(cBean
                                .getOut());
                        if (addrIn instanceof Address) {
                            ((Address) addrIn).setSessionCount(cBean
                                    .getSessioncount());
                        }
                        if (addrOut instanceof Address) {
                            ((Address) addrOut).setSessionCount(cBean
                                    .getSessioncount());
                        }
                        byte[] body = svc.getRequest(cBean.getName(), addrIn,
                                addrOut, type);
                        svc.doNotifyContainer(body, location, "ADD_PARTITION",
                                type);
                    } else {
                        param.put("type", type.toUpperCase());
                        helper.addBatch(new DBGhost(sql1, param));
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("注册渠道结束:" + cBean.getName());
                    }
                } catch (Exception e) {
                    try {
                        helper.rollback(null);
                    } catch (DBException e1) {
                        // 回滚失败时仍按失败返回
                    }
                    return false;
                }
                // 保存修改操作
                helper.submit();

                // The cache key uses the given node, so the duplicate scan in
                // addChannel(ChannelBean, String), which keys on the console's current node, sees
                // this name only when nodeid is that node.
                ConsoleCache.getInstance().add(nodeid + "#" + "channel",
                        cBean.getName());
                // 通知核心后修改路由
                CompositeData body = getRequest(null, cBean);
                // The node-specific notify form sends ADD_SVMP on behalf of nodeid instead of the
                // console's current node.
                Map<String, byte[]> result = this
                        .doNotifyKernal(body, nodeid);
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, byte[]> entry : result.entrySet()) {
                    String node = entry.getKey();
                    byte[] value = entry.getValue();
                    builder.append(node).append(" : ").append(new String(value))
                            .append("   ");
                }
                log.debug("通知路由结束：" + builder.toString());
                if (log.isDebugEnabled()) {
                    log.debug("注册渠道结束:" + cBean.getName());
                }
                return true;
            } catch (DBException e) {
                if (log.isErrorEnabled()) {
                    log.error("保存配置失败:" + cBean.getName(), e);
                }
                msg.append("\r\n保存配置失败:" + cBean.getName() + "\t "
                        + e.getMessage());
                try {
                    helper.rollback(null);
                } catch (DBException e1) {
                    // 回滚失败时仍按失败返回
                }
                return false;
            }
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error("保存服务分区配置失败:" + cBean.getName(), e);
            }
            msg.append("\r\n保存服务分区配置失败:" + cBean.getName() + "\t "
                    + e.getMessage());
            try {
                helper.rollback(null);
            } catch (DBException e1) {
                // 回滚失败时仍按失败返回
            }
            return false;
        } finally {
            try {
                helper.close();
            } catch (DBException e1) {
                if (log.isErrorEnabled()) {
                    log.error(e1, e1);
                }
            }
        }
    }

    /**
     * Five-argument form, identical to the node form plus a projectid entry taken from the
     * argument as given. A null project id is therefore passed through as null, where the
     * three-argument form would substitute an empty string.
     */
    private boolean _add(ChannelBean cBean, String location, String type,
                         String nodeid, String projectid) {
        // 处理适配器
        if (cBean.getDataAdapterBean() != null) {
            AddAdapterSvc svc = new AddAdapterSvc();
            if (cBean.getDataAdapterBean().getAdapterType()
                    .equalsIgnoreCase("in")) {
                // 如果是接入适配器就放在local_in的位置
                svc.setLocation(GlobalParam.getInstance().getCurInLoc());
            } else {
                // 其它的就放到服务所在的地方
                svc.setLocation(GlobalParam.getInstance().getCurOutLoc());
            }
            // 处理适配器
            List<DataAdapterBean> list = new ArrayList<DataAdapterBean>();
            list.add(cBean.getDataAdapterBean());
            svc.doServiceForSg(list, nodeid);
        }
        // 处理渠道
        String sql1 = "addCHinfo";
        boolean hasExist = false;// 重复标记
        if (ChannelUtil.hashExists(cBean.getName(), location, nodeid)) {
            hasExist = true;
            sql1 = "updateCHinfo";

        }
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("servicename", cBean.getName());
        param.put("location", location);
        param.put("outaddressid", cBean.getOut());
        param.put("inaddressid", cBean.getIn());
        param.put("sessioncount", cBean.getSessioncount());
        param.put("deliverymode", cBean.getDeliveryMode());
        param.put("description", cBean.getDesc());
        param.put("routerable", cBean.isNeedRouter() ? 1 : 0);
        param.put("servicetype",
                (type.equalsIgnoreCase("SERVICE")) ? "BUSS" : "CHANNEL");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        String timestamp = sdf.format(new Date());
        param.put("timestamp", timestamp);
        param.put("nodeid", nodeid);
        // projectid is put once and no later put replaces it, so the map keeps this value for
        // every statement batched below.
        param.put("projectid", projectid);
        if (hasExist) {
            param.put("hubnodeid", nodeid);
        }
        DBProcessHelper helper = new DBProcessHelper();
        try {
            // 保存渠道公共信息
            helper.addBatch(new DBGhost(sql1, param));
            // 保存服务渠道配置
            String sql = "addSvc";
            if (hasExist) {
                sql = "updateSvc";
            }
            param.put("name", cBean.getName());
            param.put("nodeid", cBean.getNodeid());
            param.put("addressid", cBean.getIn());
            param.put("type", type);
            param.put("routerable", cBean.isNeedRouter() ? 1 : 0);
            param.put("hubnodeid", nodeid);
            DBGhost ghost = new DBGhost(sql, param);
            try {
                helper.addBatch(ghost);
                try {
                    sql1 = "updateCH";
                    if (isPartition(cBean, location)) {
                        param.put("type", type + "_PARTITION");
                        helper.addBatch(new DBGhost(sql1, param));
                        ServiceCfgSvc svc = new ServiceCfgSvc();
                        IAddress addrIn = DBProcessHelper.getInnerAddr(cBean
                                .getIn());
                        IAddress addrOut = DBProcessHelper.getInnerAddr(cBean
                                .getOut());
                        if (addrIn instanceof Address) {
                            ((Address) addrIn).setSessionCount(cBean
                                    .getSessioncount());
                        }
                        if (addrOut instanceof Address) {
                            ((Address) addrOut).setSessionCount(cBean
                                    .getSessioncount());
                        }
                        byte[] body = svc.getRequest(cBean.getName(), addrIn,
                                addrOut, type);
                        svc.doNotifyContainer(body, location, "ADD_PARTITION",
                                type);
                    } else {
                        param.put("type", type.toUpperCase());
                        helper.addBatch(new DBGhost(sql1, param));
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("注册渠道结束:" + cBean.getName());
                    }
                } catch (Exception e) {
                    try {
                        helper.rollback(null);
                    } catch (DBException e1) {
                        // 回滚失败时仍按失败返回
                    }
                    return false;
                }
                // 保存修改操作
                helper.submit();

                ConsoleCache.getInstance().add(nodeid + "#" + "channel",
                        cBean.getName());
                // 通知核心后修改路由
                CompositeData body = getRequest(null, cBean);
                Map<String, byte[]> result = this.doNotifyKernal(body,
                        nodeid);
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, byte[]> entry : result.entrySet()) {
                    String node = entry.getKey();
                    byte[] value = entry.getValue();
                    builder.append(node).append(" : ").append(new String(value))
                            .append("   ");
                }
                log.debug("通知路由结束：" + builder.toString());
                if (log.isDebugEnabled()) {
                    log.debug("注册渠道结束:" + cBean.getName());
                }
                return true;
            } catch (DBException e) {
                if (log.isErrorEnabled()) {
                    log.error("保存配置失败:" + cBean.getName(), e);
                }
                msg.append("\r\n保存配置失败:" + cBean.getName() + "\t "
                        + e.getMessage());
                try {
                    helper.rollback(null);
                } catch (DBException e1) {
                    // 回滚失败时仍按失败返回
                }
                return false;
            }
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error("保存服务分区配置失败:" + cBean.getName(), e);
            }
            msg.append("\r\n保存服务分区配置失败:" + cBean.getName() + "\t "
                    + e.getMessage());
            try {
                helper.rollback(null);
            } catch (DBException e1) {
                // 回滚失败时仍按失败返回
            }
            return false;
        } finally {
            try {
                helper.close();
            } catch (DBException e1) {
                if (log.isErrorEnabled()) {
                    log.error(e1, e1);
                }
            }
        }
    }


    /**
     * Returns false only when both address ids match the location's default inbound and outbound
     * ids. For example, the default inbound id with a different outbound id gives true. A bean
     * with a null inbound id also gives true, since the default id's equals never matches null.
     */
    private boolean isPartition(ChannelBean chBean, String location) {
        String inId = chBean.getIn();
        String outId = chBean.getOut();
        String defaultIn = LocationUtil.getDefaultIn(location).getID();
        String defaultOut = LocationUtil.getDefaultOut(location).getID();
        if (defaultIn.equals(inId) && defaultOut.equals(outId)) {
            return false;
        }
        return true;
    }

    /**
     * Adds the channel, then rebinds its protocols only if the add succeeded. A bean without a
     * location falls back to the current inbound location. A protocol failure returns false even
     * though the channel rows are already committed.
     */
    public boolean addChannel(ChannelBean chBean, List<Protocol> chProtocols) {
        String location = chBean.getLocation();
        if (location == null || "".equals(location)) {
            location = GlobalParam.getInstance().getCurInLoc();
        }
        boolean flag = addChannel(chBean, location);
        if (flag) {
            flag = _updateProtocols(chBean, location, chProtocols);
        }
        return flag;
    }

    /**
     * Node form: both the add and the protocol rebind are directed at nodeid, so the duplicate
     * check and the bindings concern that node rather than the console's current one.
     */
    public boolean addChannel(ChannelBean chBean, List<Protocol> chProtocols,
                              String nodeid) {
        String location = chBean.getLocation();
        if (location == null || "".equals(location)) {
            location = GlobalParam.getInstance().getCurInLoc();
        }
        boolean flag = addChannel(chBean, location, nodeid);
        if (flag) {
            flag = _updateProtocols(chBean, location, chProtocols, nodeid);
        }
        return flag;
    }

    /**
     * Node and project form: the project id reaches both the stored rows and the container
     * notification of the protocol rebind.
     */
    public boolean addChannel(ChannelBean chBean, List<Protocol> chProtocols,
                              String nodeid, String projectid) {
        String location = chBean.getLocation();
        if (location == null || "".equals(location)) {
            location = GlobalParam.getInstance().getCurInLoc();
        }
        boolean flag = addChannel(chBean, location, nodeid, projectid);
        if (flag) {
            flag = _updateProtocols(chBean, location, chProtocols, nodeid,
                    projectid);
        }
        return flag;
    }

    @SuppressWarnings("unchecked")
    public boolean addChannel(ChannelBean chBean) {
        // Fixes the location to the current inbound container; any location already set on the
        // bean is ignored, unlike in the forms that take protocols.
        String location = GlobalParam.getInstance().getCurInLoc();
        return addChannel(chBean, location);
    }

    /**
     * Duplicate detection here reads the ConsoleCache list for the current node instead of
     * querying ChannelUtil, and a missing list counts the name as new. The list holds bare names,
     * so a name cached for any location, including a service added by addService, blocks the add.
     * Otherwise the location must be an inbound container per NodeType.
     */
    @SuppressWarnings("unchecked")
    public boolean addChannel(ChannelBean chBean, String location) {
        msg = new StringBuffer();
        String name = chBean.getName();
        List ad = ((List) ConsoleCache.getInstance().getData(
                FacesUtils.getCurrentNode() + "#" + "channel"));
        if (ad == null || (!ad.contains(chBean.getName()))) {
            if (NodeType.containsIn(location)) {
                chBean.setLocation(location);
                return _add(chBean, location, "CHANNEL");
            }
            if (log.isWarnEnabled()) {
                log.warn("指定的容器不是接入容器:" + location);
            }
            msg.append("\r\n指定的容器不是接入容器" + location);
        } else {
            if (log.isWarnEnabled()) {
                log.warn("渠道已存在:" + name);
            }
            msg.append("\r\n渠道已存在" + name);
        }
        return false;
    }

    /**
     * Node form: duplicates are checked with ChannelUtil.hashExists for the given node and
     * location rather than the cache, and the location must then be inbound before _add runs for
     * that node.
     */
    public boolean addChannel(ChannelBean chBean, String location,
                              String nodeid) {
        msg = new StringBuffer();
        String name = chBean.getName();
        if (!ChannelUtil.hashExists(chBean.getName(), location, nodeid)) {
            if (NodeType.containsIn(location)) {
                chBean.setLocation(location);
                return _add(chBean, location, "CHANNEL", nodeid);
            }
            if (log.isWarnEnabled()) {
                log.warn("指定的容器不是接入容器:" + location);
            }
            msg.append("\r\n指定的容器不是接入容器" + location);
        } else {
            if (log.isWarnEnabled()) {
                log.warn("渠道已存在:" + name);
            }
            msg.append("\r\n渠道已存在" + name);
        }
        return false;
    }

    /**
     * Makes the same checks as the node form and hands the project id on to the five-argument
     * _add.
     */
    public boolean addChannel(ChannelBean chBean, String location,
                              String nodeid, String projectid) {
        msg = new StringBuffer();
        String name = chBean.getName();
        if (!ChannelUtil.hashExists(chBean.getName(), location, nodeid)) {
            if (NodeType.containsIn(location)) {
                chBean.setLocation(location);
                return _add(chBean, location, "CHANNEL", nodeid, projectid);
            }
            if (log.isWarnEnabled()) {
                log.warn("指定的容器不是接入容器:" + location);
            }
            msg.append("\r\n指定的容器不是接入容器" + location);
        } else {
            if (log.isWarnEnabled()) {
                log.warn("渠道已存在:" + name);
            }
            msg.append("\r\n渠道已存在" + name);
        }
        return false;
    }

    // 根据渠道标识删除渠道配置
    public boolean deleteChannel(String channelID) {
        // Always targets the current inbound location with type CHANNEL; the channel's own stored
        // location is not looked up.
        return _delete(channelID, GlobalParam.getInstance().getCurInLoc(),
                "CHANNEL");
    }

    /**
     * Removes the PT service records tied to a name. BUSS matches on service id and service
     * location, CHANNEL matches on channel id and channel location, and any other type removes
     * nothing.
     */
    private void deletePTServices(String name, String location, String type) {
        PTServiceSvc svc = new PTServiceSvc();
        PTService qObj = new PTService();
        if ("BUSS".equals(type)) {
            qObj.setServiceId(name);
            qObj.setServiceLocation(location);
            List<PTService> list = svc.query(qObj, false);
            for (PTService item : list) {
                svc.delPTService(item);
            }
        } else if ("CHANNEL".equals(type)) {
            qObj.setChannelId(name);
            qObj.setChannelLocation(location);
            List<PTService> list = svc.query(qObj, false);
            for (PTService item : list) {
                svc.delPTService(item);
            }
        }

    }

    // 根据服务标识删除服务分区配置
    private boolean _delete(String svcID, String location, String type) {
        // 检查组件被引用情况
        // 合法则删除
        ReferenceUtil util = new ReferenceUtil();
        // Any referrer whose service type is not ADAPTER, in any case, blocks the delete. For
        // example, referrers ADAPTER a and SERVICE s give false, with msg listing only s after the
        // heading; entries are separated with <BR>.
        List<AbstractService> list = util.getServiceRef(svcID, location);
        boolean flag = true;
        if (!list.isEmpty()) {
            msg.append("组件正在被以下组件使用:");
            for (AbstractService obj : list) {
                // 适配器引用不阻止删除
                if (!obj.getServiceType().equalsIgnoreCase("ADAPTER")) {
                    msg.append("<BR>:" + obj);
                    flag = false;
                }
            }
        }
        // A blocked delete returns before any statement is batched, leaving the listed referrers
        // in msg.
        if (!flag) {
            return flag;
        }
        DBProcessHelper helper = new DBProcessHelper();
        // Replacing msg here drops the heading appended above when every referrer was an adapter,
        // so a successful delete reports no leftover text.
        msg = new StringBuffer();
        String sql2 = "deleteFromSvc";
        String sql3 = "delFromSvcInfo";
        String sql4 = "deleteFromAdp";
        String sql5 = "releaseChannelBinds";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("serviceid", svcID);
        param.put("name", svcID);
        param.put("location", location);
        param.put("type", type);
        param.put("hubnodeid", FacesUtils.getCurrentNode());
        try {
            helper.addBatch(new DBGhost(sql2, param));
            helper.addBatch(new DBGhost(sql3, param));
            // The adapter row is deleted only when DataAdapterBeanUtil reports that the adapter
            // for this id and location can go; releaseChannelBinds is batched in every case.
            if (DataAdapterBeanUtil.canbeDelete(svcID, location)) {
                helper.addBatch(new DBGhost(sql4, param));
            }
            helper.addBatch(new DBGhost(sql5, param));
            try {
                // After a successful submit, the name leaves ConsoleCache, the component is
                // uninstalled, the kernel is told to stop the channel, and its hub routes are
                // removed, in that order. An AdminServiceException from uninstalling or from the
                // kernel notice is only logged and skips the steps after it, and the delete still
                // reports true.
                helper.submit();
                ConsoleCache.getInstance().remove(
                        FacesUtils.getCurrentNode() + "#" + "channel", svcID);
                UninstallCompSvc svc = new UninstallCompSvc();
                Map<String, String> params = new HashMap<String, String>();
                params.put(svcID, type);
                try {
                    svc.uninstall(params, location, null);
                    List<String> chaList = new ArrayList<String>();
                    chaList.add(svcID);
                    // The kernel stop message is sent for the whole list, which here holds only
                    // the deleted name.
                    this.notifyKernalRemoveChannel(chaList);
                    // 删除对应的接入路由
                    HubRouterSvc hubRS = new HubRouterSvc();
                    HubRouterBean addressBean = new HubRouterBean();
                    // The list holds only the deleted id, so one hub route entry for the current
                    // node is removed.
                    for (String servicename : chaList) {
                        addressBean.setServicename(servicename);
                        addressBean.setNodeName(FacesUtils.getCurrentNode());
                        hubRS.deleteHubRouter(addressBean);
                    }
                } catch (AdminServiceException e) {
                    if (log.isErrorEnabled()) {
                        log.error("通知容器卸载时失败", e);
                    }
                }
            } catch (DBException e) {
                // A failed submit rolls back and returns false. If the rollback itself throws, the
                // outer handler below logs it and adds its message to msg.
                helper.rollback(null);
                return false;
            }
            // PT services are removed only after the submit has succeeded, whether or not the
            // container and kernel notices went through.
            this.deletePTServices(svcID, location, type);
            return true;
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
            msg.append("无法删除渠道或服务配置!" + e.getMessage());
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


    /**
     * Sends the stop list built by pack to the kernel location as an admin message through
     * ManagerFactory's manager. A reply that ESBNotifyHelper accepts gives null, so the return
     * value carries no data; any other reply throws with the kernel location in the text.
     */
    private byte[] notifyKernalRemoveChannel(List<String> servicesList)
            throws AdminServiceException {
        NewConvertUtil util = new NewConvertUtil();
        byte[] req = util.pack(this.pack(servicesList));
        Properties appHeaders = new Properties();
        appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        // The subtype and the target location go in the application headers, while the payload is
        // the stop list packed to bytes by NewConvertUtil.
        appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "205");
        appHeaders.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance()
                .getCurKernelLoc());
        byte[] ret = ManagerFactory.getManager().process(req, appHeaders);
        if (ESBNotifyHelper.isSuccess(ret)) {
            return null;
        }
        throw new AdminServiceException("受控端未响应("
                + GlobalParam.getInstance().getCurKernelLoc() + ")");
    }


    /**
     * Builds the stop payload: a 'stoplist' array with one string field per name, in list order,
     * and a 'nodeid' field set to the console's current node. An empty list still yields the array
     * and the node field.
     */
    private CompositeData pack(List<String> servicesList) {
        CompositeData cdData = new CompositeData();
        Array array = new Array();
        cdData.addArray("stoplist", array);
        for (String svcname : servicesList) {
            Field contriField = new Field(new FieldAttr(FieldType.FIELD_STRING,
                    10 * 2));
            contriField.setValue(svcname);
            array.addField(contriField);
        }
        Field nodeid = new Field(new FieldAttr(FieldType.FIELD_STRING,
                10 * 2));
        nodeid.setValue(FacesUtils.getCurrentNode());
        cdData.addField("nodeid", nodeid);
        return cdData;

    }

    // 更新服务渠道配置
    public boolean updateSvc(String channelName, ServiceMappingBean smBean,
                             ChannelBean channelBean) {
        // Updates a service at the current outbound location. smBean may be null, in which case
        // _update loads the mapping through SvcMPBeanUtil.
        return _update(channelName, smBean, channelBean, GlobalParam.getInstance()
                .getCurOutLoc(), "SERVICE");
    }

    /**
     * Updates a channel or service in two batches on one helper. The first batch adds an addCH row
     * when a new partition has no physical or logical record yet, then updateCH02 and a group
     * statement, rolling back and returning false on a DBException. The second adds updateSvc and
     * updateCHinfo, submits, and then pushes ADD_PARTITION to the location's container with
     * addresses rebuilt from the stored records.
     */
    @SuppressWarnings("unchecked")
    private boolean _update(String channelName, ServiceMappingBean smBean,
                            ChannelBean channelBean, String location, String type) {
        String nodeid = FacesUtils.getCurrentNode();
        DBProcessHelper helper = new DBProcessHelper();
        // 处理适配器
        if (channelBean.getDataAdapterBean() != null) {
            AddAdapterSvc svc = new AddAdapterSvc();
            svc.setLocation(location);
            svc.update(channelName, channelBean.getDataAdapterBean());
        }
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("projectid", (channelBean.getProjectid() == null) ? ""
                : channelBean.getProjectid());
        param.put("hubnodeid", nodeid);
        param.put("outaddressid", channelBean.getOut());
        param.put("inaddressid", channelBean.getIn());
        param.put("addressid", channelBean.getIn());
        param.put("nodeid", channelBean.getNodeid());
        param.put("sessioncount", channelBean.getSessioncount());
        param.put("deliverymode", channelBean.getDeliveryMode());
        // channelname, servicename and serviceid all hold the same channel name, and addressid
        // repeats the inbound id, so any of these keys gives a statement the same value.
        param.put("channelname", channelName);
        param.put("servicename", channelName);
        param.put("serviceid", channelName);
        param.put("location", location);
        param.put("routerable", channelBean.isNeedRouter() ? 1 : 0);
        // With no mapping bean the description comes from the channel bean; otherwise the mapping
        // bean's description is used.
        if (smBean == null) {
            param.put("description", (channelBean == null) ? "" : channelBean
                    .getDesc());
        } else {
            param.put("description",
                    (smBean == null) ? "" : smBean.getDescription());
        }
        param.put("servicetype",
                (type.equalsIgnoreCase("SERVICE")) ? "BUSS" : "CHANNEL");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        String timestamp = sdf.format(new Date());
        param.put("timestamp", timestamp);
        channelBean.setLocation(location);

        // For a service updated without a mapping bean, the stored mapping is loaded, and its
        // router flag replaces the one taken from the channel bean.
        if ("SERVICE".equalsIgnoreCase(type) && smBean == null) {
            smBean = new SvcMPBeanUtil().getBeanByID(channelName, location);
            param.put("routerable", smBean.isNeedRouter() ? 1 : 0);
        }
        // Called for what it does on the way: it may fill the mapping bean's service from the
        // database, and addOutbox may register a kernel mailbox for the outbound address.
        getRequest(smBean, channelBean);
        String sql1 = "updateCH02";
        try {
            // The type is stored upper-cased and gains a _PARTITION suffix below for partitions,
            // so channel becomes CHANNEL_PARTITION.
            param.put("type", type.toUpperCase());
            // 保存服务渠道配置
            if (isPartition(channelBean, location)) {
                param.put("type", type.toUpperCase() + "_PARTITION");
                // A new CH row is added only for a partition whose name has neither a physical
                // channel record nor an existing entry at this location; otherwise updateCH02
                // alone changes the row.
                if ((!ChannelUtil.hashPhysicalCHExists(channelBean.getName(), location))
                        && (!ChannelUtil.hashExists(channelName, location))
                        && isPartition(channelBean, location)) {
                    String sql2 = "addCH";
                    helper.addBatch(new DBGhost(sql2, param));
                }
            }
            // updateCH02 is batched on every path after the optional addCH, so a newly inserted
            // partition row is followed by its update in the same batch.
            helper.addBatch(new DBGhost(sql1, param));
            // A non-empty group on the mapping bean selects updateGroup01 with that group name; a
            // missing bean or an empty group selects updateGroup02.
            if (smBean != null && (smBean.getGroup() != null)
                    && (!"".equals(smBean.getGroup()))) {
                sql1 = "updateGroup01";
                param.put("groupname", smBean.getGroup());
            } else {
                sql1 = "updateGroup02";
            }
            helper.addBatch(new DBGhost(sql1, param));
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error("保存服务分区配置失败:" + channelBean.getName(), e);
            }
            msg.append("\r\n保存服务分区配置失败:" + channelBean.getName() + "\t "
                    + e.getMessage());
            try {
                // Rollback failures are logged here, whereas the _add methods ignore them.
                helper.rollback(null);
            } catch (DBException e1) {
                if (log.isErrorEnabled()) {
                    log.error(e1, e1);
                }
            }
            return false;
        }
        try {
            // The svc and info updates join the same batch as the CH and group statements, so
            // submit commits all of them together.
            String sql = "updateSvc";
            helper.addBatch(new DBGhost(sql, param));
            String sql2 = "updateCHinfo";
            helper.addBatch(new DBGhost(sql2, param));
            // 保存修改操作
            helper.submit();
            // The container hears about the change only after the commit, using addresses built by
            // getInAddress and getOutAddress from the stored records.
            ServiceCfgSvc svc = new ServiceCfgSvc();
            IAddress inAd = this.getInAddress(channelBean);
            IAddress outAd = this.getOutAddress(channelBean);
            byte[] body2 = svc.getRequest(channelBean.getName(), inAd, outAd,
                    type);
            // ADD_PARTITION is sent even when the channel uses the default addresses, because no
            // partition check guards this call.
            svc.doNotifyContainer(body2, location, "ADD_PARTITION", type);
            return true;
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error("更新服务分区路由失败:" + channelBean.getName(), e);
            }
            msg.append("\r\n更新服务分区路由失败:" + channelBean.getName() + "\t "
                    + e.getMessage());
            try {
                helper.rollback(null);
                return false;
            } catch (DBException e1) {
                if (log.isErrorEnabled()) {
                    log.error(e1, e1);
                }
                return false;
            }
        } finally {
            try {
                helper.close();
            } catch (DBException e1) {
                if (log.isErrorEnabled()) {
                    log.error(e1, e1);
                }
            }
        }
    }

    /**
     * Builds a new Address from the stored record of the bean's outbound id. SessionCount is 0
     * when the bean's name is in a group at its location and the bean's count otherwise. A missing
     * stored record makes the first property read throw.
     */
    private IAddress getOutAddress(ChannelBean svcBean) {
        String inboxID = svcBean.getOut();
        PAddress address = DBProcessHelper.getAddrByID(inboxID);
        Properties prop = new Properties();
        prop.setProperty("QueueName", address.getName());
        prop.setProperty("JNDIContextFactory", address.getJNDIContextFactory());
        prop.setProperty("QueueConnectionFactory", address
                .getQueueConnFactory());
        prop.setProperty("ProviderURL", address.getProviderURL());
        // Group membership depends on the bean's location, which _update sets before calling here.
        if (GroupBeanUtil.inGroup(svcBean.getName(), svcBean.getLocation())) {
            prop.setProperty("SessionCount", String.valueOf(0));
        } else {
            prop.setProperty("SessionCount", String.valueOf(svcBean
                    .getSessioncount()));
        }
        // The ternary binds looser than ||, so the test reads (null or empty) ? 2 : mode. For
        // example, an empty mode gives 2, and a mode of 1 stays 1.
        prop
                .setProperty(
                        "DeliveryMode",
                        ((svcBean.getDeliveryMode() == null) ||
                                ("".equals(svcBean.getDeliveryMode())) ? "2" :
                                svcBean.getDeliveryMode()));
        prop.setProperty("LocationDepend", address.getLocationDepend());
        prop.setProperty("isBatchMessage", address.isBatchMessage() + "");
        IAddress address2 = new com.renribex.impls.esb.Address(prop);
        address2.setID(inboxID);
        return address2;

    }

    /**
     * Mirrors getOutAddress for the bean's inbound id, with the same group and delivery-mode
     * rules.
     */
    private IAddress getInAddress(ChannelBean svcBean) {
        String inboxID = svcBean.getIn();
        PAddress address = DBProcessHelper.getAddrByID(inboxID);
        Properties prop = new Properties();
        prop.setProperty("QueueName", address.getName());
        prop.setProperty("JNDIContextFactory", address.getJNDIContextFactory());
        prop.setProperty("QueueConnectionFactory", address
                .getQueueConnFactory());
        prop.setProperty("ProviderURL", address.getProviderURL());
        if (GroupBeanUtil.inGroup(svcBean.getName(), svcBean.getLocation())) {
            prop.setProperty("SessionCount", String.valueOf(0));
        } else {
            prop.setProperty("SessionCount", String.valueOf(svcBean
                    .getSessioncount()));
        }
        prop
                .setProperty(
                        "DeliveryMode",
                        ((svcBean.getDeliveryMode() == null) ||
                                ("".equals(svcBean.getDeliveryMode())) ? "2" : svcBean
                                .getDeliveryMode()));
        prop.setProperty("LocationDepend", address.getLocationDepend());
        prop.setProperty("isBatchMessage", address.isBatchMessage() + "");
        IAddress address2 = new com.renribex.impls.esb.Address(prop);
        address2.setID(inboxID);
        return address2;

    }

    // 更新服务渠道配置
    public boolean updateChannel(String channelName,
                                 ServiceMappingBean smBean, ChannelBean channelBean,
                                 List<Protocol> chProtocols) {
        // Falls back to the current inbound location when the bean has none, updates with type
        // CHANNEL, and rebinds protocols only if the update succeeded.
        String location = channelBean.getLocation();
        if (location == null || "".equals(location)) {
            location = GlobalParam.getInstance().getCurInLoc();
        }
        boolean flag = _update(channelName, smBean, channelBean, location,
                "CHANNEL");
        if (flag) {
            flag = _updateProtocols(channelBean, location, chProtocols);
        }
        return flag;
    }

    /**
     * Replaces a channel's protocol bindings at a location: old CHANNEL bindings are released,
     * each protocol is bound in list order, and the whole mapping is pushed to ProtocolManager as
     * an update. The first protocol becomes the request mapping and every later one a response, so
     * [A, B, C] gives A as request and B and C as responses. An empty list still releases the old
     * bindings and pushes an empty mapping.
     */
    public boolean _updateProtocols(ChannelBean chBean, String location,
                                    List<Protocol> chProtocols) {
        String key = chBean.getName();
        // 先解除之前的绑定，再按协议列表重新绑定
        ProtocolBindSvc svc = new ProtocolBindSvc();
        ProtocolManager manager = ProtocolManager.getInstance();
        // The project name is set on the shared ProtocolManager instance, not on this call's
        // mapping, before anything is pushed.
        manager.setProjectName(chBean.getProjectid());
        svc.releaseBinds(key, location, "CHANNEL");
        IServiceProtocolMapping map = new ServiceProtocolMapping();
        map.setFlowId(chBean.getAdapterTemplate());
        map.setBindType("CHANNEL");
        map.setServiceId(key);
        for (int i = 0; i < chProtocols.size(); i++) {
            IProtocolMapping request = new ProtocolMapping();
            request.setProtocolId(chProtocols.get(i).getId());
            request.setLocation(location);
            request.setSType("CHANNEL");
            // This form binds with an empty version string, while the node forms use 0.
            request.setVersion("");
            request.setServiceId(key);
            if (i == 0) {
                request.setMapType("request");
            } else {
                request.setMapType("response");
            }
            map.addMapping(request);
            svc.bind(request);
        }
        // 通知容器
        manager.pushItem(map, location, "update");
        // A failed container notification adds text to msg and returns false; the bindings made
        // above stay in place.
        if (!manager.doNotifyContainer()) {
            msg.append("更新协议失败");
            return false;
        }
        return true;
    }


    /**
     * Node form of the rebind. At local_out the name is treated as a SERVICE, and anywhere else as
     * a CHANNEL, for the release, the mapping and each binding. Bindings use version 0 and are
     * made for nodeid, and the container notice goes to that node with no project; the
     * ProtocolManager's project name is not changed here.
     */
    public boolean _updateProtocols(ChannelBean chBean, String location,
                                    List<Protocol> chProtocols, String nodeid) {
        String key = chBean.getName();
        // 先解除之前的绑定，再按协议列表重新绑定
        ProtocolBindSvc svc = new ProtocolBindSvc();
        ProtocolManager manager = ProtocolManager.getInstance();
        // 先删除可能存在的绑定
        svc.getChannelBindsInner(key, location);
        if ("local_out".equals(location)) {
            svc.releaseBinds(key, location, "SERVICE", nodeid);
        } else {
            svc.releaseBinds(key, location, "CHANNEL", nodeid);
        }
        // 再添加绑定
        IServiceProtocolMapping map = new ServiceProtocolMapping();
        map.setFlowId(chBean.getAdapterTemplate());
        if ("local_out".equals(location)) {
            map.setBindType("SERVICE");
        } else {
            map.setBindType("CHANNEL");
        }
        map.setServiceId(key);
        for (int i = 0; i < chProtocols.size(); i++) {
            IProtocolMapping request = new ProtocolMapping();
            request.setProtocolId(chProtocols.get(i).getId());
            request.setLocation(location);
            if ("local_out".equals(location)) {
                request.setSType("SERVICE");
            } else {
                request.setSType("CHANNEL");
            }
            request.setVersion("0");
            request.setServiceId(key);
            if (i == 0) {
                request.setMapType("request");
            } else {
                request.setMapType("response");
            }
            map.addMapping(request);
            // 此处传递节点去通知
            svc.bind(request, nodeid);
        }
        manager.pushItem(map, location, "update");
        // 此处传入节点，不传递工程，通知
        if (!manager.doNotifyContainer(nodeid, null)) {
            msg.append("更新协议失败");
            return false;
        }
        return true;
    }

    /**
     * Same as the node form, except that the container notice names both nodeid and projectid; the
     * project is still not set on ProtocolManager itself.
     */
    public boolean _updateProtocols(ChannelBean chBean, String location,
                                    List<Protocol> chProtocols, String nodeid, String projectid) {
        String key = chBean.getName();
        // 先解除之前的绑定，再按协议列表重新绑定
        ProtocolBindSvc svc = new ProtocolBindSvc();
        ProtocolManager manager = ProtocolManager.getInstance();
        // 先删除可能存在的绑定
        svc.getChannelBindsInner(key, location);
        if ("local_out".equals(location)) {
            svc.releaseBinds(key, location, "SERVICE", nodeid);
        } else {
            svc.releaseBinds(key, location, "CHANNEL", nodeid);
        }
        // 再添加绑定
        IServiceProtocolMapping map = new ServiceProtocolMapping();
        map.setFlowId(chBean.getAdapterTemplate());
        if ("local_out".equals(location)) {
            map.setBindType("SERVICE");
        } else {
            map.setBindType("CHANNEL");
        }
        map.setServiceId(key);
        for (int i = 0; i < chProtocols.size(); i++) {
            IProtocolMapping request = new ProtocolMapping();
            request.setProtocolId(chProtocols.get(i).getId());
            request.setLocation(location);
            if ("local_out".equals(location)) {
                request.setSType("SERVICE");
            } else {
                request.setSType("CHANNEL");
            }
            request.setVersion("0");
            request.setServiceId(key);
            if (i == 0) {
                request.setMapType("request");
            } else {
                request.setMapType("response");
            }
            map.addMapping(request);
            // 此处传递节点去通知
            svc.bind(request, nodeid);
        }
        manager.pushItem(map, location, "update");
        // 按节点和工程通知
        if (!manager.doNotifyContainer(nodeid, projectid)) {
            msg.append("更新协议失败");
            return false;
        }
        return true;
    }

    /**
     * Builds an ADD_SVMP body: an SVMPList array with one struct holding the name, the mapping
     * details when a mapping bean is given, and servicein and serviceout structs from addInbox and
     * addOutbox. The name comes from the mapping bean when present, otherwise from the channel
     * bean.
     */
    @SuppressWarnings("unchecked")
    private CompositeData getRequest(ServiceMappingBean bean,
                                     ChannelBean channelBean) {
        CompositeData cd = new CompositeData();
        CompositeData sm = new CompositeData();
        CompositeData svcin = new CompositeData(); // 收信队列
        CompositeData svcout = new CompositeData(); // 发信队列
        Field name = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field category = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field type = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field methodname = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field isArg = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        if (bean != null) {
            // 附加bean中的信息
            name.setValue(bean.getName());
        } else if (channelBean != null) {
            name.setValue(channelBean.getName());
        }
        sm.addField("name", name);
        // Mapping fields are added only when there is a mapping bean; isarg is sent as the text
        // true or false.
        if (bean != null) {
            category.setValue(bean.getCategory());
            methodname.setValue(bean.getMethodName());
            isArg.setValue(String.valueOf(bean.isArg()));
            type.setValue(bean.getServiceType());
            sm.addField("category", category);
            sm.addField("methodname", methodname);
            sm.addField("isarg", isArg);
            sm.addField("type", type);
        }
        // A mapping bean without a service gets one copied from the stored mapping at the current
        // outbound location, which changes the caller's bean.
        if (bean != null) {
            if (bean.getService() == null) {
                bean
                        .setService(((ServiceMappingBean) DBProcessHelper
                                .getSvcByID(bean.getName(), GlobalParam
                                        .getInstance().getCurOutLoc()))
                                .getService());
            }
        }
        // 添加入口信息
        svcin = addInbox(channelBean);
        // 添加出口信息
        svcout = addOutbox(channelBean);
        if (cd.getArray("SVMPList") == null) {
            cd.addArray("SVMPList", new Array());
        }
        sm.addStruct("servicein", svcin);
        sm.addStruct("serviceout", svcout);
        cd.getArray("SVMPList").addStruct(sm);
        return cd;
    }

    /**
     * Public batch form: one SVMPList struct per bean, carrying only the name and the two queue
     * structs, with no mapping details. An empty list produces a body with no SVMPList array at
     * all, because the array is created only inside the loop.
     */
    @SuppressWarnings("unchecked")
    public CompositeData getRequest(List<ChannelBean> list) {
        CompositeData cd = new CompositeData();
        for (ChannelBean bean2 : list) {
            CompositeData sm = new CompositeData();
            CompositeData svcin = new CompositeData(); // 收信队列
            CompositeData svcout = new CompositeData(); // 发信队列
            Field name = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            name.setValue(bean2.getName());
            sm.addField("name", name);
            // 添加入口信息
            svcin = addInbox(bean2);
            // 添加出口信息
            svcout = addOutbox(bean2);
            if (cd.getArray("SVMPList") == null) {
                cd.addArray("SVMPList", new Array());
            }
            sm.addStruct("servicein", svcin);
            sm.addStruct("serviceout", svcout);
            cd.getArray("SVMPList").addStruct(sm);
        }
        return cd;
    }

    /**
     * Describes the bean's outbound queue for the kernel from the stored address record. When no
     * record exists, it warns, adds a line to msg and returns null. Otherwise it first makes sure
     * the kernel has a mailbox for the address, then fills the fields in a fixed order.
     */
    private CompositeData addOutbox(ChannelBean svcBean) {
        CompositeData svc = new CompositeData();
        Field addressID = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field queueueName = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field sessionCount = new Field(new FieldAttr(FieldType.FIELD_STRING,
                10));
        Field deliveryMode = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field factory = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field conFactory = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field providerUrl = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field nodeid = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field locationDepend = new Field(new FieldAttr(FieldType.FIELD_STRING,
                10));
        Field bm = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        String inboxID = svcBean.getOut();
        PAddress address = DBProcessHelper.getAddrByID(inboxID);
        if (address != null) {
            addressID.setValue(address.getID());
            queueueName.setValue(address.getName());
            sessionCount.setValue(String.valueOf(svcBean.getSessioncount()));
            deliveryMode.setValue(svcBean.getDeliveryMode());
            nodeid.setValue(svcBean.getNodeid());
            factory.setValue(address.getJNDIContextFactory());
            providerUrl.setValue(address.getProviderURL());
            conFactory.setValue(address.getQueueConnFactory());
            locationDepend.setValue(address.getLocationDepend());
            bm.setValue(address.isBatchMessage() + "");
            // 添加核心路由
            if (RouterUtil.getMailboxID(address.getID(), GlobalParam
                    .getInstance().getCurKernelLoc()) == null) {
                if (log.isInfoEnabled()) {
                    log.info("增加核心路由入口:" + address);
                }
                MailboxSvc mSvc = new MailboxSvc();
                try {
                    mSvc.addMailbox(address.getID(), svcBean.getSessioncount(),
                            svcBean.getDeliveryMode(), GlobalParam.getInstance()
                            .getCurKernelLoc());
                } catch (AdminServiceException e) {
                    if (log.isErrorEnabled()) {
                        log.error("通知增加核心路由入口异常 :" + e.getMessage(), e);
                    }
                }
            }
            sessionCount.setValue(String.valueOf(svcBean.getSessioncount()));
            svc.addField("addressID", addressID);
            svc.addField("queueName", queueueName);
            svc.addField("sessionCount", sessionCount);
            String dm = svcBean.getDeliveryMode();
            // Delivery mode 1 becomes PERSISTENT and 2 becomes NON_PERSISTENT; any other value,
            // such as null or 3, is copied as is.
            if (dm != null
                    && (dm.equalsIgnoreCase("1") || dm.equalsIgnoreCase("2"))) {
                if (dm.equalsIgnoreCase("1")) {
                    dm = "PERSISTENT";
                } else {
                    dm = "NON_PERSISTENT";
                }
                deliveryMode.setValue(dm);
            } else {
                deliveryMode.setValue(svcBean.getDeliveryMode());
            }
            svc.addField("deliveryMode", deliveryMode);
            svc.addField("nodeid", nodeid);
            svc.addField("factory", factory);
            svc.addField("providerUrl", providerUrl);
            svc.addField("conFactory", conFactory);
            svc.addField("locationDepend", locationDepend);
            svc.addField("isBatchMessage", bm);
            return svc;
        }
        if (log.isWarnEnabled()) {
            log.warn("服务未指定地址");
        }
        msg.append("\r" + "服务未指定地址:" + svcBean.getName());
        return null;
    }

    /**
     * Announces the body to the kernel with subtype ADD_SVMP through MoreNodeNotify for the
     * console's current node and returns its per-node replies.
     */
    protected Map<String, byte[]> doNotifyKernal(CompositeData body) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_SVMP");
        prop.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance()
                .getCurKernelLoc());
        String currentNode = FacesUtils.getCurrentNode();
        MoreNodeNotify notify = new MoreNodeNotify();
        return notify.serviceNotify(body, prop, currentNode);
    }

    /**
     * Sends the same message for the given node instead of the console's current one.
     */
    protected Map<String, byte[]> doNotifyKernal(CompositeData body, String nodeid) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_SVMP");
        prop.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance()
                .getCurKernelLoc());
        String currentNode = nodeid;
        MoreNodeNotify notify = new MoreNodeNotify();
        return notify.serviceNotify(body, prop, currentNode);
    }

    /**
     * Takes the same route through MoreNodeNotify with subtype UPDATE_ROUTER_SVC_ADDR, for the
     * console's current node.
     */
    protected Map<String, byte[]> doNotifyKernal_update(CompositeData body) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_ROUTER_SVC_ADDR");
        prop.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance()
                .getCurKernelLoc());
        String currentNode = FacesUtils.getCurrentNode();
        MoreNodeNotify notify = new MoreNodeNotify();
        return notify.serviceNotify(body, prop, currentNode);
    }

    /**
     * Inbound counterpart of addOutbox: it reads the same fields, with the same delivery-mode
     * translation, from the bean's inbound address, but adds no kernel mailbox. A missing record
     * gives null and a msg line.
     */
    private CompositeData addInbox(ChannelBean svcBean) {
        CompositeData svc = new CompositeData();
        Field addressID = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field queueueName = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field sessionCount = new Field(new FieldAttr(FieldType.FIELD_STRING,
                10));
        Field deliveryMode = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field factory = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field conFactory = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field providerUrl = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field nodeid = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field locationDepend = new Field(new FieldAttr(FieldType.FIELD_STRING,
                10));
        Field bm = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        String inboxID = svcBean.getIn();
        PAddress address = DBProcessHelper.getAddrByID(inboxID);
        if (address != null) {
            addressID.setValue(address.getID());
            queueueName.setValue(address.getName());
            sessionCount.setValue(String.valueOf(svcBean.getSessioncount()));
            nodeid.setValue(svcBean.getNodeid());
            factory.setValue(address.getJNDIContextFactory());
            providerUrl.setValue(address.getProviderURL());
            conFactory.setValue(address.getQueueConnFactory());
            locationDepend.setValue(address.getLocationDepend());
            bm.setValue(address.isBatchMessage() + "");
            svc.addField("addressID", addressID);
            svc.addField("queueName", queueueName);
            svc.addField("sessionCount", sessionCount);
            String dm = svcBean.getDeliveryMode();
            if (dm != null
                    && (dm.equalsIgnoreCase("1") || dm.equalsIgnoreCase("2"))) {
                if (dm.equalsIgnoreCase("1")) {
                    dm = "PERSISTENT";
                } else {
                    dm = "NON_PERSISTENT";
                }
                deliveryMode.setValue(dm);
            } else {
                deliveryMode.setValue(svcBean.getDeliveryMode());
            }
            svc.addField("deliveryMode", deliveryMode);
            svc.addField("nodeid", nodeid);
            svc.addField("factory", factory);
            svc.addField("providerUrl", providerUrl);
            svc.addField("conFactory", conFactory);
            svc.addField("locationDepend", locationDepend);
            svc.addField("isBatchMessage", bm);
            return svc;
        }
        if (log.isWarnEnabled()) {
            log.warn("服务未指定地址");
        }
        msg.append("\r" + "服务未指定地址:" + svcBean.getName());
        return null;
    }

    /**
     * Returns everything collected since the last reset and clears it, so a second call right
     * after returns an empty string.
     */
    public String getMessage() {
        String msgStr = msg.toString();
        msg = new StringBuffer();
        return msgStr;
    }

    /**
     * Records the first name seen for each group and answers true only for that first call. For
     * example, (g1, a) gives true, and then (g1, a) again or (g1, b) gives false, because the
     * lookup uses only the group name and no entry is ever removed. A null group name makes the
     * Hashtable throw.
     */
    private boolean isLeader(String location, String name, String groupName) {
        if (cacheMap == null) {
            cacheMap = new Hashtable<String, String>();
        }
        if (cacheMap.get(groupName) == null) {
            cacheMap.put(groupName, name);
            return true;
        }
        return false;

    }

}
