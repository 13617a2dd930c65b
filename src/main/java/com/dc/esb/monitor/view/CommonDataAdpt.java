/*
 * Connects the console's view beans to the ESB service layer. Most write methods turn a view bean
 * into a service bean, call a service object, and return null on success or that service's
 * getMessage() text on failure. Read methods turn service or DAO results into view lists. Some
 * successful adds also record the name in ConsoleCache under a "node#kind" key, and group add and
 * delete keep SessionDataBean in step. Service-system lookups build SQL with escaped literals and
 * run it through DBProcessHelper. Updates to a service system that is in use and whose services
 * changed are wrapped between a fault-maintenance delete chain and an insert chain.
 */
package com.dc.esb.monitor.view;

import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.dao.services.CommonDao;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.LocalFlowCtrl;
import com.dc.esb.monitor.impls.beans.MonitorParam;
import com.dc.esb.monitor.impls.beans.NotifyResult;
import com.dc.esb.monitor.impls.beans.ServicePriorityBean;
import com.dc.esb.monitor.impls.service.ChannelSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.GroupSvc;
import com.dc.esb.monitor.impls.service.LocalFlowCtrlSvc;
import com.dc.esb.monitor.impls.service.LocationSvc;
import com.dc.esb.monitor.impls.service.LogonSvc;
import com.dc.esb.monitor.impls.service.MonitorParamSvc;
import com.dc.esb.monitor.impls.service.NodeSvc;
import com.dc.esb.monitor.impls.service.NotifyResultSvc;
import com.dc.esb.monitor.impls.service.PAddressSvc;
import com.dc.esb.monitor.impls.service.PriorityManageSvc;
import com.dc.esb.monitor.impls.service.ServiceSystemSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.service.User;
import com.dc.esb.monitor.impls.util.LocalFlowCtrlUtil;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.PAddressUtil;
import com.dc.esb.monitor.impls.util.PriorityBeanUtil;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.channelMng.Channel;
import com.dc.esb.monitor.view.cluster.noticeresult.NotifyResultBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Node;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.groupMng.Group;
import com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance.FaultMaintenanceDeleteChainProvider;
import com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance.FaultMaintenanceInsertChainProvider;
import com.dc.esb.monitor.view.monitor.flowControl.localflowctrl.LocalFlowCtrlBean;
import com.dc.esb.monitor.view.monitorParamMng.MonitorParamBean;
import com.dc.esb.monitor.view.routeInMng.MailBox;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.servicesystem.ServiceSysParam;
import com.dc.esb.monitor.view.svcprior.Svcprior;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.IPAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.model.SelectItem;

public class CommonDataAdpt {
    /**
     * Prefix for the error text returned when the service-system update itself succeeded but the
     * fault-maintenance insert chain in the finally block threw; the exception message is appended
     * to it.
     */
    public static final String SAVE_SUC_BUT = "服务系统信息保存成功，但通知容器时出现错误: ";
    /**
     * Service objects held in fields are reused for every call on this adapter. So getMessage()
     * reads the error left by the call just made on the same instance; it is only meaningful right
     * after that call returned false or null.
     */
    private PAddressSvc pAddressSvc = new PAddressSvc();
    private LocationSvc locationSvc = new LocationSvc();

    /**
     * Wraps the names of services that belong to no group as Service view objects.
     */
    public List getUngroupedSvcs() {
        return Service.importServiceNameList(ServiceUtil.getUngroupedSvcs());
    }

    public List getAddressList() {

        return MyPAddress.importPAddressList(ServiceUtil.getAddressList());
    }

    /**
     * Creation has two steps: addGroup registers the name, member services and description, then
     * setConfig stores the adaptor, routes, session count, publish mode and node. The session copy
     * is updated only when both succeed. If setConfig fails, its message is returned and the
     * session is left untouched.
     */
    public String addGroup(final Group g) throws AdminServiceException {
        String msg = null;
        GroupSvc groupSvc = new GroupSvc();
        if (groupSvc.addGroup(g.getName(), g.getSvcNameList(), g.getDescription())) {
            if (groupSvc.setConfig(g.getName(), g.toDataAdapaterBean(), g.getProtocolAdaptor()
                    , g.getRouteInid(), g.getRouteOutid(), g.getSessionCount(), g.getPublishMode(), g.getNodeId())) {
                SessionDataBean.getSessionDataBean().addGroup(g);
            }
            else {
                // Message from the second step, the configuration save.
                msg = groupSvc.getMessage();
            }

        }
        else {
            msg = groupSvc.getMessage();
        }
        // The cache entry is added only when neither step produced a message. For a current node
        // "N1" the key is "N1#GROUP".
        if (msg == null) {
            String key = FacesUtils.getCurrentNode() + "#" + "GROUP";
            ConsoleCache.getInstance().add(key, g.getName());
        }

        return msg;
    }

