/*
 * Backs the identification-rule management pages as a JSF bean: it lists the stored rules, edits
 * one rule at a time, and after each database change tells the cluster's containers to reload. The
 * list is loaded lazily from IdentifyRuleDBUtil and is dropped after a successful save, after any
 * delete and on back, so the next read queries again. Saving runs validate, then prepare to copy
 * the rule's name and location onto each of its channel rules, then addNew or update, and those
 * write the rule and call doNotify, which sends the changed rules as JSON to the nodes of the
 * current loop. The rule's location, "OUT" or anything else, chooses which service or system lists
 * fill the page's selects and how the rule is labelled when sent; those select lists stay cached
 * until toAddPage or selectValueChanged clears them.
 */
package com.dc.esb.monitor.view.identifyRuleMng;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataChangeManager;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.channelMng.ChannelMngBean;
import com.dc.esb.monitor.view.component.PositionedDynamic;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.groupMng.DataSelect;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.google.gson.Gson;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IdentifyRuleMng implements ICommonAction {


    /**
     * Shared by every instance; used to log failed database writes and rejected container
     * notifications.
     */
    public static final MyLog logger = MyLogHelper.getFactory().getLog(IdentifyRuleMng.class);
    /**
     * The rule being shown on the info page, always an IdentifyRuleBean; its newguy flag decides
     * whether save inserts or updates.
     */
    private DataObject curObject;
    private DataObject queryObject;
    /**
     * Cached list model for the list page; null means the next getDataList call builds a fresh
     * table that queries the database again.
     */
    private DataTable dataList;
    public static final String INFO_PAGE = "infoPage";
    public static final String LIST_PAGE = "listPage";
    public static final String BEANID = "identifyRuleMng";
    public static final String OPTYPE_UPDATE = "UPDATE";
    public static final String OPTYPE_DELETE = "DELETE";
    public static final String IDENTIFYPARSER_UPDATE = "IDENTIFYPARSER_UPDATE";
    public static final String IDENTIFY_UPDATE = "IDENTIFY_UPDATE";
    public static final String IDENTIFY_DELETE = "IDENTIFY_DELETE";

    /**
     * Captured once when the bean is built, so validation and error messages are added to the
     * FacesContext of the request that created this bean.
     */
    private FacesContext context = FacesContext.getCurrentInstance();
    /**
     * Cached options for the two selects on the info page; each getter builds its list only while
     * the field is null.
     */
    private DataSelect serviceItems, serviceSysItems;

    /**
     * The fields are always null at this point, so both the edited and the query object always
     * start as empty IdentifyRuleBean instances.
     */
    public IdentifyRuleMng() {
        if (curObject == null) {
            curObject = new IdentifyRuleBean();
            queryObject = new IdentifyRuleBean();
        }
    }

    public DataObject getCurObject() {
        return curObject;
    }

    public void setCurObject(IdentifyRuleBean curObject) {
        this.curObject = curObject;
    }

    public DataObject getQueryObject() {
        return queryObject;
    }

    public void setQueryObject(DataObject queryObject) {
        this.queryObject = queryObject;
    }

    /**
     * The anonymous DataTable loads its rows on the first getData call and keeps them; setting
     * dataList to null is how the rest of the class forces a reload.
     */
    public DataTable getDataList() {
        if (dataList == null) {
            dataList = new DataTable() {
                public List getData() {
                    if (data == null) {
                        data = getAll();
                    }
                    return data;
                }
            };
        }
        return dataList;
    }

    /**
     * IdentifyRuleDBUtil.query is called with a null filter and its list replaces the empty one
     * created just before.
     */
    private List<IdentifyRuleBean> getAll() {
        List<IdentifyRuleBean> list = new ArrayList<IdentifyRuleBean>();
        list = IdentifyRuleDBUtil.query(null);
        return list;
    }

    public void setDataList(DataTable dataList) {
        this.dataList = dataList;
    }

    /**
     * Replaces the current rule with a new PositionedDynamic rather than changing it in place, so
     * only name, location, static or dynamic mode and the new message style carry over, and the
     * implementing class is cleared.
     */
    public void messageStyleChanged(ValueChangeEvent e) {
        // A null new value falls back to "xml"; any other value becomes its string form.
        String newValue = String.valueOf(e.getNewValue() == null ? "xml" : e.getNewValue());
        PositionedDynamic pd = new PositionedDynamic();
        IdentifyRuleBean ir = (IdentifyRuleBean) curObject;
        pd.setName(ir.getName());
        pd.setType(ir.getLocation());
        pd.setSelectedDemo(ir.getCurRule().getSelectedDemo());
        pd.setMessageStyle(newValue);
        pd.setImpClass("");
        ir.setCurRule(pd);
    }

    /**
     * An empty objectId request parameter opens a blank rule marked as new; any other value is
     * looked up by name in the dataList field itself, so the list must already have been built
     * through getDataList.
     */
    public String toAddPage() {
        String objId = FacesUtils.getRequestParameter("objectId");
        if (Util.isNull(objId)) {
            curObject = new IdentifyRuleBean();
            curObject.setNewguy(true);
        } else {
            curObject = (IdentifyRuleBean) dataList.getObjectByName(objId);
        }

        // Clearing both caches makes the selects rebuild for the location of the rule just opened.
        this.serviceItems = null;
        this.serviceSysItems = null;

        return INFO_PAGE;
    }

    /**
     * Dropping the table makes the list page re-query the stored rules.
     */
    public String back() {
        dataList = null;
        return LIST_PAGE;
    }

    /**
     * Returns LIST_PAGE only when the write and the cluster notification both succeed; an empty
     * outcome keeps the user on the info page with the messages already queued.
     */
    public String save() {
        boolean success = false;
        try {
            // Any non-null validation message stops the save before the rule is touched.
            if (validate() != null) {
                return "";
            }
            prepare(curObject);
            if (curObject.isNewguy()) {
                success = addNew();
            } else {
                success = update();
            }
        } catch (Exception e) {
            Util.logAndshowUiErrMessage(e);
        }
        // success is still false when validation passes but addNew or update throws, so the page
        // stays open after the error is shown.
        if (success) {
            dataList = null;
            return LIST_PAGE;
        }
        return "";
    }

    /**
     * Every channel rule must carry its parent's name and location before being stored or sent,
     * because these are copied from the parent only here; fresh is then called on each channel
     * rule.
     */
    private void prepare(DataObject curObject) {
        String name = curObject.getName();
        String location = curObject.getLocation();
        for (PositionedDynamic p : ((IdentifyRuleBean) curObject).getRuleList()) {
            p.setName(name);
            p.setType(location);
            p.fresh();
        }  


    }

    /**
     * Returns null when the rule may be saved; the name check applies only to new rules, since an
     * existing rule's name is what identifies it.
     */
    public String validate() {
        String msg = null;
        IdentifyRuleBean g = (IdentifyRuleBean) curObject;
        if (curObject.isNewguy()) {
            if (g.getName() == null || g.getName().trim().equals("")) {
                msg = "请输入名称" + "\n";
            }
        }
        // Only the missing-name message is added to the page; the missing-rule message below is
        // only returned.
        if (msg != null) {
            FacesMessage fm = new FacesMessage(msg);
            fm.setSeverity(FacesMessage.SEVERITY_ERROR);
            context.addMessage(null, fm);
        }

        // A rule without a current channel rule or without a rule list fails regardless of the
        // name check, and this message replaces any earlier one.
        if (g.getCurRule() == null || g.getRuleList() == null) {
            msg = "识别规则未设定" + "\n";
            return msg;
        }

        return msg;
    }

    /**
     * Calls prepare itself, so it also works when called without save; returns true only when
     * IdentifyRuleDBUtil.add returns null and doNotify also returns null.
     */
    public boolean addNew() {
        try {
            prepare(curObject);
            String s = IdentifyRuleDBUtil.add((IdentifyRuleBean) curObject);
            List<IdentifyRuleBean> list = new ArrayList<IdentifyRuleBean>();
            list.add((IdentifyRuleBean) curObject);

            // A non-null string from the database helper is its error text; it is shown as the
            // failure reason and no notification is sent.
            if (s == null) {
                String msg = doNotify(list, curObject.getLocation(), OPTYPE_UPDATE);
                if (msg == null) {
                    Util.showOperMessage(curObject.getName(), "识别规则", OperateType.ADDSUCCESS, "");
                    return true;
                } else {

                    Util.showOperMessage(curObject.getName(), "识别规则", OperateType.ADDFAIL, msg);
                    return false;
                }
            } else {
                Util.showOperMessage(curObject.getName(), "识别规则", OperateType.ADDFAIL, s);
                return false;
            }
        } catch (Exception e) {
            logger.error("add new identifyRule error:", e);
            showMsg(e.getMessage());
            return false;
        }
    }

    /**
     * Same sequence as addNew but through IdentifyRuleDBUtil.update, so an existing rule is
     * overwritten and then sent to the containers as an update.
     */
    public boolean update() {
        try {
            prepare(curObject);
            String s = IdentifyRuleDBUtil.update((IdentifyRuleBean) curObject);

            if (s == null) {
                List<IdentifyRuleBean> list = new ArrayList<IdentifyRuleBean>();
                list.add((IdentifyRuleBean) curObject);
                String msg = doNotify(list, curObject.getLocation(), OPTYPE_UPDATE);
                if (msg == null) {
                    Util.showOperMessage(curObject.getName(), "识别规则", OperateType.UPDATESUCCESS, "");
                    return true;
                } else {
                    Util.showOperMessage(curObject.getName(), "识别规则", OperateType.UPDATEFAIL, msg);
                    return false;
                }
            } else {
                Util.showOperMessage(curObject.getName(), "识别规则", OperateType.UPDATEFAIL, s);
                return false;
            }
        } catch (Exception e) {
            logger.error("udate identifyRule error:", e);
            showMsg(e.getMessage());
            return false;
        }
    }

    /**
     * Queues an error-severity message for the whole page in the captured context.
     */
    private void showMsg(String s) {
        FacesMessage msg = new FacesMessage(s);
        msg.setSeverity(FacesMessage.SEVERITY_ERROR);
        context.addMessage(null, msg);
    }

    /**
     * Asks for confirmation only when at least one row is selected, by registering this bean as
     * the ConfirmBean executor.
     */
    public void confirmDelete(javax.faces.event.ActionEvent ev) {
        if (dataList.getSelectedItem().size() > 0) {
            ConfirmBean.setExecutor(this);
        } else {
            Util.showMsg("请选中要删除的记录");
        }
    }

    /**
     * Deletes every selected row in one database call and then tells the containers which rule ids
     * were removed; the table is dropped afterwards whatever happened, so the list is re-read.
     */
    @Override
    public void delete(ActionEvent event) {
        List<IdentifyRuleBean> deleteList = new ArrayList<IdentifyRuleBean>();
        String location = "";
        String name = "";
        // The notification location comes from the last selected row, so one call assumes all
        // selected rules share a location.
        for (DataObject sys : dataList.getSelectedItem()) {
            IdentifyRuleBean i = (IdentifyRuleBean) sys;
            name += "," + i.getName();
            deleteList.add(i);
            location = sys.getLocation();
        }

        try {
            // The success and failure messages below use the name of curObject, not the names of
            // the deleted rows.
            String s = IdentifyRuleDBUtil.delete(deleteList);
            if (s == null) {
                String msg = doNotify(deleteList, location, OPTYPE_DELETE);
                if (msg == null) {
                    Util.showOperMessage(curObject.getName(), "识别规则", OperateType.DELETESUCCESS, "");
                } else {
                    Util.showOperMessage(curObject.getName(), "识别规则", OperateType.DELETEFAIL, msg);
                }
            } else {
                // When the database helper returns an error text, no container is notified and
                // only a data-change event for this bean id is fired.
                DataChangeManager.firePropertyChange(BEANID);
            }
        } catch (Exception e) {
            logger.error("delete identifyRule:", e);
            Util.showOperMessage(curObject.getName(), "识别规则", OperateType.DELETEFAIL, e.getMessage());
        }
        dataList = null;
    }

    /**
     * Returns null when the cluster accepts the message, otherwise a failure text naming the
     * resolved location; no exception leaves this method.
     */
    public String doNotify(List<IdentifyRuleBean> beans, String location, String operatorType) {
        try {
            // The containers' UpdateIdentifyRuleConfigInvoker reads JSON: a delete carries only the
            // rule ids, an update each rule with its channels (IdentifyResource).
            List<Object> resources = new ArrayList<Object>();
            for (IdentifyRuleBean bean : beans) {
                // With two rules "R1" and "R2", a delete sends the array ["R1","R2"], while an
                // update sends one object per rule built by toResource.
                resources.add(operatorType.equals(OPTYPE_DELETE) ? bean.getName() : toResource(bean));
            }
            byte[] msg = new Gson().toJson(resources).getBytes("utf-8");

            // "IN" maps to the current inbound location and every other value, including an empty
            // string, to the current outbound one.
            if ("IN".equals(location)) {
                location = GlobalParam.getInstance().getCurInLoc();
            } else {
                location = GlobalParam.getInstance().getCurOutLoc();
            }
            Properties headers = new Properties();
            headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
            headers.setProperty("MXSD_DISTINCT_TO", location);
            headers.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_IDENTIFY_RULE");
            // The action header is the only place the delete and update cases differ apart from
            // the body.
            headers.setProperty("MXSD_ACTION", operatorType.equals(OPTYPE_DELETE) ? IDENTIFY_DELETE : IDENTIFY_UPDATE);

            // The message goes to every node in the current loop name list with a 20000 ms
            // timeout. Any exception, including a timeout, is reported as a failed notification.
            byte[] resp = com.renribex.impls.esb.admin.cluster.ClusterNotifyClient.instance().send(
                    ESBNodeHelper.getCurrentLoopNameList(), msg, headers, 20000);
            // ESBNotifyHelper decides from the raw reply bytes whether the nodes accepted the
            // change; a rejected reply is logged as UTF-8 text.
            boolean success = ESBNotifyHelper.isSuccess(resp);
            if (success) {
                return null;
            } else {
                logger.info("通知容器失败:" + new String(resp, "utf-8"));
                return "通知[" + location + "]失败！";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "通知[" + location + "]失败！";
        }
    }

    /**
     * One rule as IdentifyResource holds it: IN's rules identify the service (ServiceIdentify), OUT's
     * the system (SystemIdentify); a static channel has its service id as its one target, a dynamic
     * one the mode, merge rules and namespace of its switch and a target per mapping row, as
     * bean2docment writes them.
     */
    private Map<String, Object> toResource(IdentifyRuleBean bean) {
        // One map per channel rule: sourceName and targets are always present, the other keys only
        // for dynamic rules.
        List<Map<String, Object>> identifys = new ArrayList<Map<String, Object>>();
        for (PositionedDynamic pd : bean.getRuleList()) {
            Map<String, Object> rule = new HashMap<String, Object>();
            List<Map<String, String>> targets = new ArrayList<Map<String, String>>();
            rule.put("sourceName", pd.getRuleName());
            rule.put("targets", targets);
            identifys.add(rule);
            // A static rule stops here with a single target, so it carries no msgType, connChar or
            // namespace keys.
            if ("static".equals(pd.getSelectedDemo())) {
                targets.add(Collections.singletonMap("targetName", pd.getServiceid()));
                continue;
            }
            // For example, merge rules "+" with style "xml" send msgType "multixpath", while empty
            // merge rules with style "json" send "json"; the multi-expression mode exists only for
            // xml.
            boolean multi = pd.getMergeRules().length() > 0 && pd.getMessageStyle().equals("xml");
            rule.put("msgType", multi ? "multixpath" : pd.getMessageStyle());
            rule.put("connChar", pd.getMergeRules());
            rule.put("namespace", pd.getNameSpace());
            // Each mapping row becomes one target, its name as the expression to match and its
            // value as the target name.
            for (Param p : (List<Param>) pd.getMappingTable().getData()) {
                Map<String, String> target = new HashMap<String, String>();
                target.put("expression", p.getName());
                target.put("targetName", p.getValue());
                targets.add(target);
            }
        }
        Map<String, Object> resource = new HashMap<String, Object>();
        resource.put("resourceName", bean.getName());
        resource.put("identifyType", "OUT".equals(bean.getLocation()) ? "SystemIdentify" : "ServiceIdentify");
        resource.put("identifys", identifys);
        return resource;
    }

    //包装消息，将Document对象变成byte数组
    public byte[] pack(Document document) throws Exception {
        // Runs an identity Transformer over the whole DOM, so the bytes are the document
        // serialized as UTF-8 XML with nothing else changed.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(outputStream);
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(source, result);
        return outputStream.toByteArray();
    }

    /**
     * Builds a rules element with one rule element per bean, its id being the bean name; parse or
     * build errors are printed and the document built so far, or null if none was created, is
     * returned.
     */
    public Document bean2docment(List<IdentifyRuleBean> beans) {
        Document documents = null;
        try {
            documents = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            org.w3c.dom.Element document = documents.createElement("rules");
            documents.appendChild(document);
            for (IdentifyRuleBean bean : beans) {
                Element rule = documents.createElement("rule");
                rule.setAttribute("id", bean.getName());
                document.appendChild(rule);

                // OUT rules list services, any other location lists channels, both as
                // services/service or channels/channel pairs.
                Element root = documents.createElement("OUT".equals(bean.getLocation()) ? "services" : "channels");
                rule.appendChild(root);

                for (PositionedDynamic pd : bean.getRuleList()) {
                    Element node3 = documents.createElement("OUT".equals(bean.getLocation()) ? "service" : "channel");
                    node3.setAttribute("name", pd.getRuleName());
                    node3.setAttribute("type", pd.getSelectedDemo());
                    root.appendChild(node3);

                    // A static rule needs only its target service id; a dynamic one gets a switch
                    // element describing how to compute the target.
                    if ("static".equals(pd.getSelectedDemo())) {
                        node3.setAttribute("serviceid", pd.getServiceid());
                    } else {
                        Element swc = documents.createElement("switch");

                        String mod = pd.getMessageStyle();
                        // Same mode rule as toResource: non-empty merge rules with xml style
                        // select "multixpath".
                        if (pd.getMergeRules().length() > 0 && pd.getMessageStyle().equals("xml")) {
                            mod = "multixpath";
                        }

                        swc.setAttribute("mode", mod);
                        swc.setAttribute("merge", pd.getMergeRules());

                        // Joins the expressions with "&;&", for example ["a","b","c"] becomes
                        // "a&;&b&;&c"; a null or empty list gives an empty attribute.
                        StringBuffer buf = new StringBuffer();
                        List<String> foods = pd.getData().getFOODS();
                        if (foods != null && foods.size() > 0) {
                            for (int i = 0; i < foods.size(); i++) {
                                buf.append(foods.get(i));
                                if (i < foods.size() - 1) {

                                    buf.append("&;&");
                                }
                            }
                        }
                        swc.setAttribute("expression", buf.toString());
                        swc.setAttribute("impclass", pd.getImpClass());
                        node3.appendChild(swc);

                        Element nsp = documents.createElement("namespace");
                        // A value of the form "prefix=uri" is split into the prefix attribute and
                        // the text; text with no "=" or more than one is kept whole under the
                        // default prefix "xmlns".
                        String ns = pd.getNameSpace();
                        String[] namespace = new String[2];
                        if (ns != null) {
                            namespace = ns.split("=");
                        }
                        if (namespace.length == 2) {
                            nsp.setAttribute("value", namespace[0]);
                            nsp.setTextContent(namespace[1]);
                        } else {
                            nsp.setAttribute("value", "xmlns");
                            nsp.setTextContent(pd.getNameSpace());
                        }

                        // Each mapping row becomes a case element, its name as the attribute value
                        // and its value as the text.
                        for (Param p : (List<Param>) pd.getMappingTable().getData()) {
                            Element cas = documents.createElement("case");
                            cas.setAttribute("value", p.getName());
                            cas.setTextContent(p.getValue());
                            swc.appendChild(cas);
                        }

                        // Appended after all cases, so the namespace is always the last child of
                        // the switch.
                        swc.appendChild(nsp);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return documents;

    }

    /**
     * Lists the rule ids only, with the same rules and rule layout as bean2docment but no channel
     * content.
     */
    public Document getBeanidDocument(List<IdentifyRuleBean> beans) {
        Document documents = null;
        try {
            documents = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element document = documents.createElement("rules");
            documents.appendChild(document);
            for (IdentifyRuleBean bean : beans) {
                Element rule = documents.createElement("rule");
                rule.setAttribute("id", bean.getName());
                document.appendChild(rule);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return documents;

    }

    /**
     * For OUT rules the options are the services of the current outbound location; otherwise they
     * are all channels of the current inbound location. The cache ignores later location changes
     * until it is cleared.
     */
    public DataSelect getServiceItems() {
        if (curObject.getLocation().equals("OUT")) {
            if (serviceItems == null) {
                List<DataObject> result = new ArrayList<DataObject>();
                List<String> svcList = ServiceUtil.getSvcListByLocation(GlobalParam.getInstance().getCurOutLoc());
                for (String s : svcList) {
                    DataObject d = new DataObject();
                    d.setID(s);
                    d.setName(s);
                    result.add(d);
                }
                // Each name serves as both id and label, so picking an option copies that name
                // into the rule's ID through ServiceSelect.
                serviceItems = new ServiceSelect(result);
            }
        } else {
            if (serviceItems == null) {
                List<DataObject> result = new ArrayList<DataObject>();
                List<String> svcList;
                new ChannelMngBean();
                svcList = ServiceUtil.getAllChannelList(GlobalParam.getInstance().getCurInLoc());
                for (String s : svcList) {
                    DataObject d = new DataObject();
                    d.setID(s);
                    d.setName(s);
                    result.add(d);
                }
                serviceItems = new ServiceSelect(result);
            }
        }
        return serviceItems;
    }


    /**
     * For OUT rules the options are all service systems, with the channel flag off; otherwise they
     * are the services of the current outbound location, the same list the OUT branch of
     * getServiceItems uses.
     */
    public DataSelect getServiceSysItems() {
        if (curObject.getLocation().equals("OUT")) {
            if (serviceSysItems == null) {
                List<DataObject> result = new ArrayList<DataObject>();
                boolean isChannel = false;
                List<String> svcList = ServiceUtil.getAllServiceSystem(isChannel);
                for (String s : svcList) {
                    DataObject d = new DataObject();
                    d.setID(s);
                    d.setName(s);
                    result.add(d);
                }
                serviceSysItems = new ServiceSelect(result);
            }
        } else {
            if (serviceSysItems == null) {
                List<DataObject> result = new ArrayList<DataObject>();
                List<String> svcList = ServiceUtil.getSvcListByLocation(GlobalParam.getInstance().getCurOutLoc());
                for (String s : svcList) {
                    DataObject d = new DataObject();
                    d.setID(s);
                    d.setName(s);
                    result.add(d);
                }
                serviceSysItems = new ServiceSelect(result);
            }
        }
        return serviceSysItems;
    }

    /**
     * Inner class so that it can write straight into the enclosing bean's curObject.
     */
    public class ServiceSelect extends DataSelect {
        public ServiceSelect(List<DataObject> dataList) {
            super(dataList);
        }

        /**
         * After the base class updates its selection, a non-null selected option's id becomes the
         * ID of the rule being edited; clearing the selection leaves that ID unchanged.
         */
        public void selectInputValueChanged(ValueChangeEvent event) {
            super.selectInputValueChanged(event);
            if (selectedObject != null) {
                curObject.setID(selectedObject.getID());
            }
        }
    }

    /**
     * Resetting both caches and blanking the current rule's name and service id keeps an earlier
     * choice from remaining after the select that changed no longer offers it.
     */
    public void selectValueChanged(javax.faces.event.ValueChangeEvent event) {
        this.serviceItems = null;
        this.serviceSysItems = null;
        ((IdentifyRuleBean) curObject).getCurRule().setRuleName("");
        ((IdentifyRuleBean) curObject).getCurRule().setServiceid("");

    }


}
