/*
 * A JSF backing bean for the business-log view, which queries business logs by flow number,
 * keyword and time range. Counts, flow-number trees and per-node detail come from a MongoDB
 * analyst. Cluster queries send packed admin messages to each configured log location and copy the
 * merged replies into SQLite tables whose names are hashed from the query conditions. Platform-log
 * paging reads selectNode, selectFlowNo and the curPate_platfrom/maxPate_platfrom counters. So a
 * node must be selected (setSelectNodeShadow, selectNode) before delete or relaseQuery loads
 * platform logs and the page buttons step through them.
 */
package com.dc.esb.monitor.view.logManager.bean;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.analysis.BussDS;
import com.dc.esb.log.analysis.DataBean;
import com.dc.esb.log.analysis.ILogAnalyst;
import com.dc.esb.log.analysis.LocalLogAnalyst;
import com.dc.esb.log.analysis.MongoDBLogAnalyst;
import com.dc.esb.log.collector.sqlite.SQLiteHelp;
import com.dc.esb.log.handler.FileUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.logManager.invoker.LogSystemLocationConfig;
import com.dc.esb.monitor.view.monitor.log.containerLogConfig.ContainerLogConfigDBUtil;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.IManageComponent;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.lang.StringUtils;

/**
 * Page actions come through ICommonAction; its delete action is reused here to fetch platform logs
 * for the selected flow number.
 */
public class BusinessLogBean implements ICommonAction {

    /**
     * One logger shared by all instances, used for debug tracing of queries and for conversion or
     * storage errors.
     */
    private static MyLog log = MyLogHelper.getFactory().getLog(BusinessLogBean.class);

    /**
     * Query criteria bound from the page; reset nulls each of them.
     */
    private String serviceId = null;
    private String serialNo = null;
    private String channelId = null;
    private Date tradeDate = null;

    /**
     * Root of the flow tree that queryLocal takes from BusinessLogPool.
     */
    private FlowNode flowNode = null;

    /**
     * Set by loadAllLog to a synthetic node that holds the concatenated leaf logs.
     */
    private FlowNode selectedNode = null;

    /**
     * Built in the constructor, which also gives it a back-reference to this bean.
     */
    private BusinessControl control = null;

    private DefaultTreeModel model = null;

    /**
     * LocalLogAnalyst singleton that queryLocal uses for the local backup library.
     */
    private ILogAnalyst localLogQuery = null;

    /**
     * Keyword key chosen from getSelectItems_keyWords; it becomes a condition key in query and
     * getinfo.
     */
    private String keywrods = null;
    private String keyvalue = null;
    private java.util.Date endDate = null;

    /**
     * Selected tree id in "flow@..." form; platform paging and relaseQuery use its first "@"
     * segment as the flow number, so it must be non-null there.
     */
    private String selectNode = null;

    /**
     * Detail text of the selected node; query, reset and nodeChanged clear it, and only
     * nodeChanged fills it.
     */
    private String selectNodeContent = "";
    private String platformLogContent = "";
    /**
     * Switches the page between the business log (true) and the platform log (false); both
     * platform loaders set it to false.
     */
    private boolean showBuslog = true;

    public String getSelectNodeShadow() {
        return selectNodeShadow;
    }

    /**
     * The last "$"-separated segment becomes selectFlowNo, e.g. "x$y$F77" gives "F77"; with no "$"
     * the whole string is used.
     */
    public void setSelectNodeShadow(String selectNodeShadow) {
        this.selectNodeShadow = selectNodeShadow;
        String[] strs = selectNodeShadow.split("\\$");
        if(strs != null) {
            selectFlowNo = strs[strs.length - 1];
        }
    }

    private String selectNodeShadow = "";
    private String selectFlowNo = "";
    /**
     * Flow number of the platform log loaded last; relaseQuery skips a reload when the selection
     * equals it.
     */
    private String oldFlowNo = "";

    public String getSelectFlowNo() {
        return selectFlowNo;
    }

    public void setSelectFlowNo(String selectFlowNo) {
        this.selectFlowNo = selectFlowNo;
    }