    public List<Group> getGroupList() {
        GroupSvc groupSvc = new GroupSvc();
        return Group.importNameList(groupSvc.getGroups());
    }

    /**
     * Only the service-side group is updated; SessionDataBean and ConsoleCache are not touched
     * here.
     */
    public String updateGroup(final Group g) throws AdminServiceException {
        String msg = null;
        GroupSvc gs = new GroupSvc();

        if (!gs.updateGroup(g.getName(), g.toGroupBean())) {
            msg = gs.getMessage();
        }
        return msg;
    }

    /**
     * The session's group list is trimmed only after the service reports the whole delete as
     * successful. On failure the session still lists every group in deleteList.
     */
    public String deleteGroups(List deleteList) throws AdminServiceException {
        String msg = null;
        GroupSvc groupSvc = new GroupSvc();
        if (groupSvc.deleteGroups(deleteList)) {
            SessionDataBean.getSessionDataBean().deleteGroups(deleteList);
        }
        else {
            msg = groupSvc.getMessage();
        }
        return msg;
    }

    /**
     * Returns null on success, otherwise the service's message, following the same convention as
     * the other write methods.
     */
    public String addIPAddress(IPAddress address) {

        // the service returns null when the add failed
        String s = pAddressSvc.add(address);
        if (s == null) {
            return pAddressSvc.getMessage();
        }
        return null;
    }

    /**
     * Looks up the address to change by the bean's ID and replaces it with the converted PAddress.
     */
    public String update(final MyPAddress m) {
        if (pAddressSvc.update(m.getID(), m.toPAddress())) {
            return null;
        }
        else {
            return pAddressSvc.getMessage();
        }
    }

    /**
     * Null means the address was removed; otherwise the service's message explains the failure.
     */
    public String removeIPAddress(IPAddress address) {
        if (pAddressSvc.remove(address)) {
            return null;
        }
        return pAddressSvc.getMessage();
    }


    /**
     * The logic flag is passed straight to ServiceUtil.getAddressList to choose which addresses
     * are listed.
     */
    public List<MyPAddress> getPAddressList(boolean logic) {
        return MyPAddress.importPAddressList(ServiceUtil.getAddressList(logic));
    }

    public List<Address> getRouteOut() {
        return PAddressUtil.getPreMailbox();
    }

    public List<PAddress> getRouteIn() {
        return PAddressUtil.getServiceBox();
    }

    /**
     * Map from each service bean to the PAddress it routes to, as built by PAddressUtil.
     */
    public Map<com.renribex.impls.esb.admin.config.beans.Service, PAddress> getServiceRoutes() {
        return PAddressUtil.getServiceRoutes();
    }

    /**
     * Queue name of the default inbound address for the current out location.
     */
    public String getRouteInName() {
        return getRouteino().getQueueName();
    }

    /**
     * Uses the current out location from GlobalParam. getChannelIAddress instead reads the current
     * in location.
     */
    public IAddress getRouteino() {
        return LocationUtil.getDefaultIn(GlobalParam.getInstance().getCurOutLoc());
    }

    /**
     * true selects the default inbound address and false the default outbound address, both for
     * the current in location.
     */
    public IAddress getChannelIAddress(boolean in) {
        if (in) {
            return LocationUtil.getDefaultIn(GlobalParam.getInstance().getCurInLoc());
        }
        else {
            return LocationUtil.getDefaultOut(GlobalParam.getInstance().getCurInLoc());
        }
    }

    /**
     * Default outbound address for the current out location; getRouteOutName reads its queue name.
     */
    public IAddress getRouteouto() {
        return LocationUtil.getDefaultOut(GlobalParam.getInstance().getCurOutLoc());
    }

    public String getRouteOutName() {
        return getRouteouto().getQueueName();
    }


