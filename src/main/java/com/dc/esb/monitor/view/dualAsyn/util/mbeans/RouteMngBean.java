/*
 * Backs JSF pages that list, search, create, edit, delete, test, isolate and recover message-queue
 * addresses held as DualAsynPAddress objects. The list view reads a lazily built DataTable loaded
 * from DualAsynPAddressSvc, while curObject is the single record the edit page works on; toAddPage
 * fills it, and save validates it and then adds or updates it. Changes are pushed to the
 * communication node first and stored through the service only when the node accepts them.
 * Isolation and recovery send key=value command messages through MessageUtil, and
 * refreshQueueStatus polls every node through ConsumerClient and copies reported statuses back
 * onto matching table rows.
 */
package com.dc.esb.monitor.view.dualAsyn.util.mbeans;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.CommonUtil;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.dualAsyn.util.DualAsynDetectorTool;
import com.dc.esb.monitor.view.dualAsyn.util.MessageAction;
import com.dc.esb.monitor.view.dualAsyn.util.MessageUtil;
import com.dc.esb.monitor.view.dualAsyn.util.beans.DualAsynPAddress;
import com.dc.esb.monitor.view.dualAsyn.util.beans.NodeInfo;
import com.dc.esb.monitor.view.dualAsyn.util.service.DualAsynNodeSvc;
import com.dc.esb.monitor.view.dualAsyn.util.service.DualAsynPAddressSvc;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageserver.core.interfaces.ServerException;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

public class RouteMngBean implements ICommonAction {
    public static final MyLog logger = MyLogHelper.getFactory().getLog(RouteMngBean.class);

    public static final String BEANID = "routeMngBean";
    public static final String NODEID = "routeMngNode";
    public static final String LIST_PAGE = "listPage";
    public static final String INFO_PAGE = "infoPage";

    protected DataTable dataList;
    protected DualAsynPAddress curObject;
    private DualAsynPAddress queryObj;
    private DualAsynPAddressSvc pAddressSvc = new DualAsynPAddressSvc();
    private DualAsynDetectorTool detectorTool = new DualAsynDetectorTool();
    /**
     * True unless the request that created the bean carried logic=false; it decides whether isEdit
     * consults the logic-address mapping and is copied onto each new curObject and queryObj.
     */
    private boolean logic = true;

    /**
     * 如果被引用为逻辑地址，则isEdit为false
     */
    public boolean isEdit() {
        // In logic mode a record counts as editable only when DBProcessHelper.hasExist reports no
        // match for its ID under logic_name in esb_logic_address_mapping; outside logic mode the
        // method returns true.
        if (logic) {
            return !DBProcessHelper.hasExist("logic_name", getCurObject().getID(), "esb_logic_address_mapping");
        }
        return true;
    }

    public RouteMngBean() {
        String logicP = FacesUtils.getRequestParameter("logic");
        // Only the exact string false switches logic off; a missing value or any other text, such
        // as FALSE, keeps the default true.
        if (logicP != null && "false".equals(logicP)) {
            logic = false;
        }

        // Starts with a blank new record so the edit form binds to empty strings rather than
        // nulls; status true and batchMessage false are the defaults, and toAddPage repeats the
        // same set of values.
        curObject = new DualAsynPAddress();

        curObject.setLogic(logic);
        curObject.setNewguy(true);
        curObject.setBatchMessage("false");
        curObject.setId("");
        curObject.setCheck(false);
        curObject.setLocation("");
        curObject.setLocationdepend("");
        curObject.setLogic(logic);
        curObject.setName("");
        curObject.setQueueType("");
        curObject.setSessionCount("");
        curObject.setUrl("");
        curObject.setJNDIContextFactory("");
        curObject.setProviderURL("");
        curObject.setQueueConnFactory("");
        curObject.setStatus("true");
    }

