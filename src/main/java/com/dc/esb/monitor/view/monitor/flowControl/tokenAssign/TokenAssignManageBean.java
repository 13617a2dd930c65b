/*
 * Backs the list and edit pages for flow-control token assignments stored in the esb2_flow_ctrl
 * table. Rows are loaded through a query chain into dataBeans, row checkboxes feed
 * selectedDataBeans, and that selection decides which buttons are enabled, what the edit page
 * starts from and which rows delete removes. The shared dataBean holds the add or edit form:
 * change listeners set its per-field valid flags, updateSaveButton combines them, and save sends
 * it through an insert or update chain before init resets the form and reloads the list. Each
 * database call is a parameter map of operation type, table, columns and conditions passed to a
 * DataBean chain helper.
 */
package com.dc.esb.monitor.view.monitor.flowControl.tokenAssign;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.ServiceSystemSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.monitor.DictionaryBeans;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.icesoft.faces.component.datapaginator.DataPaginator;
import com.icesoft.faces.component.ext.RowSelectorEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class TokenAssignManageBean implements ICommonAction {
    public static final MyLog logger = MyLogHelper
            .getFactory().getLog(TokenAssignManageBean.class);
    /**
     * Navigation outcomes returned by the action methods: LIST_PAGE for the table view, INFO_PAGE
     * for the add or edit form.
     */
    public static final String LIST_PAGE = "listPage";
    public static final String INFO_PAGE = "infoPage";
    private int pageSize = 10;
    private DataPaginator dataPaginator;
    /**
     * Holds the filter fields read by query; init replaces it with a fresh instance each time it
     * runs.
     */
    private TokenAssignDataBean queryBean;
    /**
     * Form bean shared with the page and passed in at construction; its alert, valid and edit-type
     * fields carry the form state between requests.
     */
    private TokenAssignDataBean dataBean;

    /**
     * Rows currently shown; each query and each init replaces the whole list.
     */
    private List<TokenAssignDataBean> dataBeans;
    /**
     * Subset of dataBeans whose selected flag is set, rebuilt from those flags each time rather
     * than tracked row by row.
     */
    private List<TokenAssignDataBean> selectedDataBeans;

    /**
     * The argument must be a TokenAssignDataBean or the cast throws ClassCastException; init runs
     * at once so the list is filled before the first render.
     */
    public TokenAssignManageBean(DataBean dataBean) {
        this.dataBean = (TokenAssignDataBean) dataBean;
        this.init();
    }

    /**
     * Resets the form and reloads the rows before returning to the list, so any unsaved edit is
     * dropped.
     */
    public String back() {
        init();
        return LIST_PAGE;
    }

    /**
     * Clears every form field and marks service id and quantity invalid, so the save button stays
     * disabled until the listeners revalidate them; the channel valid flag is not touched here.
     * Ends with a full reload through queryAllData.
     */
    protected void init() {
        queryBean = new TokenAssignDataBean();

        dataBean.SetCanSaved(false);
        dataBean.SetEditType("");

        dataBean.setSelected(false);

        dataBean.SetServiceIdAlert("");
        dataBean.SetServiceIdisValid(false);

        dataBean.SetTokenTotalQuantityAlert("");
        dataBean.SetTokenTotalQuantityIsValid(false);

        dataBean.setChannelId("");
        dataBean.setServiceId("");
        dataBean.setTokenTotalQuantity("");

        dataBean.setInMultiDate("");
        dataBean.setInDate("");
        dataBean.setInWeek("");
        dataBean.setInMonth("");
        dataBean.setInYear("");

        dataBeans = new ArrayList<TokenAssignDataBean>();
        selectedDataBeans = new ArrayList<TokenAssignDataBean>();

        queryAllData();
    }

    /**
     * Rebuilds the selection from each row's selected flag; TokenAssignPhaseSync calls this after
     * every invoke-application phase so the button states follow checkbox changes.
     */
    public void CommonUpdate() {
        selectedDataBeans.clear();
        for (TokenAssignDataBean item : dataBeans) {
            if (item.getSelected()) {
                selectedDataBeans.add(item);
            }
        }
    }

    /**
     * Save is enabled only when the service id, token quantity and channel flags are all true; a
     * single false flag disables it.
     */
    public void updateSaveButton() {
        if (dataBean.getServiceIdisValid()
                && dataBean.getTokenTotalQuantityIsValid()
                && dataBean.getChannelTypeIsValid()) {
            dataBean.SetCanSaved(true);
        } else {
            dataBean.SetCanSaved(false);
        }
    }


    /**
     * Each key in processcolumns names a column to fetch, and the null values only fill the map
     * for a select. No conditions are set, so every row comes back, ordered by ChannelId and then
     * ServiceId. The chain returns the mapped rows under the key TokenAssignDataBean.
     */
    private void queryAllData() {
        Map parameterMap = new HashMap();
        parameterMap.put("executestate", "success");
        parameterMap.put("db_mapclassname", "com.dc.esb.monitor.view.monitor.flowControl.tokenAssign.TokenAssignDataBean");
        parameterMap.put("db_operationtype", "select");
        parameterMap.put("db_tablename", "esb2_flow_ctrl");
        Map processcolumns = new HashMap();
        processcolumns.put("ControlId", null);
        processcolumns.put("ChannelId", null);
        processcolumns.put("ServiceId", null);
        processcolumns.put("InMultiDate", null);
        processcolumns.put("InDate", null);
        processcolumns.put("InWeek", null);
        processcolumns.put("InMonth", null);
        processcolumns.put("InYear", null);
        processcolumns.put("TokenTotalQuantity", null);
        parameterMap.put("db_processcolumns", processcolumns);
        parameterMap.put("db_sqlorderby", "ChannelId, ServiceId");
        Map resultMap = new HashMap();
        resultMap = DataBean.query(TokenAssignChainProvider.createTokenAssignQueryChain(), parameterMap);
        dataBeans = ((List<TokenAssignDataBean>) resultMap.get("TokenAssignDataBean"));
    }

    public DataPaginator getDataPaginator() {
        return dataPaginator;
    }

    public void setDataPaginator(DataPaginator dataPaginator) {
        this.dataPaginator = dataPaginator;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Derives the channel type for every row on each call: type 3 with the channel label when
     * hasExsitsChannel finds the id, otherwise type 5 with the channel-system label. Each call
     * therefore makes one lookup per row.
     */
    public List<TokenAssignDataBean> getTokens() {
        for (TokenAssignDataBean item : dataBeans) {
            if (new ServiceSystemSvc().hasExsitsChannel(item.getChannelId()))//根据渠道返回渠道类型
            {
                item.setChannelType("3");
                item.setChannelTypeLable("渠道");
            } else {
                item.setChannelType("5");
                item.setChannelTypeLable("渠道系统");
            }
        }
        return dataBeans;
    }

    /**
     * Editing needs exactly one selected row; with 0 or 2 rows selected the button is disabled.
     */
    public boolean getEditDisabled() {
        if (selectedDataBeans.size() == 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Delete is enabled as soon as at least one row is selected.
     */
    public boolean getDeleteDisabled() {
        if (selectedDataBeans.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public TokenAssignDataBean getQueryBean() {
        return queryBean;
    }

    /**
     * Prepends an ALL option to the dictionary channel list, so 4 channels give an array of 5 with
     * ALL at index 0.
     */
    public SelectItem[] getChannels() {
        DictionaryBeans dictionaryBeans = (DictionaryBeans) FacesUtils
                .getManagedBean("dictionaryBeans");
        SelectItem[] temp = dictionaryBeans.getChannels();
        SelectItem[] result = new SelectItem[temp.length + 1];
        result[0] = new SelectItem("ALL");
        for (int i = 0; i < temp.length; i++) {
            result[i + 1] = temp[i];
        }
        return result;

    }

    /**
     * Both listeners ignore the event values and rebuild the selection from the rows' selected
     * flags, just as CommonUpdate does.
     */
    public void rowSelectionListener(RowSelectorEvent event) {
        int row = event.getRow();
        selectedDataBeans.clear();
        for (TokenAssignDataBean item : dataBeans) {
            if (item.getSelected()) {
                selectedDataBeans.add(item);
            }
        }
    }

    public void rowSelectionListener(ValueChangeEvent event) {
        String id = event.getNewValue().toString();
        selectedDataBeans.clear();
        for (TokenAssignDataBean item : dataBeans) {
            if (item.getSelected()) {
                selectedDataBeans.add(item);
            }
        }
    }

    /**
     * Service id and quantity start out valid, with quantity "0" and an empty service (which save
     * stores as "all"), so only the channel flag can still keep save disabled.
     */
    public String toAddPage() {
        dataBean.SetEditType("add");

        dataBean.SetServiceIdAlert("");
        dataBean.SetServiceIdisValid(true);

        dataBean.SetTokenTotalQuantityAlert("");
        dataBean.SetTokenTotalQuantityIsValid(true);

        dataBean.setInMultiDate("");
        dataBean.setInDate("");
        dataBean.setInWeek("");
        dataBean.setInMonth("");
        dataBean.setInYear("");

        dataBean.setChannelId("");
        dataBean.setServiceId("");
        dataBean.setTokenTotalQuantity("0");

        return INFO_PAGE;
    }

    /**
     * Copies the single selected row into the form and recomputes its channel type the same way
     * getTokens does. If the selection is not exactly one row, the form keeps its current contents
     * and the info page still opens.
     */
    public String toEditPage() {
        if (selectedDataBeans.size() == 1) {
            selectedDataBeans.get(0).valueCopy(dataBean);
            dataBean.SetEditType("edit");

            dataBean.SetServiceIdAlert("");
            dataBean.SetServiceIdisValid(true);

            dataBean.SetTokenTotalQuantityAlert("");
            dataBean.SetTokenTotalQuantityIsValid(true);

            if (new ServiceSystemSvc().hasExsitsChannel(dataBean.getChannelId())) {
                dataBean.setChannelType("3");
            } else {
                dataBean.setChannelType("5");
            }
        }
        return INFO_PAGE;

    }

    /**
     * Deletes each selected row by ControlId through the delete chain, one request per row. A
     * failed row shows its error and the loop moves on to the next row. A successful row is
     * removed from dataBeans and its message, plus any warning, is shown. Afterwards the selection
     * and every selected flag are cleared.
     */
    @Override
    public void delete(ActionEvent ev) {
        FacesContext context = FacesContext.getCurrentInstance();
        UIComponent component = ev.getComponent();
        String showMessage = "";
        String warnMessage = null;

        for (int i = 0; i < selectedDataBeans.size(); i++) {
            TokenAssignDataBean deletedDataBean = selectedDataBeans
                    .get(i);

            Map parameterMap = new HashMap();

            parameterMap.put("executestate", "success");
            parameterMap.put("db_operationtype", "delete");
            parameterMap.put("db_tablename", "esb2_flow_ctrl");

            Map sqlconditions = new HashMap();
            // ControlId alone identifies the row to delete; the full column set is passed as well
            // so the chain has the record's values.
            sqlconditions.put("ControlId", deletedDataBean.getControlId());
            parameterMap.put("db_sqlconditions", sqlconditions);

            Map processcolumns = new HashMap();
            processcolumns.put("ControlId", deletedDataBean.getControlId());
            processcolumns.put("ChannelId", deletedDataBean.getChannelId());
            processcolumns.put("ServiceId", deletedDataBean.getServiceId());
            processcolumns.put("InMultiDate", deletedDataBean.getInMultiDate());
            processcolumns.put("InDate", deletedDataBean.getInDate());
            processcolumns.put("InWeek", deletedDataBean.getInWeek());
            processcolumns.put("InMonth", deletedDataBean.getInMonth());
            processcolumns.put("InYear", deletedDataBean.getInYear());
            processcolumns.put("TokenTotalQuantity", deletedDataBean.getTokenTotalQuantity());
            parameterMap.put("db_processcolumns", processcolumns);

            Map resultMap = new HashMap();
            // 调用删除的责任链
            resultMap = DataBean.delete(TokenAssignChainProvider.createTokenAssignDeleteChain(),
                    parameterMap);
            // Each row's message replaces the one before it, because showMessage is reassigned
            // rather than appended to; each message is shown inside the loop.
            warnMessage = (String) resultMap.get("warnmessage");
            if (resultMap.get("executestate").toString().equals("success")) {
                showMessage = "删除成功：渠道=" + deletedDataBean.getChannelId()
                        + ",服务=" + deletedDataBean.getServiceId() + "流控记录！\n";
                if (warnMessage != null) {
                    showMessage += "警告：\n" + warnMessage;
                }
                // Removal by object finds the row because selectedDataBeans holds the same
                // instances taken from dataBeans.
                dataBeans.remove(deletedDataBean);
                Util.showInfoMsg(showMessage);
            } else {
                showMessage = "删除失败：渠道=" + deletedDataBean.getChannelId()
                        + ",服务=" + deletedDataBean.getServiceId()
                        + "流控记录，错误原因：\n"
                        + resultMap.get("errormessage").toString() + "\n";
                Util.showMsg(showMessage);
            }
        }// for
        selectedDataBeans.clear();
        for (TokenAssignDataBean item : dataBeans) {
            if (item.getSelected()) {
                item.setSelected(false);
            }
        }
    }

    public void reset() {

    }

    /**
     * With both filters empty this falls back to the full reload. Otherwise only the non-empty
     * filters become equality conditions, so channel "A" with an empty service returns every
     * service for channel A. Unlike the full reload, this branch clears the selection and each
     * row's flag.
     */
    public void query(ActionEvent ev) {
        FacesContext context = FacesContext.getCurrentInstance();
        UIComponent component = ev.getComponent();
        if (queryBean.getChannelId().equals("") && queryBean.getServiceId().equals("")) {
            queryAllData();
        } else {
            Map parameterMap = new HashMap();
            parameterMap.put("executestate", "success");
            parameterMap.put("db_mapclassname", "com.dc.esb.monitor.view.monitor.flowControl.tokenAssign.TokenAssignDataBean");
            parameterMap.put("db_operationtype", "select");
            parameterMap.put("db_tablename", "esb2_flow_ctrl");

            // ControlId is in this column list, as in queryAllData and getOldBean. Rows
            // loaded here therefore carry their ControlId.
            Map processcolumns = new HashMap();
            processcolumns.put("ControlId", null);
            processcolumns.put("ChannelId", null);
            processcolumns.put("ServiceId", null);
            processcolumns.put("InMultiDate", null);
            processcolumns.put("InDate", null);
            processcolumns.put("InWeek", null);
            processcolumns.put("InMonth", null);
            processcolumns.put("InYear", null);
            processcolumns.put("TokenTotalQuantity", null);
            parameterMap.put("db_processcolumns", processcolumns);

            Map sqlconditions = new HashMap();
            if (!queryBean.getChannelId().equals("")) {
                sqlconditions.put("ChannelId", queryBean.getChannelId());
            }
            if (!queryBean.getServiceId().equals("")) {
                sqlconditions.put("ServiceId", queryBean.getServiceId());
            }
            parameterMap.put("db_sqlconditions", sqlconditions);
            parameterMap.put("db_sqlorderby", "ChannelId, ServiceId");

            Map resultMap = new HashMap();
            resultMap = DataBean.query(TokenAssignChainProvider.createTokenAssignQueryChain(),
                    parameterMap);
            dataBeans = ((List<TokenAssignDataBean>) resultMap
                    .get("TokenAssignDataBean"));
            selectedDataBeans.clear();

            for (TokenAssignDataBean item : dataBeans) {
                item.setSelected(false);
            }
        }
    }

    /**
     * Writes the form through the insert chain when getIsAdd is true and through the update chain
     * when getIsEdit is true. The chain returns the map that is then read for executestate,
     * warnmessage and errormessage. Both outcomes end with init, which reloads the rows from the
     * table.
     */
    public String save() {
        FacesContext context = FacesContext.getCurrentInstance();
        String showMessage = "";
        String warnMessage = null;
        Map parameterMap = new HashMap();
        parameterMap.put("executestate", "success");
        parameterMap.put("db_tablename", "esb2_flow_ctrl");
        // An empty or blank service id is stored as "all", the same value the service listener
        // accepts without a lookup.
        if ("".equals(dataBean.getServiceId().trim())) {
            dataBean.setServiceId("all");
        }
        Map processcolumns = new HashMap();
        processcolumns.put("ControlId", dataBean.getControlId());
        processcolumns.put("ChannelId", dataBean.getChannelId());
        processcolumns.put("ServiceId", dataBean.getServiceId());
        processcolumns.put("InMultiDate", dataBean.getInMultiDate());
        processcolumns.put("InDate", dataBean.getInDate());
        processcolumns.put("InWeek", dataBean.getInWeek());
        processcolumns.put("InMonth", dataBean.getInMonth());
        processcolumns.put("InYear", dataBean.getInYear());
        processcolumns.put("TokenTotalQuantity", dataBean.getTokenTotalQuantity());
        parameterMap.put("db_processcolumns", processcolumns);


        Map sqlconditions = new HashMap();

        // The condition uses the form's current ControlId; for an insert, the new id goes into
        // processcolumns only afterwards.
        sqlconditions.put("ControlId", dataBean.getControlId());
        parameterMap.put("db_sqlconditions", sqlconditions);

        if (dataBean.getIsAdd()) {
            // Each insert gets a fresh random UUID as its ControlId.
            processcolumns.put("ControlId", UUID.randomUUID().toString());
            parameterMap.put("db_operationtype", "insert");
            parameterMap = DataBean.save(TokenAssignChainProvider.createTokenAssignSaveChain(),
                    parameterMap);
        }

        if (dataBean.getIsEdit()) {
            // The stored row is fetched before the update so the chain gets both the old and the
            // new values. It is null when the id matches no row or more than one.
            TokenAssignDataBean old = getOldBean(dataBean.getControlId());
            parameterMap.put("old_TokenAssignDataBean", old);
            parameterMap.put("db_operationtype", "update");
            parameterMap = DataBean.update(TokenAssignChainProvider.createTokenAssignUpdateChain(),
                    parameterMap);
        }
        warnMessage = (String) parameterMap.get("warnmessage");
        if (parameterMap.get("executestate").toString().equals("success")) {
            showMessage = "保存成功!";
            if (warnMessage != null) {
                showMessage += "警告：\n" + warnMessage;
            }
            // These list updates are followed by init, whose reload replaces dataBeans with the
            // table contents.
            if (dataBean.getIsAdd()) {
                TokenAssignDataBean newDataBean = new TokenAssignDataBean();
                dataBean.valueCopy(newDataBean);
                dataBeans.add(0, newDataBean);
            }
            if (dataBean.getIsEdit()) {
                // Copies the saved form back into the one row that was selected when the edit page
                // opened.
                dataBean.valueCopy(selectedDataBeans.get(0));
            }
            dataBean.SetEditType("edit");
            selectedDataBeans.clear();
            for (TokenAssignDataBean item : dataBeans) {
                item.setSelected(false);
            }
            Util.showInfoMsg(showMessage);
        } else {
            showMessage = "保存失败，错误原因：\n"
                    + parameterMap.get("errormessage").toString();
            Util.showMsg(showMessage);
        }
        init();
        return LIST_PAGE;
    }

    /**
     * Validates one field on change, chosen by component id, and sets that field's alert text and
     * valid flag; updateSaveButton later combines the flags.
     */
    public void databeanValueChanged(ValueChangeEvent ev) {
        FacesContext context = FacesContext.getCurrentInstance();
        String value = ev.getNewValue().toString().trim();
        UIComponent component = ev.getComponent();
        String msg = "";
        if (component.getId().equals("serviceId")) {

            ServiceUtil serviceUtil = new ServiceUtil();
            // Empty input and "all" in any letter case pass without a lookup; any other id must be
            // found by ServiceUtil.getServiceByID.
            if (!value.equalsIgnoreCase("all")
                    && !"".equals(value.trim())
                    && ServiceUtil.getServiceByID(value) == null) {

                msg = MessageBundleLoader
                        .getMessage("page.monitor.flowControl.serviceNotExist.label");
                dataBean.SetServiceIdAlert(msg);
                dataBean.SetServiceIdisValid(false);

                Util.showMsg(msg);
                return;
            } else {
                dataBean.SetServiceIdAlert("");
                dataBean.SetServiceIdisValid(true);
            }
        }

        if (component.getId().equals("channelId")) {
            // Empty channel input skips all checks and is marked valid.
            if (!"".equals(value.trim())) {
                String channelType = dataBean.getChannelType();

                boolean haschannel = true;
                // Type 3 requires an existing channel, and type 5 requires an existing service
                // system unless the value is "all". Any other type leaves haschannel true and
                // passes.
                if (channelType.equals("3")) {
                    haschannel = new ServiceSystemSvc().hasExsitsChannel(value);
                    if (!haschannel) {
                        msg = "渠道不存在";
                    }
                }
                if (channelType.equals("5")
                        && !("all".equalsIgnoreCase(value))) {
                    haschannel = new ServiceSystemSvc().hasExsitsServiceSys(
                            true, value);
                    if (!haschannel) {
                        msg = "渠道系统不存在";
                    }
                }
                if (!haschannel) {
                    dataBean.setChannelTypeAlert(msg);
                    dataBean.SetChannelTypeIsValid(false);
                    Util.showMsg(msg);
                    return;
                }
            }
            dataBean.setChannelTypeAlert("");
            dataBean.SetChannelTypeIsValid(true);
        }

        if (component.getId().equals("tokenTotalQuantity")) {
            try {
                // Empty input is sent into the same catch as a bad number, so one message covers
                // both cases.
                if (value.equals("")) {
                    throw new NumberFormatException();
                }
                int iValue = Integer.parseInt(value);
                // Accepts 0 to 30000 inclusive: "30000" passes, while "30001" and "-1" fail. Text,
                // or a value beyond the int range, fails inside parseInt.
                if (iValue < 0 || iValue > 30000) {
                    throw new NumberFormatException();
                }
                dataBean.SetTokenTotalQuantityAlert("");
                dataBean.SetTokenTotalQuantityIsValid(true);

            } catch (NumberFormatException ex) {
                msg = MessageBundleLoader
                        .getMessage("page.monitor.flowControl.tokenTotalQuantityInvalid.label");
                dataBean.SetTokenTotalQuantityAlert(msg);
                dataBean.SetTokenTotalQuantityIsValid(false);

                Util.showMsg(msg);
            }
        }
    }


    /**
     * Validator form of the same checks with looser rules: an empty service id fails but no lookup
     * is done, and the quantity only has to be a non-negative int, with no upper bound.
     */
    public void databeanValidate(FacesContext context, UIComponent component,
                                 Object value) {
        String newValue = value.toString().trim();
        if (component.getId().equals("serviceId")) {
            if (newValue.equals("")) {
                String msg = MessageBundleLoader
                        .getMessage("page.monitor.flowControl.serviceNotExist.label");
                dataBean.SetServiceIdAlert(msg);
                dataBean.SetServiceIdisValid(false);

                Util.showMsg(msg);
                return;
            } else {
                dataBean.SetServiceIdAlert("");
                dataBean.SetServiceIdisValid(true);
            }
        }

        if (component.getId().equals("tokenTotalQuantity")) {
            try {
                int iValue = Integer.parseInt(newValue);
                if (iValue < 0) {
                    throw new NumberFormatException();
                }
                dataBean.SetTokenTotalQuantityAlert("");
                dataBean.SetTokenTotalQuantityIsValid(true);
            } catch (NumberFormatException ex) {
                String msg = MessageBundleLoader
                        .getMessage("page.monitor.flowControl.tokenTotalQuantityInvalid.label");
                dataBean.SetTokenTotalQuantityAlert(msg);
                dataBean.SetTokenTotalQuantityIsValid(false);

                Util.showMsg(msg);
            }
        }
    }

    /**
     * Registers this bean with ConfirmBean as its executor; delete is the ICommonAction method
     * this class overrides.
     */
    public void confirmDelete(ActionEvent ev) {
        ConfirmBean.setExecutor(this);
    }

    /**
     * Fetches one row by ControlId with the same columns as the list query. It returns that row
     * only when exactly one row matches; zero or several matches give null.
     */
    public TokenAssignDataBean getOldBean(String Id) {
        Map parameterMap = new HashMap();
        parameterMap.put("executestate", "success");
        parameterMap.put("db_mapclassname", "com.dc.esb.monitor.view.monitor.flowControl.tokenAssign.TokenAssignDataBean");
        parameterMap.put("db_operationtype", "select");
        parameterMap.put("db_tablename", "esb2_flow_ctrl");

        Map processcolumns = new HashMap();
        processcolumns.put("ControlId", null);
        processcolumns.put("ChannelId", null);
        processcolumns.put("ServiceId", null);
        processcolumns.put("InMultiDate", null);
        processcolumns.put("InDate", null);
        processcolumns.put("InWeek", null);
        processcolumns.put("InMonth", null);
        processcolumns.put("InYear", null);
        processcolumns.put("TokenTotalQuantity", null);

        parameterMap.put("db_processcolumns", processcolumns);

        Map sqlconditions = new HashMap();
        sqlconditions.put("ControlId", Id);
        parameterMap.put("db_sqlconditions", sqlconditions);
        parameterMap.put("db_sqlorderby", "ChannelId, ServiceId");

        Map resultMap = new HashMap();
        resultMap = DataBean.query(TokenAssignChainProvider.createTokenAssignQueryChain(),
                parameterMap);
        List<TokenAssignDataBean> beans = ((List<TokenAssignDataBean>) resultMap.get("TokenAssignDataBean"));
        if (beans.size() == 1)
            return beans.get(0);
        else
            return null;
    }


}