    /**
     * Shared by the node methods below, so nodeSvc.getMessage() reflects the latest node call on
     * this adapter.
     */
    private LocationUtil locationUtil = new LocationUtil();
    private NodeSvc nodeSvc = new NodeSvc();

    /**
     * Builds one Node per key of the location map; the map's values are ignored. Each key costs a
     * separate nodeSvc lookup. The list follows the map's key iteration order and is presized to
     * the map size.
     */
    public List<Node> getNodesList() throws AdminServiceException {
        Map<String, String> m = locationUtil.getLocationList();
        Iterator<String> i = m.keySet().iterator();
        List<Node> r = new ArrayList<Node>(m.size());
        while (i.hasNext()) {
            r.add(new Node(nodeSvc.getNodeForInitConsole(i.next())));
        }
        return r;
    }

    /**
     * Same loop as getNodesList, but it uses the by-node location list and the page form of each
     * node.
     */
    public List<Node> getNodesListForPage() throws AdminServiceException {
        Map<String, String> m = locationUtil.getLocationListByNode();
        Iterator<String> i = m.keySet().iterator();
        List<Node> r = new ArrayList<Node>(m.size());
        while (i.hasNext()) {
            r.add(new Node(nodeSvc.getNodeForPage(i.next())));
        }
        return r;
    }

    /**
     * Deletion is keyed by the node's location, while updateNode below is keyed by its name.
     */
    public String deleteNode(final Node n) {
        if (nodeSvc.deleteNode(n.getLocation())) {
            return null;
        }
        return nodeSvc.getMessage();
    }

    public String updateNode(final Node n) {
        if (nodeSvc.updateNode(n.getName(), n.toNodeBean())) {
            return null;
        }
        return nodeSvc.getMessage();
    }

    public String addNode(final Node n) {
        if (nodeSvc.addNode(n.toNodeBean())) {
            return null;
        }
        return nodeSvc.getMessage();
    }

    private NotifyResultSvc notifyResultSvc = new NotifyResultSvc();

    /**
     * The bean is converted into a NotifyResult that acts as the query filter; results are
     * returned as the service gives them.
     */
    public List<NotifyResultBean> queryNotifyResultList(final NotifyResultBean notifyResultBean) {
        return notifyResultSvc.queryForPage(notifyResultBean.toNotifyResult());
    }

    /**
     * Null when the converted result was stored, otherwise the service's message.
     */
    public String addNotifyResult(final NotifyResultBean notifyResultBean) {
        NotifyResult result = notifyResultBean.toNotifyResult();
        if (notifyResultSvc.addNotifyResult(result)) {
            return null;
        }
        return notifyResultSvc.getMessage();
    }

    //manager localflowctrl
    private LocalFlowCtrlSvc localFlowCtrlSvc = new LocalFlowCtrlSvc();
    private LocalFlowCtrlUtil localFlowCtrlUtil = new LocalFlowCtrlUtil();

    /**
     * The whole bean is converted and used as a property query. Each LocalFlowCtrl found is
     * converted back to a view bean, so an empty result gives an empty list.
     */
    public List<LocalFlowCtrlBean> getLocalFlowCtrlList(final LocalFlowCtrlBean
            localFlowCtrlBean) {
        List<LocalFlowCtrlBean> listBean = new ArrayList<LocalFlowCtrlBean>();
        for (LocalFlowCtrl bean : localFlowCtrlUtil.queryByProperty(localFlowCtrlBean.toLocalFlowCtrl())) {
            listBean.add(bean.toLocalFlowCtrlBean());
        }
        return listBean;
    }

    /**
     * Only the channel id and service id are copied into a fresh LocalFlowCtrl, so every other
     * field of the argument is ignored by this fuzzy query.
     */
    public List<LocalFlowCtrlBean> queryLocalFlowCtrlByCondition(final LocalFlowCtrlBean localFlowCtrlBean) {
        LocalFlowCtrl localFlowCtrl = new LocalFlowCtrl();
        localFlowCtrl.setChannelId(localFlowCtrlBean.getChannelId());
        localFlowCtrl.setServiceId(localFlowCtrlBean.getServiceId());
        List<LocalFlowCtrlBean> listBean = new ArrayList<LocalFlowCtrlBean>();
        for (LocalFlowCtrl bean : localFlowCtrlUtil.queryBlurry(localFlowCtrl)) {
            listBean.add(bean.toLocalFlowCtrlBean());
        }
        return listBean;
    }