    /**
     * Business-log page index (from 1) and page count; toNextPage and toPrevPage stop at these
     * bounds.
     */
    private int curPage = 1;
    private int maxPage = 0;
    /**
     * Platform-log page index. The loaders set it to 0 before the first toNextPage_platform, whose
     * pre-increment then asks for page 1.
     */
    private int curPate_platfrom = 1;


    public int getMaxPage() {
        return maxPage;
    }

    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    public int getCurPage() {
        return curPage;
    }

    public void setCurPage(int curPage) {
        this.curPage = curPage;
    }

    public boolean isShowBuslog() {
        return showBuslog;
    }

    public void setShowBuslog(boolean showBuslog) {
        this.showBuslog = showBuslog;
    }

    /**
     * Action that returns the view to the business log.
     */
    public void showBuslog(ActionEvent e) {
        showBuslog = true;
    }

    public String getSelectNode() {
        return selectNode;
    }

    public void setSelectNode(String selectNode) {
        this.selectNode = selectNode;
    }

    public String getSelectNodeContent() {
        return selectNodeContent;
    }

    public void setSelectNodeContent(String selectNodeContent) {
    }

    public String getPlatformLogContent() {
        return platformLogContent;
    }

    public void setPlatformLogContent(String platformLogContent) {
        this.platformLogContent = platformLogContent;
    }

    /**
     * Links this bean and BusinessControl both ways. The mongodb field has no initializer, so it
     * is created here before any query method can use it.
     */
    public BusinessLogBean() {
        control = new BusinessControl();
        this.setControl(control);
        control.setLogBean(this);
        localLogQuery = LocalLogAnalyst.getInstance();
        if (mongodb == null) {
            mongodb = new MongoDBLogAnalyst();
        }
    }

    public String getKeywrods() {
        return keywrods;
    }

    public void setKeywrods(String keywrods) {
        this.keywrods = keywrods;
    }

    public String getKeyvalue() {
        return keyvalue;
    }

    public void setKeyvalue(String keyvalue) {
        this.keyvalue = keyvalue;
    }

    public DefaultTreeModel getModel() {
        return model;
    }

    public void setModel(DefaultTreeModel model) {
        this.model = model;
    }

    public BusinessControl getControl() {
        return control;
    }

    public void setControl(BusinessControl control) {
        this.control = control;
    }

    public FlowNode getSelectedNode() {
        return selectedNode;
    }

    public void setSelectedNode(FlowNode selectedNode) {
        this.selectedNode = selectedNode;
    }

    public FlowNode getFlowNode() {
        return flowNode;
    }