    /**
     * 查询
     *
     * @param ev
     */
    public void query(ActionEvent ev) {
        // Each filter field becomes a map entry only when it is non-empty, so the service receives
        // just the criteria the user filled in. queryObj is read directly here, so it must already
        // exist, as getQueryObj creates it when the page binds to it.
        Map<String, String> m = new HashMap<String, String>();
        if (!Util.isNull(queryObj.getName()))
            m.put("queuename", queryObj.getName());
        if (!Util.isNull(queryObj.getLocationDepend()))
            m.put("locationdepend", queryObj.getLocationDepend());

        String fc = "";

        if (!Util.isNull(queryObj.getJNDIContextFactory()))
            m.put("jndifactory", queryObj.getJNDIContextFactory());

        if (!Util.isNull(queryObj.getProviderURL()))
            m.put("providerurl", queryObj.getProviderURL());

        if (!Util.isNull(queryObj.getQueueConnFactory()))
            m.put("connectionfactory", queryObj.getQueueConnFactory());

        if (!Util.isNull(fc))
            m.put("url", fc.substring(1));

        // The results replace the table contents, displacing the default list that getDataList
        // loads.
        getDataList().setData(pAddressSvc.query(m));
    }

    /**
     * 删除
     *
     * @param ev
     */
    @Override
    public void delete(ActionEvent ev) {
        // Works on the rows the user ticked, not on the whole list.
        List svcs = dataList.getSelectedItem();
        try {
            StringBuffer buffer = new StringBuffer();
            for (int n = 0; n < svcs.size(); n++) {
                DualAsynPAddress g = (DualAsynPAddress) svcs.get(n);
                // Rows with an empty DualAsynId are skipped silently, so they are neither sent to
                // a node nor removed.
                if (!CommonUtil.isNull(g.getDualAsynId())) {
                    // The node is told first; a null reply means it accepted the delete, and only
                    // then is the record removed through the service, so a refusal leaves the
                    // stored record in place and its reply text is collected for display.
                    String ss = pAddressSvc.sendConfigToDualAsyn(g, "delete");
                    if (ss == null) {
                        pAddressSvc.remove(g);
                    } else {
                        buffer.append(ss);
                    }
                }
            }
            // An empty buffer means every processed row succeeded; otherwise the concatenated
            // refusal texts are shown together.
            if (buffer.toString().equals("")) {
                Util.showUiMessage("删除成功");
            } else {
                Util.showUiMessage(buffer.toString());
            }
        } catch (Exception e) {
            // An exception ends the loop, so rows after the failing one are not processed; the
            // list is still reloaded below.
            Util.showUiMessage(e.getMessage());
            logger.error("removeIPAddress:", e);
        }
        // Reloads from the service so deleted rows disappear and refused ones stay.
        dataList.setData(getPAddressList());
    }