    public String deleteLocalFlowCtrl(final LocalFlowCtrlBean localFlowCtrlBean) {
        LocalFlowCtrl localFlowCtrl = localFlowCtrlBean.toLocalFlowCtrl();
        // A service id equal to this fixed label is sent to the service as "all"; any other id
        // passes through unchanged. getServiceId() must not be null here, since equals is called
        // on it.
        if (localFlowCtrl.getServiceId().equals("默认")) {
            localFlowCtrl.setServiceId("all");
        }
        if (localFlowCtrlSvc.remove(localFlowCtrl)) {
            return null;
        }
        return localFlowCtrlSvc.getMessage();
    }

    public String updateLocalFlowCtrl(final LocalFlowCtrlBean localFlowCtrlBean) {
        LocalFlowCtrl localFlowCtrl = localFlowCtrlBean.toLocalFlowCtrl();
        if (localFlowCtrlSvc.update(localFlowCtrl)) {
            return null;
        }
        return localFlowCtrlSvc.getMessage();
    }

    /**
     * Add, update and delete share localFlowCtrlSvc, so each failure message comes from the call
     * just made.
     */
    public String addLocalFlowCtrl(final LocalFlowCtrlBean localFlowCtrlBean) {
        LocalFlowCtrl localFlowCtrl = localFlowCtrlBean.toLocalFlowCtrl();
        if (localFlowCtrlSvc.add(localFlowCtrl)) {
            return null;
        }
        return localFlowCtrlSvc.getMessage();
    }
    //end of localflowctrl

    private ChannelSvc channelSvc = new ChannelSvc();

    /**
     * On success the channel name is cached under the current node's key, e.g. "N1#channel". The
     * lower-case "channel" differs from the "GROUP" key used for groups.
     */
    public String addChannel(final Channel c, final List<Protocol> chProtocols) {
        if (channelSvc.addChannel(c.toChannelBean(), chProtocols)) {
            ConsoleCache.getInstance().add(FacesUtils.getCurrentNode() + "#" + "channel", c.getName());
            return null;
        }
        return channelSvc.getMessage();
    }

    /**
     * Same as the two-argument form, but both the service call and the cache key use the given
     * nodeid instead of the current node.
     */
    public String addChannel(final Channel c, final List<Protocol> chProtocols, String nodeid) {
        if (channelSvc.addChannel(c.toChannelBean(), chProtocols, nodeid)) {
            ConsoleCache.getInstance().add(nodeid + "#" + "channel", c.getName());
            return null;
        }
        return channelSvc.getMessage();
    }

    /**
     * Also passes projectid to the service; the cache key still uses only nodeid.
     */
    public String addChannel(final Channel c, final List<Protocol> chProtocols, String nodeid, String projectid) {
        if (channelSvc.addChannel(c.toChannelBean(), chProtocols, nodeid, projectid)) {
            ConsoleCache.getInstance().add(nodeid + "#" + "channel", c.getName());
            return null;
        }
        return channelSvc.getMessage();
    }

    /**
     * The channel's own name identifies the record, and null is passed as the service's second
     * argument.
     */
    public String updateChannel(final Channel c, final List<Protocol> chProtocols) {
        if (channelSvc.updateChannel(c.getName(), null, c.toChannelBean(), chProtocols)) {
            return null;
        }
        return channelSvc.getMessage();
    }

    /**
     * Removes the cache entry under the current node's key, matching the key used by the
     * two-argument addChannel.
     */
    public String deleteChannel(final Channel c) {
        if (channelSvc.deleteChannel(c.getName())) {
            ConsoleCache.getInstance().remove(FacesUtils.getCurrentNode() + "#" + "channel", c.getName());
            return null;
        }
        return channelSvc.getMessage();
    }

    /**
     * A new CommonDao is made for each call; channels are read for the current in location.
     */
    public List<Channel> getChannelList() {
        return new CommonDao().getChannelList(GlobalParam.getInstance().getCurInLoc());
    }

    /**
     * Same as above, restricted by channelName.
     */
    public List<Channel> getChannelList(String channelName) {
        return new CommonDao().getChannelList(GlobalParam.getInstance().getCurInLoc(), channelName);
    }

    /**
     * getSiNodeIn, getSiNodeOut and getSiNodeKernel each pass a different type code to
     * locationSvc.getLocationList and turn the names into select items.
     */
    public List<SelectItem> getSiNodeIn() {
        return buildSelectItemsByStringList(locationSvc.getLocationList(1));
    }