    public void setFlowNode(FlowNode flownode) {
        this.flowNode = flownode;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public Date getTradeDate() {
        return tradeDate;
    }

    public void setTradeDate(Date tradeDate) {
        this.tradeDate = tradeDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    private MongoDBLogAnalyst mongodb;

    /**
     * Counts matching business logs through MongoDB and echoes the inputs after the count, joined
     * by "@". For example, 12 hits for serial "F1", key "svc", value "S01" and times t1, t2 give
     * "12@F1@svc@S01@t1@t2".
     */
    public String query(String serialNo, String keyWords, String value, String tradeDate, String endDate) {
        if (log.isDebugEnabled()) {
            log.debug("Start business log query,Query seriol number is " + this.serialNo);
        }
        // Clears the previous node detail so it is not shown against a new result set.
        selectNodeContent = null;
        Map conditions = new HashMap();
        // A null serial number or value is sent as an empty string, but the echoed string still
        // holds the text "null".
        conditions.put("UniqueFlowNo", serialNo != null ? serialNo : "");
        conditions.put(keyWords, value != null ? value : "");
        conditions.put("startTime", tradeDate);
        conditions.put("endTime", endDate);
        int count = mongodb.getBussCount(conditions);
        return count + "@" + serialNo + "@" + keyWords + "@" + value + "@" + tradeDate + "@" + endDate;
    }

    /**
     * Sends the business-log query to every configured log location and merges the deserialized
     * reply lists. It returns "-1" when no location is configured or every location answered
     * empty; otherwise it returns "distinctFlowCount@tableName" from dateToDB. For example, with 3
     * locations of which 2 reply empty, count is 2, which is not 3, so the one reply is stored.
     */
    public String queryFromCluster(String serialNo, String keyWords, String value, String tradeDate, String endDate, String sessionId) throws IOException {
        IManageComponent manager = ManagerFactory.getManager();
        LogSystemLocationConfig config = LogSystemLocationConfig.getInstance();
        String size = "-1";
        if (config.getLocationCount() > 0) {
            List allList = new LinkedList();
            int count = 0;
            List<String> locationList = config.getLocationList();
            for (String location : locationList) {
                byte[] ret = manager.process(createSendBody(serialNo, keyWords, value, tradeDate, endDate), crateProp(location));
                // A reply of 6 bytes or fewer counts as no data from that location.
                if (ret != null && ret.length > 6) {
                    allList.addAll(dataConversion(ret));
                } else {
                    count++;
                }
            }
            if (count == locationList.size()) {
                size = "-1";
            } else {
                size = dateToDB(allList, serialNo, keyWords, value, tradeDate, endDate, sessionId) + "";
            }
        }
        return size;
    }

    /**
     * The business log of the flow number entered, from the local backup library: the local analyst
     * fills the table and the pool builds the flow tree that a node is selected from.
     */
    public void queryLocal(ActionEvent event) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("UniqueFlowNo", serialNo != null ? serialNo : "");
        // The bean's own hashCode acts as a session id so separate bean instances hash to separate
        // tables. createTableName removes the entry afterwards, so it never reaches the analyst as
        // a condition.
        conditions.put("sessionId", String.valueOf(hashCode()));
        setTableName(createTableName(conditions));
        // Added only after the name is computed, so the table name itself does not affect the
        // hash.
        conditions.put("tablename", tableName);
        BusinessLogPool pool = new BusinessLogPool();
        pool.getinfo(0, localLogQuery.queryBussLog(conditions), tableName);
        setFlowNode(pool.getFlowNode());
    }

    /**
     * Clears every criterion and result, then sets the keyword to the value of the first select
     * item. getSelectItems_keyWords always puts its blank entry first, so that branch is the one
     * taken.
     */
    public void reset(ActionEvent event) {
        setModel(null);
        setSerialNo(null);
        setChannelId(null);
        setServiceId(null);
        setTradeDate(null);
        setSelectedNode(null);
        setEndDate(null);
        setKeyvalue(null);
        setPlatformLogContent(null);
        selectNodeContent = null;
        List<SelectItem> list = getSelectItems_keyWords();
        if (list.size() > 0) {
            keywrods = (String) list.get(0).getValue();
        } else {
            keywrods = "";
        }
        setKeywrods(keywrods);
    }


    /**
     * Joins the contents of every leaf under node, depth-first in child order, into a new node
     * that becomes the selected node.
     */
    public void loadAllLog(FlowNode node) {
        FlowNode allLogNode = new FlowNode();
        StringBuffer buf = new StringBuffer();
        allLogFill(node, buf);
        allLogNode.setBusinessLogContent(buf.toString());
        this.setSelectedNode(allLogNode);
    }

    /**
     * Recurses into children that have their own children and appends only leaf contents. A node
     * passed in with no children adds nothing.
     */
    private void allLogFill(FlowNode node, StringBuffer buf) {
        if (buf == null) {
            buf = new StringBuffer();
        }
        if (node.hasChindren()) {
            List<FlowNode> childNode = node.getChilds();
            for (FlowNode cNode : childNode) {
                if (cNode.hasChindren()) {
                    allLogFill(cNode, buf);
                } else {
                    buf.append(cNode.getBusinessLogContent());
                }
            }
        }
    }

    /**
     * Routing properties that address an admin "loginfoquery" message to one location without
     * cluster-wide notification.
     */
    private Properties crateProp(String location) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_DISTINCT_TO", location);
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "loginfoquery");
        prop.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
        return prop;
    }

    /**
     * Same properties as crateProp; the packed body's querytype field tells a platform query from
     * a business one.
     */
    private Properties cratePropPlat(String location) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_DISTINCT_TO", location);
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "loginfoquery");
        prop.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
        return prop;
    }

    /**
     * Packs the business query for the log nodes. The flow number is added only when non-empty.
     * Both times are epoch milliseconds parsed as "yyyy-MM-dd HH:mm:ss", or 0 when empty or
     * unparseable. Querytype is set to "businesslogquery".
     */
    private byte[] createSendBody(String serialNo, String keyWords, String value, String tradeDate, String endDate) {
        CompositeData body = new CompositeData();
        Field beginTimeF = new Field(new FieldAttr(FieldType.FIELD_LONG, 10));
        Field endTimeF = new Field(new FieldAttr(FieldType.FIELD_LONG, 10));
        Field seriolnoF = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
        if (StringUtils.isNotEmpty(serialNo)) {
            seriolnoF.setValue(serialNo);
            body.addField("UniqueFlowNo", seriolnoF);
        }
        long startTime = 0;
        long endTime = 0;

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // An empty string leaves the time at 0; a parse failure prints the trace and also leaves
        // 0.
        if (!"".equals(tradeDate)) {
            try {
                startTime = sdf.parse(tradeDate).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (!"".equals(endDate)) {
            try {
                endTime = sdf.parse(endDate).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        beginTimeF.setValue(startTime);
        endTimeF.setValue(endTime);
        body.addField("startdate", beginTimeF);
        body.addField("enddate", endTimeF);
        Field querytypeF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        querytypeF.setValue("businesslogquery");
        body.addField("querytype", querytypeF);
        // The keywords array is added even when empty, and gets an entry only when both key and
        // value are non-empty.
        Array keywords = new Array();
        if (StringUtils.isNotEmpty(keyWords) && StringUtils.isNotEmpty(value)) {
            addKeyWords(keywords, keyWords, value);
        }
        body.addArray("keywords", keywords);
        // Serialized to bytes for manager.process.
        return new NewConvertUtil().pack(body);
    }

    /**
     * Appends one key/value struct, with the key field declared 10 long and the value field 50. An
     * empty value adds nothing.
     */
    private void addKeyWords(Array keywords, String key, String value) {
        if (StringUtils.isEmpty(value)) return;
        CompositeData cd = new CompositeData();
        Field valueF = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
        Field keyF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        keyF.setValue(key);
        valueF.setValue(value);
        cd.addField("key", keyF);
        cd.addField("value", valueF);
        keywords.addStruct(cd);
    }

    /**
     * Wraps a FlowNode in a user object that keeps a reference back to its tree node, marked as a
     * leaf and expanded.
     */
    private DefaultMutableTreeNode createTreeNode(FlowNode node) {
        DefaultMutableTreeNode newTreeNode = new DefaultMutableTreeNode();
        FlowNodeUserObject fnuserObject = new FlowNodeUserObject(newTreeNode);
        newTreeNode.setUserObject(fnuserObject);
        fnuserObject.setNode(node);
        fnuserObject.setLeaf(true);
        fnuserObject.setExpanded(true);
        return newTreeNode;
    }

    @Override
    public void delete(ActionEvent event) {
        oldFlowNo = selectFlowNo;
        queryFromRemotePlat();
    }

    //从各日志节点查询平台日志
    private int queryFromRemotePlat() {
        // Returns 0 on every path. Each non-empty reply is decoded as UTF-8 and split into lines.
        // If every location was empty, a no-log message is shown; otherwise the lines go into a
        // SQLite table named from selectFlowNo and the first page is loaded.
        IManageComponent manager = ManagerFactory.getManager();
        LogSystemLocationConfig config = LogSystemLocationConfig.getInstance();
        if (config.getLocationCount() > 0) {
            int count = 0;
            List<String> locationList = config.getLocationList();
            List<String> allList = new ArrayList<String>();
            for (String location : locationList) {
                byte[] ret = manager.process(createSendBodyPlat(), cratePropPlat(location));
                if (ret != null && ret.length > 6) {
                    String content = "";
                    try {
                        content = new String(ret, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String array[] = content.split(FileUtil.LINE_SEPARATOR);
                    for (String string : array) {
                        allList.add(string);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("[" + location + "]" + content);
                    }
                } else {
                    count++;
                }
            }
            if (count == locationList.size()) {
                setPlatformLogContent("该流水号无日志信息！");
            } else {
                setShowBuslog(false);
                // The fixed "businessLogRelase" takes the session-id slot, so the table name
                // depends only on the flow number.
                String tableName = createTableName(0, 0, selectFlowNo, "businessLogRelase");
                platformTableName = tableName;
                storeData(allList, tableName);
                int size = getDataSize_PlatformLogInfo(tableName);
                // Pages of 50 rounded up: 120 rows give 120 % 50 = 20, so 2 + 1 = 3 pages; 100
                // rows give exactly 2.
                maxPate_platfrom = size % 50 == 0 ? size / 50 : size / 50 + 1;
                curPate_platfrom = 0;
                // Page content comes from mongodb.queryAppLog for the flow in selectNode, not from
                // the SQLite table just filled.
                toNextPage_platform();
            }
        }
        // Also reached when no log location is configured, so the platform view is shown
        // regardless.
        setShowBuslog(false);
        return 0;
    }

    /**
     * Platform query for selectFlowNo with both times 0 and querytype "platformquery"; unlike the
     * business query it has no keywords array.
     */
    private byte[] createSendBodyPlat() {
        CompositeData body = new CompositeData();
        Field beginTime = new Field(new FieldAttr(FieldType.FIELD_LONG, 10));
        Field endTime = new Field(new FieldAttr(FieldType.FIELD_LONG, 10));
        Field querytypeF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        Field seriolno = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
        seriolno.setValue(selectFlowNo);
        body.addField("UniqueFlowNo", seriolno);
        querytypeF.setValue("platformquery");
        beginTime.setValue(0);
        endTime.setValue(0);
        body.addField("startdate", beginTime);
        body.addField("enddate", endTime);
        body.addField("querytype", querytypeF);
        return new NewConvertUtil().pack(body);
    }

    /**
     * Builds a new list on each call: a blank item first, then the keys that
     * ContainerLogConfigDBUtil appends.
     */
    public List<SelectItem> getSelectItems_keyWords() {
        List<SelectItem> selectItems_keyWord = new ArrayList<SelectItem>();
        selectItems_keyWord.add(new SelectItem("", ""));
        ContainerLogConfigDBUtil.getKeys(selectItems_keyWord);
        return selectItems_keyWord;
    }


    /**
     * Concatenates the condition values in HashMap iteration order and hashes the result. A minus
     * sign becomes "A" behind a "t" prefix, e.g. hash -12345 gives "tA12345". Every value must be
     * non-null since toString is called on it. As a side effect, the "sessionId" entry is removed
     * from the caller's map.
     */
    private String createTableName(Map<String, Object> conditions) {
        String str = "";
        for (Map.Entry entry : conditions.entrySet()) {
            str += entry.getValue().toString();
        }
        String tableName = "t" + String.valueOf(str.hashCode()).replaceAll("-", "A");
        conditions.remove("sessionId");
        return tableName;
    }

    /**
     * Loads page 1 of the platform log for the selected node. Nothing is done if that flow is
     * already loaded, and a UI message is shown if no real flow number is selected (empty or
     * "undefined").
     */
    public void relaseQuery(ActionEvent event) {
        if (oldFlowNo.equals(selectFlowNo)) {
            setShowBuslog(false);
            return;
        }
        if (selectFlowNo != null && !"".equals(selectFlowNo) && !"undefined".equals(selectFlowNo)) {
            setPlatformLogContent(null);
            Map<String, String> conditions = new HashMap<String, String>();
            conditions.put("UniqueFlowNo", selectNode.split("@")[0]);
            conditions.put("currentIndex", "1");
            oldFlowNo = selectFlowNo;
            setShowBuslog(false);
            DataBean dataBean = mongodb.queryAppLog(conditions);
            // The page count is taken from the analyst's count for the first page.
            maxPate_platfrom = dataBean.getCount();
            curPate_platfrom = 0;
            toNextPage_platform();
        } else {
            Util.showUiMessage("请选中服务适配节点！");
        }

    }

    /**
     * Action-listener overload that returns the view to the business log.
     */
    public void setShowBuslog(ActionEvent event) {
        setShowBuslog(true);
    }

    /**
     * Java-deserializes a node reply into a List, returning null after logging on any exception;
     * both streams are closed in finally.
     */
    private List dataConversion(byte[] content) {
        ByteArrayInputStream in = null;
        ObjectInputStream objectOutputStream = null;
        try {
            in = new ByteArrayInputStream(content);
            objectOutputStream = new ObjectInputStream(in);
            return (List) objectOutputStream.readObject();
        } catch (Exception e) {
            log.error("数据反流化异常：" + e.getMessage(), e);
            return null;
        } finally {
            FileUtil.close(objectOutputStream);
            FileUtil.close(in);
        }
    }

    /**
     * Copies the cluster results into SQLite. The conditions mirror the request, including epoch
     * times (0 when empty or unparseable) and the session id, so each session hashes to its own
     * table. It returns "distinctFlowCount@tableName".
     */
    private String dateToDB(List data, String serialNo, String keyWords, String value, String tradeDate, String endDate, String sessionid) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        if (serialNo != null && serialNo.length() > 0) conditions.put("UniqueFlowNo", serialNo);
        if (StringUtils.isNotEmpty(keyWords) && StringUtils.isNotEmpty(value)) {
            conditions.put(keyWords, value);
        }
        long startTime = 0;
        long endTime = 0;

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (!"".equals(tradeDate)) {
            try {
                startTime = sdf.parse(tradeDate).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (!"".equals(endDate)) {
            try {
                endTime = sdf.parse(endDate).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        conditions.put("startdate", startTime);
        conditions.put("enddate", endTime);
        conditions.put("sessionid", sessionid);
        String tableName = createTableName(conditions);
        storeDataBusiness(data, tableName);
        return getDataSize(tableName) + "@" + tableName;
    }

    //按流水号分组后的数量（分页用）
    private int getDataSize(String tableName) {
        // Reads the first column of the first row and casts it to Integer, relying on SQLiteHelp
        // returning that type.
        String sql = "select count(distinct flowNo) from " + tableName;
        List<List> res = SQLiteHelp.getInstance().queue(sql);
        return (Integer) res.get(0).get(0);
    }

    private int getDataSize_PlatformLogInfo(String tableName) {
        // Total row count, which queryFromRemotePlat divides into pages of 50.
        String sql = "select count(*) from " + tableName;
        List<List> res = SQLiteHelp.getInstance().queue(sql);
        return (Integer) res.get(0).get(0);
    }

    /**
     * Drops, recreates and refills the table, so repeating the same query replaces the old rows
     * rather than adding to them. An empty name only logs an error.
     */
    private void storeDataBusiness(List result, String tableName) {
        log.debug("query result is " + result);
        if (StringUtils.isNotEmpty(tableName)) {
            SQLiteHelp help = SQLiteHelp.getInstance();
            boolean dr = help.dropTable(tableName);
            boolean cr = help.createBusinessTable(tableName);
            System.out.println(dr + "" + cr);
            help.insertBusinessAll(tableName, result);
        } else {
            log.error("tableName is " + tableName);
        }
    }

    /**
     * Table used by queryLocal; setTableName ignores null or empty names, so the last valid one is
     * kept.
     */
    private String tableName = "";
    /**
     * Table last filled by queryFromRemotePlat.
     */
    private String platformTableName = "";

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        if (tableName == null || tableName.equals("")) {
            return;
        }
        this.tableName = tableName;
    }

    public int getCurPate_platfrom() {
        return curPate_platfrom;
    }

    public void setCurPate_platfrom(int curPate_platfrom) {
        this.curPate_platfrom = curPate_platfrom;
    }

    public int getMaxPate_platfrom() {
        return maxPate_platfrom;
    }

    public void setMaxPate_platfrom(int maxPate_platfrom) {
        this.maxPate_platfrom = maxPate_platfrom;
    }

    /**
     * Number of platform-log pages; the next-page action stops once curPate_platfrom reaches it.
     */
    private int maxPate_platfrom = 0;

    public void toNextPage() {
        if (getCurPage() == maxPage) return;
        String content = null;
        if (content != null) {
            setSelectNodeContent(content);
            curPage++;
        }
    }

    public void toPrevPage() {
        if (getCurPage() == 1) return;
        String content = null;
        if (content != null) {
            setSelectNodeContent(content);
            curPage--;
        }
    }

    /**
     * Advances one page and shows it: the index is incremented before the query, so from 0 with 3
     * pages the first call asks for page 1. Lines are sorted, trimmed and joined with the line
     * separator.
     */
    public void toNextPage_platform() {
        if (getCurPate_platfrom() == maxPate_platfrom) return;
        Map<String, String> conditions = new HashMap<String, String>();
        conditions.put("UniqueFlowNo", selectNode.split("@")[0]);
        conditions.put("currentIndex", ++curPate_platfrom + "");
        List<String> contetList = mongodb.queryAppLog(conditions).getDataList();
        Collections.sort(contetList);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < contetList.size(); i++) {
            builder.append(contetList.get(i).trim()).append(FileUtil.LINE_SEPARATOR);
        }
        String content = builder.toString();
        setPlatformLogContent(content);
    }

    /**
     * Steps back one page, stopping at page 1; the index is decremented before the query, so the
     * shown page matches curPate_platfrom.
     */
    public void toPrevPage_platform() {
        if (getCurPate_platfrom() == 1) return;
        Map<String, String> conditions = new HashMap<String, String>();
        conditions.put("UniqueFlowNo", selectNode.split("@")[0]);
        conditions.put("currentIndex", --curPate_platfrom + "");
        List<String> contetList = mongodb.queryAppLog(conditions).getDataList();
        Collections.sort(contetList);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < contetList.size(); i++) {
            builder.append(contetList.get(i).trim()).append(FileUtil.LINE_SEPARATOR);
        }
        String content = builder.toString();
        setPlatformLogContent(content);
    }

    /**
     * Ignores a value equal to selectNode, empty, or the text "null". Only four-part ids
     * (flow@containerType@serviceName@time) fetch detail. For example, getinfo's leaf id
     * "F1@in@svcA@t9" splits into F1, in, svcA and t9.
     */
    public void nodeChanged(ValueChangeEvent e) {
        Map<String, String> conditions = new HashMap<String, String>();
        String newNode = e.getNewValue().toString();
        if (newNode.equals(selectNode) || "".equals(newNode) || "null".equals(newNode)) {
            return;
        }

        String[] params = e.getNewValue().toString().split("@");
        if (params.length == 4) {
            //具体的内容信息
            selectNodeContent = null;
            // A new node restarts platform paging at page 1.
            this.curPate_platfrom = 1;
            StringBuilder builder = new StringBuilder();

            conditions.put("UniqueFlowNo", params[0]);
            conditions.put("containerType", params[1]);
            conditions.put("serviceName", params[2]);
            conditions.put("time", params[3]);
            Map<String, String> content2 = mongodb.getBussLog(conditions);
            builder = toBusLog(content2);
            // Empty detail leaves selectNodeContent null.
            if (builder.toString().length() > 0) selectNodeContent = builder.toString();
        }
    }

    private StringBuilder toBusLog(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();

        Set<Map.Entry<String, String>> s = map.entrySet();
        String containertype = map.get("containertype");
        String adaptor_nodename = map.get("adaptor_nodename");
        String type = "";
        if (containertype != null) {
            type = containertype.equals("1") ? "IN" : "OUT";
        }
        builder.append("-----------------------");
        builder.append("[" + type + "]" + " Contain[" + adaptor_nodename + "] Adapter Flow" + "-------------------");
        for (Map.Entry<String, String> e : s) {
            builder.append("@" + e.getKey() + "=" + e.getValue());
        }
        builder.append(FileUtil.LINE_SEPARATOR);
        return builder;
    }

    /**
     * Passing the lines through a HashSet stores each distinct line once and drops their order;
     * the table is dropped and recreated first.
     */
    protected void storeData(List result, String tableName) {
        if (StringUtils.isNotEmpty(tableName)) {
            SQLiteHelp help = SQLiteHelp.getInstance();
            help.dropTable(tableName);
            help.createPlatformTable(tableName);
            Set set = new HashSet(result);
            help.insertPlatformAll(tableName, set);
        } else {

            log.error("tableName is " + tableName);
        }

    }

    /**
     * Hashes flow number, times and suffix joined as text, e.g. "F1", 0, 0, "s" hash "F100s", with
     * the same "t"/"A" naming as the map overload.
     */
    private String createTableName(long startTime, long endTime, String uniqueFlowNo, String sessionid) {
        String str = uniqueFlowNo + startTime + endTime + sessionid;
        String tableName = "t" + String.valueOf(str.hashCode()).replaceAll("-", "A");
        return tableName;
    }

    /**
     * Builds a tree for one page of flow numbers as a JavaScript object literal with unquoted keys
     * and single quotes. Each flow gets an IN group and an OUT group whose leaves have id
     * "flow@in@msg" or "flow@out@msg" and the first "@" segment of msg as name. An empty page
     * returns "[]".
     */
    public String getinfo(String pageNo, String serialNo, String keywords, String value, String tradeDate, String endDate) {
        String jsonStr = "";

        Map<String, String> conditions = new HashMap<String, String>();
        conditions.put("UniqueFlowNo", serialNo != null ? serialNo : "");
        conditions.put(keywords, value != null ? value : "");
        conditions.put("startTime", tradeDate);
        conditions.put("endTime", endDate);
        conditions.put("currentIndex", pageNo);

        List<BussDS> list = mongodb.getBussFlowNoList(conditions);
        for (BussDS bds : list) {
            String fn = bds.getFlowNo();

            String jsonStr0 = "";

            StringBuffer fnbuff = new StringBuffer();
            // Each flow starts with a comma; the first one is cut off after the loop.
            fnbuff.append(",{id:'" + fn + "',name:'" + fn + "',children:");
            jsonStr0 = fnbuff.toString();

            List<String> inList = bds.getInList();
            List<String> outList = bds.getOutList();


            StringBuffer bufIn = new StringBuffer();
            StringBuffer bufOut = new StringBuffer();
            bufIn.append("[");
            String jsonStr1 = "";
            String jsonStr2 = "";
            boolean flag = false;
            // Example: flow F1 with inList ["a@1"] and an empty outList yields
            // {id:'F1',name:'F1',children:[{id:'IN',name:'IN',children:[{id:'F1@in@a@1',name:'a'}]}]}.
            if (inList.size() > 0) {
                bufIn.append(("{id:'IN',name:'IN',children:["));
                for (String msg : inList) {
                    bufIn.append("{id:'" + fn + "@in@" + msg + "',name:'" + msg.split("@")[0] + "'},");
                }
                // Removes the comma after the last child before closing the group.
                jsonStr1 = bufIn.toString().substring(0, bufIn.toString().length() - 1);
                jsonStr1 = jsonStr1 + "]}";

            } else {
                // With no IN group, flag makes the OUT group's leading comma get removed, so the
                // children array does not start with a comma.
                flag = true;
                jsonStr1 = bufIn.toString();
            }

            //out
            if (outList.size() > 0) {
                bufOut.append(",{id:'OUT',name:'OUT',children:[");
                for (String msg : outList) {
                    bufOut.append("{id:'" + fn + "@out@" + msg + "',name:'" + msg.split("@")[0] + "'},");
                }
                jsonStr2 = bufOut.toString().substring(0, bufOut.toString().length() - 1);
                jsonStr2 = jsonStr2 + "]}";
            }
            if (flag) {
                jsonStr2 = jsonStr2.substring(1, jsonStr2.length());
            }
            // Closes the flow's children array opened by the "[" in bufIn.
            jsonStr2 = jsonStr2 + "]";
            jsonStr = jsonStr + jsonStr0 + jsonStr1 + jsonStr2 + "}";
        }
        if (jsonStr.length() > 0) {
            // Drops the leading comma of the first flow.
            jsonStr = jsonStr.substring(1, jsonStr.length());
        }
        jsonStr = "[" + jsonStr + "]";
        return jsonStr;
    }
}
