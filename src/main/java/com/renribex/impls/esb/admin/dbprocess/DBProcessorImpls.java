/*
 * Builds router and client configuration text from database data and runs add, edit, delete and
 * query requests as SQL statements looked up by a "table__operation" key. loadESB serializes the
 * mailboxes and the shared services map into the default router text, takes a second router text
 * from the hub-router service, and splices the two with mergeRouterConf. loadClient joins a
 * location's database channels with generated store-and-forward channels before serializing them.
 * The execute overloads check some deletes for references to the row before running them. The
 * query overloads skip those checks, and callers reach the shared instance through getInstance.
 */
package com.renribex.impls.esb.admin.dbprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.hubrouter.HubRouterBean;
import com.dc.esb.monitor.view.hubrouter.HubRouterSvc;
import com.dc.esb.rest.model.GlobalNodeModel;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.admin.config.beans.Channel;
import com.renribex.impls.esb.admin.config.beans.ClientLocation;
import com.renribex.impls.esb.admin.config.beans.Mailbox;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.config.beans.Service;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IDBProcessControl;
import com.renribex.interfaces.esb.admin.IDBProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DBProcessorImpls implements IDBProcessor {
    /**
     * Shared by the static helpers processCurrentTable and judgePaddress as well as the instance
     * methods; each debug call is guarded by isDebugEnabled so the message strings are only built
     * when debug output is on.
     */
    private static final MyLog log = MyLogHelper.getFactory().getLog(DBProcessorImpls.class);
    /**
     * Created lazily by getInstance and kept for the life of the class; the package-private
     * constructor still lets classes in this package create their own instances.
     */
    private static DBProcessorImpls instance;

    DBProcessorImpls() {
    }

    public static DBProcessorImpls getInstance() {
        if (null == instance) {
            instance = new DBProcessorImpls();
        }
        return instance;
    }

    @Override
    public String loadESB(String routerName) {
        // A null node name leaves the HubRouterBean without a node name in the two-argument
        // overload.
        return loadESB(null, routerName);
    }

    public String loadESB(String nodeName, String routerName) {
        LoadDBdata dbData = LoadDBdata.getInstance();
        HubRouterSvc routerSvc = new HubRouterSvc();
        // The same map instance goes to getHubRouterStr and then to esbBeans2XML, so whatever the
        // first call leaves in it is what the default router text serializes.
        Map<String,Service> servicesMap = new HashMap<String,Service>();
        Map<String,Mailbox> mailboxMap = dbData.getMailboxMap(routerName);
        HubRouterBean bean = new HubRouterBean();
        if (nodeName != null) {
            bean.setNodeName(nodeName);
        }
        // Must run before esbBeans2XML, because that call reads servicesMap after the hub-router
        // service has had it.
        String moreHubRouterStr = routerSvc.getHubRouterStr(bean, servicesMap);
        String defaultRouterConf = DBdata2XML.esbBeans2XML(servicesMap, mailboxMap);
        return this.mergeRouterConf(defaultRouterConf, moreHubRouterStr);
    }

    /**
     * Both inputs must have a services part and a mailbox part separated by "&&&&"; the result
     * keeps that shape. Example: default "<a><Services><S1/></Services>&&&&<router><M1/></router>"
     * and hub "<b><Services><S2/></Services>&&&&<router><M2/></router>" give
     * "<a><Services><S1/><S2/></Services>&&&&<router><M1/><M2/></router>".
     */
    private String mergeRouterConf(String defaultRouterConfStr, String moreHubRouterStr) {
        StringBuilder result = new StringBuilder();
        String[] defaultRouterConf = defaultRouterConfStr.split("&&&&");
        String[] moreHubRouterConf = moreHubRouterStr.split("&&&&");

        //services
        String defaultRouters = defaultRouterConf[0];

        // With no closing tag, the default services list is taken to be the empty element
        // "<Services/>". Its prefix is kept and an opening "<Services>" is written, so the hub
        // text can supply the entries and the closing tag. The default text must contain one of
        // the two forms, or substring receives -1 and throws.
        if (defaultRouters.indexOf("</Services>") == -1) {
            defaultRouters = defaultRouters.substring(0, defaultRouters.indexOf("<Services/>"));
            result.append(defaultRouters);
            result.append("<Services>");
        } else {
            // The closing tag is cut off so the hub entries land inside the default list, and the
            // hub text then closes it.
            defaultRouters = defaultRouters.substring(0, defaultRouters.indexOf("</Services>"));
            result.append(defaultRouters);
        }
        String moreHubRouters = moreHubRouterConf[0];
        // The offset 10 is the length of "<Services>", so everything after the hub's opening tag
        // is appended, including its entries and its own closing tag.
        moreHubRouters = moreHubRouters.substring(moreHubRouters.indexOf("<Services>") + 10);
        result.append(moreHubRouters);
        //mailboxes
        result.append("&&&&");
        String defaultMailboxs = defaultRouterConf[1];
        String moreHubMailboxs = moreHubRouterConf[1];
        // Drops the default closing "</router>" so the hub mailboxes follow the default ones
        // inside a single router element.
        defaultMailboxs = defaultMailboxs.substring(0, defaultMailboxs.indexOf("</router>"));
        result.append(defaultMailboxs);
        // The offset 8 is the length of "<router>", so the hub part is appended from just after
        // its opening tag through its closing tag.
        moreHubMailboxs = moreHubMailboxs.substring(moreHubMailboxs.indexOf("<router>") + 8);
        result.append(moreHubMailboxs);
        return result.toString();
    }

    @Override
    public String loadClient(String location, String loopid) {
        LoadDBdata dbData = LoadDBdata.getInstance();
        ClientLocation clientLocation = dbData.getClientLocationMap(location);
        // The store-and-forward channels are appended to the list returned by getChannelMap. For
        // any location other than "local_out" the appended list is empty, so only database
        // channels are serialized.
        List<Channel> channelMap = dbData.getChannelMap(location);
        List<Channel> storeforwardChannels = loadStoreforwardPaddress(location, loopid);
        channelMap.addAll(storeforwardChannels);
        return DBdata2XML.clientBeans2XML(clientLocation, channelMap);
    }

    /**
     * Yields one channel per journal loop IP, in the order getLoops returns them, and an empty
     * list when there are none.
     */
    public List<Channel> loadJournalPAddress() {
        List<Channel> channels = new LinkedList<Channel>();
        List<String> jourHosts = getJournalHostIPs();
        for (String journalHost : jourHosts) {
            String serviceName = "JournalLogService";
            String url = "com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://" + journalHost + ":4141#ConnectionFactory";
            // The inbound address gets queue "JournalLogService.out" and the outbound address gets
            // "JournalLogService.in", with both pointed at the same URL.
            PAddress inAddress = new PAddress("JournalLogService.out", url, "true");
            inAddress.setBatchMessage(false);
            inAddress.setLocationDepend(true);
            PAddress outAddress = new PAddress("JournalLogService.in", url, "true");
            outAddress.setBatchMessage(false);
            outAddress.setLocationDepend(true);
            // A null location, 20 sessions and NON_PERSISTENT delivery are fixed for every journal
            // channel.
            ClientLocation location = null;
            int sessionCount = 20;
            String delvieryMode = "NON_PERSISTENT";
            Channel journal = new Channel(serviceName, inAddress, outAddress, location, sessionCount, delvieryMode);
            channels.add(journal);
        }
        return channels;
    }

    private List<String> getJournalHostIPs() {
        GlobalNodeSvc svc = new GlobalNodeSvc();
        List<LoopModel> loops = svc.getLoops(GlobalNodeModel.NODE_JOURNAL);
        List<String> ips = new ArrayList<String>();
        for (LoopModel model : loops) {
            ips.add(model.getLoopIp());
        }
        return ips;
    }

    public List<Channel> loadStoreforwardPaddress(String location, String loopid) {
        List<Channel> channels = new LinkedList<Channel>();
        // Only the "local_out" location gets store-and-forward channels; every other location,
        // including null, gets an empty list without any node lookup.
        if ("local_out".equals(location)) {
            List<String> storeForwardHosts = getStoreForwardHostIPs(loopid);
            for (String storeForwardHost : storeForwardHosts) {
                String serviceName = "storeforward";
                String queueName = "storeforward.out";
                String _queueName = "storeforward.in";
                String url = "com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://" + storeForwardHost + ":4141#ConnectionFactory";
                PAddress inAddress = new PAddress(queueName, url, "true");
                inAddress.setBatchMessage(false);
                inAddress.setLocationDepend(true);
                PAddress outAddress = new PAddress(_queueName, url, "true");
                outAddress.setBatchMessage(false);
                outAddress.setLocationDepend(true);
                ClientLocation clientlocation = null;
                int sessionCount = 20;
                String delvieryMode = "NON_PERSISTENT";
                Channel journal = new Channel(serviceName, inAddress, outAddress, clientlocation, sessionCount, delvieryMode);
                channels.add(journal);
            }

        }
        return channels;
    }

    /**
     * Keeps store-and-forward loops whose IP equals the IP of the loop found by loopid. Example:
     * loops with IPs A, B, A and a loopid whose IP is A give [A, A], which becomes two identical
     * channels in loadStoreforwardPaddress.
     */
    private List<String> getStoreForwardHostIPs(String loopid) {
        GlobalNodeSvc svc = new GlobalNodeSvc();
        List<LoopModel> loops = svc.getLoops(GlobalNodeModel.NODE_STOREFORWARD);
        LoopModel loop = svc.getLoopsInfoByID(loopid);
        List<String> ips = new ArrayList<String>();
        for (LoopModel model : loops) {
            if (loop.getLoopIp().equals(model.getLoopIp()))
                ips.add(model.getLoopIp());
        }
        return ips;
    }

    public List<Channel> loadReservalPAddress(String location, String loopid) {
        List<Channel> channels = new LinkedList<Channel>();
        // Same gate as the store-and-forward list: channels are built only for "local_out".
        if ("local_out".equals(location)) {
            List<String> reservalHosts = getReservalHostIPs(loopid);
            for (String reservalHost : reservalHosts) {
                // Built like the store-and-forward channels, but with the ReversalService queue
                // pair and hosts from getReservalHostIPs.
                String serviceName = "ReversalService";
                String queueName = "ReversalService.out";
                String _queueName = "ReversalService.in";
                String url = "com.dc.messageclient.jndi.MessageServerInitialContextFactory#tcp://" + reservalHost + ":4141#ConnectionFactory";
                PAddress inAddress = new PAddress(queueName, url, "true");
                inAddress.setBatchMessage(false);
                inAddress.setLocationDepend(true);
                PAddress outAddress = new PAddress(_queueName, url, "true");
                outAddress.setBatchMessage(false);
                outAddress.setLocationDepend(true);
                ClientLocation clientlocation = null;
                int sessionCount = 20;
                String delvieryMode = "NON_PERSISTENT";
                Channel reversal = new Channel(serviceName, inAddress, outAddress, clientlocation, sessionCount, delvieryMode);
                channels.add(reversal);
            }

        }
        return channels;
    }

    /**
     * Returns the IP of every reversal loop, with the result taken from the NODE_RESERVAL loop
     * list alone.
     */
    private List<String> getReservalHostIPs(String loopid) {
        GlobalNodeSvc svc = new GlobalNodeSvc();
        List<LoopModel> loops = svc.getLoops(GlobalNodeModel.NODE_RESERVAL);
        List<String> ips = new ArrayList<String>();
        for (LoopModel model : loops) {
            ips.add(model.getLoopIp());
        }
        return ips;
    }

    @Override
    public boolean execute(String tableName, DBProType proType, Map<String, String> map) throws DBException {
        IDBProcessControl process = DBProcessControlImpls.getInstance();
        boolean bool;
        List<Map<String, String>> ilist = null;
        // Lower-casing makes the SQL key lowercase, so "PAddress" with "delete" looks up
        // "paddress__delete" in SqlText.
        tableName = tableName.toLowerCase();
        try {
            if ("delete".equalsIgnoreCase(proType.getValue())) {
                if ("paddress".equalsIgnoreCase(tableName)) {
                    // Refuses the delete with a DBException when any of the reference queries in
                    // judgePaddress finds a row.
                    bool = judgePaddress(tableName, proType.getValue(), map, process);
                    if (bool == true) {
                        if (log.isDebugEnabled())
                            log.debug("记录被引用，不能删除！");
                        throw new DBException("该address已被引用不能删除！");
                    } else {
                        String sql = new SqlText().getSQLText(tableName + "__" + proType.getValue());
                        return process.executeUpdate(sql, map);
                    }
                } else if ("routers".equalsIgnoreCase(tableName)) {
                    // Only the router name is passed on, so both the reference query and the
                    // delete in processCurrentTable run with this one-entry map rather than the
                    // caller's full map.
                    Map<String, String> imap = new HashMap<String, String>();
                    imap.put("routername", map.get("routername"));
                    String sql0 = new SqlText().getSQLText("querySingleRouter");
                    return processCurrentTable(sql0, tableName, proType.getValue(), imap, process);
                } else if ("proxyaddress".equalsIgnoreCase(tableName)) {
                    Map<String, String> imap = new HashMap<String, String>();
                    imap.put("proxyid", map.get("proxyid"));
                    String sql0 = new SqlText().getSQLText("querySingleProxyaddress");
                    // Each returned row names a router that uses this proxy address. Those routers
                    // are updated first so the proxy address can then be deleted.
                    ilist = process.executeQuery(sql0, imap);
                    if (ilist.size() > 0) {
                        if (log.isDebugEnabled())
                            log.debug("该proxyaddress被引用，删除时同时会更新相关router！");
                        Iterator<Map<String, String>> it = ilist.iterator();
                        bool = false;
                        while (it.hasNext()) {
                            Map<String, String> routername = it.next();
                            Map<String, String> imap1 = new HashMap<String, String>();
                            imap1.put("routername", routername.get("routername"));
                            String sql1 = new SqlText().getSQLText("updRouterforproxy");
                            // The loop stops at the first update that returns false and throws;
                            // updates already run for earlier routers are not undone here.
                            bool = process.executeUpdate(sql1, imap1);
                            if (bool == false) {
                                if (log.isDebugEnabled())
                                    log.debug("删除proxyaddress时,更新router失败！");
                                throw new DBException("删除proxyaddress时,更新router失败！");
                            }
                        }
                        String sql = new SqlText().getSQLText(tableName + "__" + proType.getValue());
                        // The proxyaddress delete decides the return value; the following proxy__
                        // statement runs with the same map, but its result is ignored.
                        boolean status = process.executeUpdate(sql, map);
                        String sqlproxy = new SqlText().getSQLText("proxy__" + proType.getValue());
                        process.executeUpdate(sqlproxy, map);
                        return status;
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("未被引用，可删除！");
                        String sql = new SqlText().getSQLText(tableName + "__" + proType.getValue());
                        return process.executeUpdate(sql, map);
                    }
                } else if ("clientlocation".equalsIgnoreCase(tableName)) {
                    Map<String, String> imap = new HashMap<String, String>();
                    imap.put("location", map.get("location"));
                    String sql0 = new SqlText().getSQLText("querySingleLocation");
                    return processCurrentTable(sql0, tableName, proType.getValue(), imap, process);
                } else {
                    String sql = new SqlText().getSQLText(tableName + "__" + proType.getValue());
                    return process.executeUpdate(sql, map);
                }
            } else {
            	// Adding a proxy address first runs proxy__add with the same map and ignores its
            	// result. The main insert then decides the return value, so a failed proxy insert
            	// does not stop it.
            	if ("proxyaddress".equalsIgnoreCase(tableName) && "add".equalsIgnoreCase(proType.getValue())) {
                    String sqlproxy = new SqlText().getSQLText("proxy__add");
                    process.executeUpdate(sqlproxy, map);
                }
                if (log.isDebugEnabled())
                    log.debug("新增或更新处理开始！");
                String sql = new SqlText().getSQLText(tableName + "__" + proType.getValue());
                return process.executeUpdate(sql, map);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new DBException("IllegalArgument异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new DBException("Security异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new DBException("IllegalAccess异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new DBException("NoSuchField异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        }
    }

    @Override
    public boolean execute(String proDesc, Map<String, String> map) throws DBException {
        if (log.isDebugEnabled())
            log.debug("execute首参是:" + proDesc);
        boolean result = false;
        //表名__操作类型
        String[] proDescs = proDesc.split("__");
        String type = proDescs[1];
        DBProType dbProType = null;
        // Only "add", "edit" and "delete" are accepted, in any letter case; any other operation
        // name is rejected with a DBException before the database is touched.
        if ("add".equalsIgnoreCase(type))
            dbProType = DBProType.INSERT;
        else if ("edit".equalsIgnoreCase(type))
            dbProType = DBProType.UPDATE;
        else if ("delete".equalsIgnoreCase(type))
            dbProType = DBProType.DELETE;
        else {
            if (log.isDebugEnabled())
                log.debug("请求的操作类型非法");
            throw new DBException("process type illegal");
        }
        result = execute(proDescs[0], dbProType, map);
        return result;
    }

    @Override
    public List<Map<String, String>> query(String tableName, DBProType proType, Map<String, String> map) throws DBException {
        IDBProcessControl process = DBProcessControlImpls.getInstance();
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        if (log.isDebugEnabled())
            log.debug("query操作开始！");
        try {
            String sql = new SqlText().getSQLText(tableName.toLowerCase() + "__" + proType.getValue());
            list = process.executeQuery(sql, map);
            return list;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // The tag reads "DBProcessorImpls:execute" here as well, so this text does not tell
            // query failures apart from execute failures.
            throw new DBException("IllegalArgument异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new DBException("Security异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new DBException("IllegalAccess异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new DBException("NoSuchField异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        }
    }

    @Override
    public List<Map<String, String>> query(String proDesc, Map<String, String> map) throws DBException {
        //表名__操作类型
        String[] proDescs = proDesc.split("__");
        String type = proDescs[1];
        DBProType dbProType = null;
        if ("query".equalsIgnoreCase(type))
            dbProType = DBProType.QUERY;
        else
            throw new DBException("process type illeg");
        // The empty list is replaced by the result of the query call on the next line.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        list = query(proDescs[0], dbProType, map);
        return list;
    }

    /**
     * The first SQL text is a reference check: any returned row blocks the change with a
     * DBException. Only an empty result lets the statement stored under "tableName__proType" run,
     * using the same map as the check.
     */
    private static boolean processCurrentTable(String sql, String tableName, String proType, Map<String, String> map, IDBProcessControl process) throws DBException {
        List<Map<String, String>> ilist;
        try {
            ilist = process.executeQuery(sql, map);
            if (ilist.size() > 0) {
                if (log.isDebugEnabled())
                    log.debug("processCurrentTable：该记录已被引用不能删除！");
                throw new DBException("该记录已被引用不能删除！");
            } else {
                if (log.isDebugEnabled())
                    log.debug("开始数据库操作！");
                String sql0 = new SqlText().getSQLText(tableName + "__" + proType);
                return process.executeUpdate(sql0, map);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new DBException("IllegalArgument异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new DBException("Security异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new DBException("IllegalAccess异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new DBException("NoSuchField异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        }
    }

    /**
     * Runs the reference queries in a fixed order (service, proxy address, mailbox, channel,
     * location) with only "addressid" from the caller's map. It stops at the first one that
     * returns a row and returns true; it returns false only when all five come back empty.
     */
    private static boolean judgePaddress(String tableName, String proType, Map<String, String> map, IDBProcessControl process) throws DBException {
        Map<String, String> imap = new HashMap<String, String>();
        List<Map<String, String>> ilist1, ilist3, ilist4, ilist5, ilist6;
        boolean result = false;
        if (log.isDebugEnabled())
            log.debug("judgePaddress开始！");
        try {
            // A missing "addressid" puts null into the parameter map, and the queries run with
            // that value.
            imap.put("addressid", map.get("addressid"));
            String sql = new SqlText().getSQLText("queryServiceforPAddress");
            ilist1 = process.executeQuery(sql, imap);
            if (ilist1.size() > 0) result = true;
            else {
                sql = new SqlText().getSQLText("queryProxyaddressforPAddress");
                ilist3 = process.executeQuery(sql, imap);
                if (ilist3.size() > 0) result = true;
                else {
                    sql = new SqlText().getSQLText("queryMailboxforPAddress");
                    ilist4 = process.executeQuery(sql, imap);
                    if (ilist4.size() > 0) result = true;
                    else {
                        sql = new SqlText().getSQLText("queryChannelforPAddress");
                        ilist5 = process.executeQuery(sql, imap);
                        if (ilist5.size() > 0) result = true;
                        else {
                            sql = new SqlText().getSQLText("queryLocationforPAddress");
                            ilist6 = process.executeQuery(sql, imap);
                            if (ilist6.size() > 0) result = true;
                        }
                    }
                }
            }
            // Reached after any branch of the chain, since each finding only sets result and falls
            // through to here.
            return result;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new DBException("IllegalArgument异常:" + e.getMessage(), e, "DBProcessorImpls:execute");

        } catch (SecurityException e) {
            e.printStackTrace();
            throw new DBException("Security异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new DBException("IllegalAccess异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new DBException("NoSuchField异常:" + e.getMessage(), e, "DBProcessorImpls:execute");
        }
    }
}