    public List<SelectItem> getSiNodeOut() {
        return buildSelectItemsByStringList(locationSvc.getLocationList(2));
    }

    public List<SelectItem> getSiNodeKernel() {
        return buildSelectItemsByStringList(locationSvc.getLocationList(4));
    }

    /**
     * Returns null rather than an empty list when the input is null or empty, so callers must
     * handle null. Each string is both the value and the label: ["A","B"] gives two items, A/A and
     * B/B.
     */
    public static List<SelectItem> buildSelectItemsByStringList(List<String> list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        List<SelectItem> sis = new ArrayList<SelectItem>(list.size());
        for (int i = 0; i < list.size(); i++) {
            sis.add(new SelectItem(list.get(i), list.get(i)));
        }
        return sis;
    }

    /**
     * Node id that ServiceUtil maps from the current out location.
     */
    public String getDefeaultNodeid() {
        return ServiceUtil.getNodeID(GlobalParam.getInstance().getCurOutLoc());
    }

    private LogonSvc logonSvc = new LogonSvc();

    /**
     * Null when logon accepted the user, otherwise logonSvc's message.
     */
    public String login(User u) {
        if (logonSvc.logon(u)) {
            return null;
        }
        return logonSvc.getMessage();
    }

    /**
     * Logout needs only the user's name.
     */
    public String logout(User u) {
        if (logonSvc.logout(u.getName())) {
            return null;
        }
        return logonSvc.getMessage();
    }

    public List<MailBox> getRouteinList() {
        return MailBox.importPAddressList(PAddressUtil.getMailbox());
    }

    /**
     * Reads the routes through the adapter returned by Util.getCommonDataAdpt(), not through this
     * instance, and flattens the service-to-address map into view objects.
     */
    public List<MyPAddress> getRoutetabList() {
        return MyPAddress.importPAddressMap(Util.getCommonDataAdpt().getServiceRoutes());
    }

    /**
     * The service's return value is passed back as is.
     */
    public String addServiceSystem(ServiceSys s) {
        return new ServiceSystemSvc().addServiceSystem(s);
    }

    /**
     * A null system or a name rejected by Util.isNull is treated as nothing to do and returns
     * null, the same value as success.
     */
    public String updateServiceSystem(ServiceSys s) {
        if (s == null || Util.isNull(s.getName()))
            return null;
        // svcsysUsed and updatesuc are set inside try and read in finally. If isSvcsysUsed throws,
        // svcsysUsed stays false and the insert chain is skipped.
        boolean svcsysUsed = false;
        boolean updatesuc = false;
        String sss = null;
        try {
            svcsysUsed = new ServiceSystemSvc().isSvcsysUsed(s.getName());
            // The delete chain runs before the update only when the services changed and the
            // system is in use. The map carries the system name as the chain's input.
            if (s.isServicesChanged() && svcsysUsed) {
                Map map = new HashMap();
                map.put("executestate", "success");
                map.put("ServiceSystem", s.getName());
                FaultMaintenanceDeleteChainProvider.createFaultMaintenanceQueryChain().getHeadInvoker().invoke(map);
            }
            // updatesuc is set only after this call returns, so the finally block knows whether
            // the update itself committed.
            new ServiceSystemSvc().updateServiceSystem(s);
            updatesuc = true;
            // Listeners of SVCSYS_CHANGE are notified only for changes to the service list, not
            // for other edits.
            if (s.isServicesChanged()) {
                DataChangeManager.firePropertyChange("SVCSYS_CHANGE");
            }
        }
        catch (Exception e) {
            Util.logger.error(e);
            sss = "更新失败： " + e.getMessage();
        }
        finally {
            // Runs whether or not the update succeeded, so whenever the delete chain may have run,
            // the insert chain is invoked afterwards with the same name.
            if (svcsysUsed && s.isServicesChanged()) {
                Map map = new HashMap();
                map.put("executestate", "success");
                map.put("ServiceSystem", s.getName());
                try {
                    FaultMaintenanceInsertChainProvider.createFaultMaintenanceQueryChain().getHeadInvoker().invoke(map);
                }
                catch (Exception e) {
                    // An insert failure is reported only if the update committed. Trace: update
                    // throws, then insert throws; updatesuc is false, so the update's failure text
                    // is kept rather than overwritten.
                    if (updatesuc) {
                        sss = SAVE_SUC_BUT + e.getMessage();
                    }
                }
            }
        }

        return sss;

    }