    /**
     * 测试
     *
     * @param ev
     */
    public void testQ(ActionEvent ev) {
        // Scans all loaded rows and tests only those whose check box is set.
        List svcs = dataList.getData();
        List<FacesMessage> msgsTmp = new ArrayList<FacesMessage>();
        List<FacesMessage> msgs = new ArrayList<FacesMessage>();
        try {
            String s = "";
            boolean ac = true;
            for (int i = 0; i < svcs.size(); i++) {
                DualAsynPAddress g = (DualAsynPAddress) svcs.get(i);
                if (g.isCheck()) {
                    // detectorTool.jms decides success per queue; a single failure flips ac to
                    // false for the whole run.
                    if (detectorTool.jms(g)) {
                        s += "队列 " + g.getName() + " 测试成功<br/>";
                        msgs.add(new FacesMessage(FacesMessage.SEVERITY_INFO, "队列 " + g.getName() + " 测试成功<br/>", "队列 " + g.getName() + " 测试成功<br/>"));
                    } else {
                        s += "队列 " + g.getName() + " 测试失败<br/>";
                        msgs.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, "队列 " + g.getName() + " 测试失败<br/>", "队列 " + g.getName() + " 测试失败<br/>"));
                        ac = false;
                    }
                }
            }
            // s stays empty when no row is checked, and then nothing is shown. When every checked
            // queue passed, one summary message replaces the per-queue ones; otherwise the full
            // per-queue list, successes included, is shown with matching severities.
            if (s.length() > 0) {
                if (ac) {
                    Util.showUiMessage("所选队列全部测试成功", FacesMessage.SEVERITY_INFO, null);
                } else {
                    for (FacesMessage facesMessage : msgs) {
                        Util.showUiMessage(null, facesMessage);
                    }
                }
            }
        } catch (Exception e) {
            Util.showUiMessage(e.getMessage());
            logger.error("removeIPAddress:", e);
        }
    }

    /**
     * 隔离
     *
     * @param ev
     */
    public void isolateQ(ActionEvent ev) {
        List svcs = dataList.getData();

        try {
            List<MessageAction> actions = new ArrayList<MessageAction>();
            List<DualAsynPAddress> queues = new ArrayList<DualAsynPAddress>();
            StringBuffer rs = new StringBuffer();
            for (int i = 0; i < svcs.size(); i++) {
                DualAsynPAddress q = (DualAsynPAddress) svcs.get(i);
                if (q.isCheck()) {
                    // Only out queues can be isolated. Each checked out queue gets status false
                    // and a four-line UTF-8 command such as command=isolate, providerurl=...,
                    // queue=Q1, sessioncount=5, addressed by its DualAsynId with message type
                    // dual_queue_control.
                    if ("out".equals(q.getQueueType())) {

                        q.setStatus("false");
                        queues.add(q);
                        StringBuffer qsb = new StringBuffer();
                        qsb.append("command=").append("isolate").append("\n");
                        qsb.append("providerurl=").append(q.getProviderURL()).append("\n");
                        qsb.append("queue=").append(q.getName()).append("\n");
                        qsb.append("sessioncount=").append(q.getSessionCount()).append("\n");

                        actions.add(new MessageAction(qsb.toString().getBytes("UTF-8"), "dual_queue_control", q.getDualAsynId()));

                    } else {
                        // A checked queue of any other type is recorded by name in brackets, which
                        // makes rs non-empty and cancels the whole batch below.
                        rs.append("[");
                        rs.append(q.getName());
                        rs.append("]");
                    }
                }
            }

            // Commands go out only if no checked queue was rejected; with two checked out queues
            // and one in queue, nothing is sent and the message shows [inName] followed by the IN
            // warning.
            if (rs.toString().equals("")) {
                actions = MessageUtil.sendToNode(actions);

                // Replies are paired with queues by index, so this relies on sendToNode returning
                // the actions in the order and number they were given. Only a reply of exactly
                // success stores the new status; otherwise the in-memory row keeps status false
                // without it being stored.
                for (int i = 0; i < actions.size(); i++) {
                    try {
                        String rsstr = new String(actions.get(i).getResponse(), "UTF-8");
                        if (!("success".equals(rsstr))) {
                            rs.append(queues.get(i).getName()).append(":隔离失败<br>");
                        } else {
                            rs.append(queues.get(i).getName()).append(":隔离成功<br>");
                            pAddressSvc.updateStauts(queues.get(i));
                        }
                    } catch (UnsupportedEncodingException e) {
                        logger.error(e);
                    }
                }

            } else {
                rs.append("队列类型为IN，不能隔离！");
            }
            Util.showUiMessage(rs.toString());
        } catch (Exception e) {
            Util.showUiMessage(e.getMessage());
            logger.error(e);
        }
    }

    /**
     * 恢复
     *
     * @param ev
     */
    public void recoveryQ(ActionEvent ev) {
        // Mirrors isolateQ with command=recovery and status true: the same out-only rule,
        // cancellation of the batch when any checked queue has another type, index pairing of
        // replies, and a status write only on a success reply.
        List svcs = dataList.getData();
        StringBuffer rs = new StringBuffer();

        try {
            List<MessageAction> actions = new ArrayList<MessageAction>();
            List<DualAsynPAddress> queues = new ArrayList<DualAsynPAddress>();

            for (int i = 0; i < svcs.size(); i++) {
                DualAsynPAddress q = (DualAsynPAddress) svcs.get(i);
                if (q.isCheck()) {
                    if ("out".equals(q.getQueueType())) {

                        q.setStatus("true");
                        queues.add(q);

                        StringBuffer qsb = new StringBuffer();
                        qsb.append("command=").append("recovery").append("\n");
                        qsb.append("providerurl=").append(q.getProviderURL()).append("\n");
                        qsb.append("queue=").append(q.getName()).append("\n");
                        qsb.append("sessioncount=").append(q.getSessionCount()).append("\n");

                        actions.add(new MessageAction(qsb.toString().getBytes("UTF-8"), "dual_queue_control", q.getDualAsynId()));

                    } else {
                        rs.append("[");
                        rs.append(q.getName());
                        rs.append("]");
                    }
                }
            }

            if (rs.toString().equals("")) {
                actions = MessageUtil.sendToNode(actions);

                for (int i = 0; i < actions.size(); i++) {
                    try {
                        String rsstr = new String(actions.get(i).getResponse(), "UTF-8");
                        if (!("success".equals(rsstr))) {
                            rs.append(queues.get(i).getName()).append(":恢复失败<br>");
                        } else {
                            rs.append(queues.get(i).getName()).append(":恢复成功<br>");
                            pAddressSvc.updateStauts(queues.get(i));
                        }
                    } catch (UnsupportedEncodingException e) {
                        logger.error(e);
                    }
                }

            } else {
                rs.append("队列类型为IN，不能恢复！");
            }

            Util.showUiMessage(rs.toString());
        } catch (Exception e) {
            Util.showUiMessage(e.getMessage());
            logger.error(e);
        }
    }

    /**
     * Read once when the bean is built; refreshQueueStatus falls back to it when the configured
     * sleep time reads 0 at poll time, for example using 3000 captured earlier if the config now
     * returns 0.
     */
    private long TIME = ESBConfig.getConfig().getSleepTime();

    /**
     * Asks each known node in turn for its queue statuses, using an admin message of sub type
     * dual_query_loop sent to SystemAdminService and addressed to the node's location.
     */
    public void refreshQueueStatus() {
        DualAsynNodeSvc nodeSvc = new DualAsynNodeSvc();
        List<NodeInfo> nodeInfos = nodeSvc.getAllNodes();
        for (NodeInfo node : nodeInfos) {

            String location = node.getLocation();
            Properties props = new Properties();
            props.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
            props.setProperty("MXSD_DISTINCT_TO", location);
            props.setProperty("MXSD_ADMIN_SUB_TYPE", "dual_query_loop");
            ConsumerClient client = ConsumerClient.getInstance();
            // The sleep time is passed to send as its time argument.
            long time = ESBConfig.getConfig().getSleepTime();
            if (time == 0) {
                time = TIME;
            }

            try {
                byte[] ret = client.send("SystemAdminService", "".getBytes(), time, props);
                // A null reply is ignored; otherwise the bytes are unpacked into CompositeData and
                // each struct in its record array carries queuename, status and providerurl for
                // one queue.
                if (ret != null) {
                    String retstr = new String(ret, "utf-8");
                    CompositeData retData = new NewConvertUtil().unpack(ret);
                    Array array = retData.getArray("record");
                    if (array.size() > 0) {
                        for (int i = 0; i < array.size(); i++) {
                            CompositeData data = array.getStruct(i);
                            String queueName = data.getField("queuename").strValue();
                            String status = data.getField("status").strValue();
                            String providerurl = data.getField("providerurl").strValue();
                            updateQueueStatus(location, queueName, status, providerurl);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure for one node shows a message and moves on, so later nodes are still
                // polled.
                Util.showUiMessage("队列状态刷新失败!请检查通讯链路是否正常。");
                if (logger.isErrorEnabled()) {
                    logger.error(e.getMessage());
                }
            }
        }
    }

    private void updateQueueStatus(String location, String queueName, String status, String providerurl) {
        // Copies a reported status onto every loaded row whose type is out (compared ignoring
        // case) and whose provider URL and name both match exactly, then stores it; rows not in
        // the current table are left alone.
        List svcs = dataList.getData();
        for (int i = 0; i < svcs.size(); i++) {
            DualAsynPAddress g = (DualAsynPAddress) svcs.get(i);
            if (g.getQueueType().equalsIgnoreCase("out")) {
                if (g.getProviderURL().equals(providerurl)) {
                    if (g.getName().equals(queueName)) {
                        g.setStatus(status);
                        pAddressSvc.updateStauts(g);
                    }
                }
            }
        }
    }

    public String save() {
        boolean success = false;
        try {
            String s;
            // validate shows its own message, so a failure just returns the empty outcome and the
            // user stays on the edit page.
            if ((s = validate()) != null) {
                return "";
            }

            // newguy chooses the path: toAddPage sets it for blank records, while a record taken
            // from the table keeps its own flag.
            if (curObject.isNewguy()) {
                success = addNew();
            } else {
                success = update();
            }
        } catch (Exception e) {
            Util.logAndshowUiErrMessage(e);
        }
        // Navigation to the list happens only when the add or update reported success; an
        // exception also leaves the user on the page.
        if (success) {
            return LIST_PAGE;
        } else
            return "";
    }

    public String back() {
        return LIST_PAGE;
    }

    /**
     * 新增
     *
     * @return
     */
    public boolean addNew() {
        DualAsynPAddress g = curObject;
        try {

            // A location is required because the configuration is sent to that node before
            // anything is stored.
            if (!CommonUtil.isNull(g.getLocation())) {
                String ret = pAddressSvc.sendConfigToDualAsyn(g, "add");
                // null from sendConfigToDualAsyn means the node accepted; only then is the record
                // added, and a non-null returned ID confirms storage, after which the table is
                // reloaded.
                if (ret == null) {
                    String retID = pAddressSvc.add(g);
                    if (retID != null) {
                        Util.showUiMessage("保存成功", FacesMessage.SEVERITY_INFO, null);
                        dataList.setData(getPAddressList());
                        return true;
                    }
                    Util.showUiMessage("新建[" + g.getName() + "]Queue保存数据库失败!");
                } else {
                    Util.showUiMessage("新建[" + g.getName() + "]Queue下发通讯机失败!请检查[队列名称]、[连接地址]是否存在!");
                }
            } else {
                Util.showUiMessage("通讯机Location不能为空!");
            }
        } catch (Exception e) {
            Util.showUiMessage(e.getMessage());
            logger.error("removeIPAddress:", e);
        }
        return false;
    }

    public List<DualAsynPAddress> getPAddressList() {
        // Passes curObject to the service as the listing criterion, so the result follows the
        // current edit record.
        return pAddressSvc.getPAddressList(curObject);
    }


    public boolean update() {
        try {
            DBProcessHelper.getAddrByID(curObject.getID());
            // The service's own message text is shown on both success and failure.
            boolean s = pAddressSvc.update(curObject);
            if (s) {
                Util.showUiMessage(pAddressSvc.getMessage(), FacesMessage.SEVERITY_INFO, null);
                List data = getDataList().getData();
                // Replaces the table element equal to curObject; when toAddPage took curObject
                // from the table this is that same row. If indexOf finds no match it returns -1
                // and set throws, which the catch reports.
                data.set(data.indexOf(curObject), curObject);
                return true;
            } else {
                Util.showUiMessage(pAddressSvc.getMessage());
            }
        } catch (Exception e) {
            Util.showUiMessage(e.getMessage());
            logger.error(e);
        }
        return false;
    }

    public DataTable getDataList() {
        if (dataList == null) {
            // Built on first access; the anonymous subclass fills data during init from
            // getPAddressList, so the first page load lists stored records before any query runs.
            dataList = new DataTable() {
                @Override
                protected void init() {
                    super.init();
                    this.data = RouteMngBean.this.getPAddressList();
                }
            };
        }
        return dataList;
    }

    public DualAsynPAddress getQueryObj() {
        // Created lazily with the bean's logic flag so that query always has an object to read.
        if (queryObj == null) {
            queryObj = new DualAsynPAddress();
            queryObj.setLogic(logic);
        }
        return queryObj;
    }

    public void setQueryObj(DualAsynPAddress queryObj) {
        this.queryObj = queryObj;
    }

    /**
     * @return the curobject
     */
    public DualAsynPAddress getCurObject() {
        return curObject;
    }

    /**
     * @param curobject the curobject to set
     */
    public void setCurObject(DualAsynPAddress curObject) {
        this.curObject = curObject;
    }

    public String toAddPage() {
        String objId = FacesUtils.getRequestParameter("objectId");
        // Without an objectId the edit page gets a fresh blank record like the constructor's; with
        // one it gets the table's own instance, so form edits change that row directly even before
        // save.
        if (Util.isNull(objId)) {
            curObject = new DualAsynPAddress();
            curObject.setLogic(logic);
            curObject.setNewguy(true);
            curObject.setBatchMessage("false");
            curObject.setId("");
            curObject.setCheck(false);
            curObject.setLocation("");
            curObject.setLocationdepend("");
            curObject.setLogic(logic);
            curObject.setName("");
            curObject.setQueueType("");
            curObject.setSessionCount("");
            curObject.setUrl("");
            curObject.setJNDIContextFactory("");
            curObject.setProviderURL("");
            curObject.setQueueConnFactory("");
            curObject.setStatus("true");

        } else {
            curObject = (DualAsynPAddress) dataList.getObjectById(objId);
        }

        return INFO_PAGE;
    }

    public String validate() {
        // Checks run in a fixed order and each is guarded by s == null, so only the first problem
        // is reported: name, connection factory, provider URL, JNDI factory, then session count.
        String s = null;

        if (CommonUtil.isNull(curObject.getName()))
            s = "名称不能为空";

        if (s == null && CommonUtil.isNull(curObject.getQueueConnFactory()))
            s = "连接工厂不能为空";

        if (s == null) {
            if (CommonUtil.isNull(curObject.getProviderURL())) {
                s = "连接地址不能为空";
            } else {
                String num = "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)";
                String regex = "^tcp://" + num + "\\." + num + "\\." + num + "\\." + num + ":\\d{1,5}$";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(curObject.getProviderURL());
                if (!matcher.matches()) {
                    s = "连接地址格式有误";
                } else {
                    // A URL that passes the pattern is also probed by constructing a
                    // ConnectionImpl; if that throws, the URL is reported as unreachable, and a
                    // connection that was made is stopped in finally.
                    ConnectionImpl ci = null;
                    try {
                        ci = new ConnectionImpl(new URI(curObject.getProviderURL()));
                    } catch (Exception e) {
                        logger.warn("无法连接" + curObject.getProviderURL(), e);
                        s = "无法连接  " + curObject.getProviderURL();
                    } finally {
                        if (ci != null) {
                            try {
                                ci.stop();
                            } catch (ServerException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        }

        if (s == null && CommonUtil.isNull(curObject.getJNDIContextFactory()))
            s = "连接工厂/队列管理器名称不能为空";

        // The session count is held as text and must satisfy CommonUtil.isInteger.
        if (s == null && !CommonUtil.isInteger(curObject.getSessionCount()))
            s = "SessionCount 参数有误";

        // The first problem found is shown here, so callers need only test the return value for
        // null.
        if (s != null)
            Util.showUiMessage(s);

        return s;
    }

    public void confirmDelete(ActionEvent ev) {
        // Registers this bean, an ICommonAction, as ConfirmBean's executor only when rows are
        // selected; with none selected a prompt is shown instead.
        if (dataList.getSelectedItem().size() > 0)
            ConfirmBean.setExecutor(this);
        else
            Util.showMsg("请选中要删除的记录");
    }

    /**
     * @return the logic
     */
    public boolean isLogic() {
        return logic;
    }

    /**
     * @param logic the logic to set
     */
    public void setLogic(boolean logic) {
        this.logic = logic;
    }

    private List<SelectItem> nodeList = null;

    public List<SelectItem> getNodeList() {
        // Built once per bean and cached, so nodes added later appear only in a new bean; each
        // item uses the node location as both value and label.
        if (nodeList == null) {
            nodeList = new ArrayList<SelectItem>();
            DualAsynNodeSvc nodesvc = new DualAsynNodeSvc();
            List<NodeInfo> nodes = nodesvc.getAllNodes();
            for (NodeInfo node : nodes) {
                SelectItem item = new SelectItem();
                item.setValue(node.getLocation());
                item.setLabel(node.getLocation());
                nodeList.add(item);
            }
        }
        return nodeList;
    }
}