    public String deleteServiceSystem(List<String> list) {

        return new ServiceSystemSvc().deleteServiceSystem(list);
    }

    // doubles single quotes so a value cannot end the SQL string literal
    private static String escapeSql(String value) {
        // Null passes through as null, and string concatenation then writes it as the text null.
        // For example, a'b becomes a''b.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Reads the attributes of the named system for the current node. Row values are read with
     * lower-case keys (attrname, attrvalue, attrdesc), and the system name comes from the
     * argument, not from the row.
     */
    public List<ServiceSysParam> getServiceSysParam(String name) {
        try {
            List<Map<String, String>> datas = DBProcessHelper.query("select * from ServiceSystemAttr where ServiceSystemName='" + escapeSql(name) + "' and nodeid='" + escapeSql(FacesUtils.getCurrentNode()) + "'");
            List<ServiceSysParam> list = new ArrayList<ServiceSysParam>(datas.size());
            for (Map<String, String> map : datas) {
                list.add(new ServiceSysParam(name, map.get("attrname"), map.get("attrvalue"), map.get("attrdesc")));
            }
            return list;
        }
        catch (Exception e) {
            Util.logger.error(e);
            Util.showMsg(e.getMessage());
        }
        return new ArrayList<ServiceSysParam>();
    }

    /**
     * Lists the services mapped to the named system on the current node, with the protocols from
     * the adapter column.
     */
    public List<Service> getSysService(String name) {
        try {
            String nodeid = FacesUtils.getCurrentNode();
            List<Map<String, String>> datas = DBProcessHelper.query("select ServiceId,adapter from ServiceSystemMap " +
                    "where name='" + escapeSql(name) + "' and nodeid='" + escapeSql(nodeid) + "'");
            List<Service> list = new ArrayList<Service>(datas.size());
            for (Map<String, String> map : datas) {
                Service s = new Service(map.get("serviceid"));
                // A missing adapter value becomes "", which gives empty receive and send
                // protocols.
                String adp = map.get("adapter") == null ? "" : map.get("adapter");
                // "recv|send" is split with limit -1 so trailing empty parts are kept: "tcp|"
                // gives receive "tcp" and send "". For "a|b|c" only a and b are used.
                if (adp.contains("|")) {
                    s.setRecv_protocol(adp.split("\\|", -1)[0]);
                    s.setSend_protocol(adp.split("\\|", -1)[1]);
                }
                else {
                    s.setRecv_protocol(adp);
                    s.setSend_protocol("");
                }
                list.add(s);
            }
            return list;
        }
        catch (Exception e) {
            Util.logger.error(e);
            Util.showMsg(e.getMessage());
        }
        return new ArrayList<Service>();
    }

    /**
     * Same as getSysService, but the node id is given by the caller instead of taken from the
     * current node.
     */
    public List<Service> getSysServiceForLoad(String name, String nodeid) {
        try {
            List<Map<String, String>> datas = DBProcessHelper.query("select ServiceId,adapter from ServiceSystemMap where name='"
                    + escapeSql(name) + "' and nodeid='" + escapeSql(nodeid) + "'");
            List<Service> list = new ArrayList<Service>(datas.size());
            for (Map<String, String> map : datas) {
                Service s = new Service(map.get("serviceid"));
                String adp = map.get("adapter") == null ? "" : map.get("adapter");
                // Same adapter split as in getSysService: text before the first "|" is the receive
                // protocol and the second part is the send protocol.
                if (adp.contains("|")) {
                    s.setRecv_protocol(adp.split("\\|", -1)[0]);
                    s.setSend_protocol(adp.split("\\|", -1)[1]);
                }
                else {
                    s.setRecv_protocol(adp);
                    s.setSend_protocol("");
                }
                list.add(s);
            }
            return list;
        }
        catch (Exception e) {
            Util.logger.error(e);
            Util.showMsg(e.getMessage());
        }
        return new ArrayList<Service>();
    }

    public List<ServiceSys> getServiceSystemList(boolean isChannel) {
        return new ServiceSystemSvc().getServiceSystemList(isChannel);

    }

    /**
     * Finds the system that maps the given service on the current node. The loop returns on the
     * first row, so only one system is returned even if the join yields several.
     */
    public ServiceSys getServiceSystemBySvc(String serviceid) {
        try {
            List<Map<String, String>> datas = DBProcessHelper.query("select t.* from ServiceSystem t,ServiceSystemMap t1 " +
                    "where t.name=t1.name and t1.serviceid='" + escapeSql(serviceid) + "' and t.nodeid='" + escapeSql(FacesUtils.getCurrentNode()) + "'");
            for (Map<String, String> map : datas) {
                return new ServiceSys(map.get("name"), map.get("description"));
            }
        }
        catch (Exception e) {
            Util.logger.error(e);
            Util.showMsg(e.getMessage());
        }
        // Reached when there is no matching row or the query failed.
        return null;
    }

    /**
     * Passes null as the id. A null or empty result becomes an empty list, so callers never get
     * null.
     */
    public List<Svcprior> getSvcpriorList() {
        List<ServicePriorityBean> list = new PriorityManageSvc().queryById(null);
        if (list == null || list.size() == 0) {
            return new ArrayList<Svcprior>();
        }
        List<Svcprior> r = new ArrayList<Svcprior>(list.size());
        for (ServicePriorityBean servicePriorityBean : list) {
            r.add(new Svcprior(servicePriorityBean));
        }
        return r;
    }

    /**
     * Filters priority settings by the properties of queryObj; an empty result gives an empty list
     * as above.
     */
    public List<Svcprior> getSvcpriorList(Svcprior queryObj) {
        List<ServicePriorityBean> list = PriorityBeanUtil.getAllByProperty(queryObj);
        if (list == null || list.size() == 0) {
            return new ArrayList<Svcprior>();
        }
        List<Svcprior> r = new ArrayList<Svcprior>(list.size());
        for (ServicePriorityBean servicePriorityBean : list) {
            r.add(new Svcprior(servicePriorityBean));
        }
        return r;
    }

    /**
     * The old bean held by the view object and the newly converted one are both passed, so the
     * service can find the existing setting and replace it.
     */
    public String updateSvcprior(Svcprior s) {
        PriorityManageSvc pm = new PriorityManageSvc();
        if (pm.update(s.getServicePriorityBean(), s.toServicePriorityBean())) {
            return null;
        }
        else {
            return pm.getMessage();
        }

    }

    public String addSvcprior(Svcprior s) {
        PriorityManageSvc pm = new PriorityManageSvc();
        if (pm.addPriorityCfg(s.toServicePriorityBean())) {
            return null;
        }
        else {
            return pm.getMessage();
        }

    }

    /**
     * Converts every selected item before one batch delete. The list must not be null, since its
     * size is read first.
     */
    public String deleteSvcpriorList(List<Svcprior> list) {
        List<ServicePriorityBean> dl = new ArrayList<ServicePriorityBean>(list.size());
        for (Svcprior svcprior : list) {
            dl.add(svcprior.toServicePriorityBean());
        }
        PriorityManageSvc pm = new PriorityManageSvc();
        if (pm.deletePriorityCfgs(dl)) {
            return null;
        }
        else {
            return pm.getMessage();
        }
    }

    //运行参数管理
    private MonitorParamSvc monitorParamSvc = new MonitorParamSvc();

    /**
     * Converts every stored monitor parameter to a view bean.
     */
    public List<MonitorParamBean> getMonitorParamList() {
        List<MonitorParamBean> listBean = new ArrayList<MonitorParamBean>();
        for (MonitorParam bean : monitorParamSvc.getAllMonitorParam()) {
            listBean.add(bean.toMonitorParamBean());
        }
        return listBean;
    }


    /**
     * The view bean is converted to a MonitorParam that serves as the condition.
     */
    public List<MonitorParamBean> queryMonitorParamByCondition(final MonitorParamBean monitorParamBean) {
        List<MonitorParamBean> listBean = new ArrayList<MonitorParamBean>();
        for (MonitorParam bean : monitorParamSvc.getMonitorParamByCondition(monitorParamBean.toMonitorParam())) {
            listBean.add(bean.toMonitorParamBean());
        }
        return listBean;
    }

    /**
     * Delete, update and add share monitorParamSvc and return null or its message, like the other
     * write methods.
     */
    public String deleteMonitorParam(final MonitorParamBean runParamBean) {
        MonitorParam runParam = runParamBean.toMonitorParam();
        if (monitorParamSvc.remove(runParam)) {
            return null;
        }
        return monitorParamSvc.getMessage();
    }

    public String updateMonitorParam(final MonitorParamBean runParamBean) {
        MonitorParam runParam = runParamBean.toMonitorParam();
        if (monitorParamSvc.update(runParam)) {
            return null;
        }
        return monitorParamSvc.getMessage();
    }

    public String addMonitorParam(final MonitorParamBean runParamBean) {
        MonitorParam runParam = runParamBean.toMonitorParam();
        if (monitorParamSvc.add(runParam)) {
            return null;
        }
        return monitorParamSvc.getMessage();
    }
    //end of monitorparam


    public String updateServiceSystemByNodeid(ServiceSys s, String nodeid) {
        // Same steps as updateServiceSystem(ServiceSys) but saves through updateServiceSystemForSg
        // for the given node, returning null for a null system or blank name.
        if (s == null || Util.isNull(s.getName()))
            return null;
        boolean svcsysUsed = false;
        boolean updatesuc = false;
        String sss = null;
        try {
            svcsysUsed = new ServiceSystemSvc().isSvcsysUsed(s.getName());
            if (s.isServicesChanged() && svcsysUsed) {
                Map map = new HashMap();
                map.put("executestate", "success");
                map.put("ServiceSystem", s.getName());
                FaultMaintenanceDeleteChainProvider.createFaultMaintenanceQueryChain().getHeadInvoker().invoke(map);
            }
            new ServiceSystemSvc().updateServiceSystemForSg(s, nodeid);
            updatesuc = true;
            if (s.isServicesChanged()) {
                DataChangeManager.firePropertyChange("SVCSYS_CHANGE");
            }
        }
        catch (Exception e) {
            Util.logger.error(e);
            sss = "更新失败： " + e.getMessage();
        }
        finally {
            // As in updateServiceSystem, the insert chain runs even after a failed update, and its
            // error replaces the message only when updatesuc is true.
            if (svcsysUsed && s.isServicesChanged()) {
                Map map = new HashMap();
                map.put("executestate", "success");
                map.put("ServiceSystem", s.getName());
                try {
                    FaultMaintenanceInsertChainProvider.createFaultMaintenanceQueryChain().getHeadInvoker().invoke(map);
                }
                catch (Exception e) {
                    if (updatesuc) {
                        sss = SAVE_SUC_BUT + e.getMessage();
                    }
                }
            }
        }

        return sss;

    }

    /**
     * Same steps and results as updateServiceSystemByNodeid: the update goes through
     * updateServiceSystemForSg for nodeid, wrapped by the fault-maintenance chains when a system
     * in use has changed services.
     */
    public String updateServiceSystem(ServiceSys s, String nodeid) {
        if (s == null || Util.isNull(s.getName()))
            return null;
        boolean svcsysUsed = false;
        boolean updatesuc = false;
        String sss = null;
        try {
            svcsysUsed = new ServiceSystemSvc().isSvcsysUsed(s.getName());
            if (s.isServicesChanged() && svcsysUsed) {
                Map map = new HashMap();
                map.put("executestate", "success");
                map.put("ServiceSystem", s.getName());
                FaultMaintenanceDeleteChainProvider.createFaultMaintenanceQueryChain().getHeadInvoker().invoke(map);
            }
            new ServiceSystemSvc().updateServiceSystemForSg(s, nodeid);
            updatesuc = true;
            if (s.isServicesChanged()) {
                DataChangeManager.firePropertyChange("SVCSYS_CHANGE");
            }
        }
        catch (Exception e) {
            Util.logger.error(e);
            sss = "更新失败： " + e.getMessage();
        }
        finally {
            if (svcsysUsed && s.isServicesChanged()) {
                Map map = new HashMap();
                map.put("executestate", "success");
                map.put("ServiceSystem", s.getName());
                try {
                    // The insert chain is invoked with the same name as the delete chain. An
                    // insert failure is surfaced with SAVE_SUC_BUT only when the update itself
                    // committed.
                    FaultMaintenanceInsertChainProvider.createFaultMaintenanceQueryChain().getHeadInvoker().invoke(map);
                }
                catch (Exception e) {
                    if (updatesuc) {
                        sss = SAVE_SUC_BUT + e.getMessage();
                    }
                }
            }
        }

        return sss;

    }
}
