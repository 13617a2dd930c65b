/*
 * Holds one journal classification for the page: three on/off flow fields kept as strings, a list
 * of extension parameters and two tables the user edits. The no-argument constructor calls
 * refresh, which rebuilds optionalList from the three flow fields and loads extend into the
 * extension table when extend is set. The constructor taking a ClassifyBean_ converts it field by
 * field, copying every Param_ of its two tables and its extend list into new Param objects. The
 * extension table is created on first read by getExtendsList, and a bean that is not new fills it
 * by parsing the stored journalExtends string.
 */
package com.dc.esb.monitor.view.monitor.journalClassify;

import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;

public class ClassifyBean extends DataBean {

    public DataTable optionalList;
    /**
     * Left null until getExtendsList creates it, unless it is set or copied, so code reading it
     * should go through getExtendsList rather than the field.
     */
    public DataTable extendsList;

    /**
     * Starts as the same string as in ClassifyBean_ and is overwritten by the copy constructor,
     * even with null.
     */
    private String maxlen ="524288";

    private String journalOptional;
    private String journalExtends;

    @Expose
    private String preflowno;               //上一步骤号
    @Expose
    private String postflowno;              //下一步骤号
    @Expose
    private String serviceflow;             //服务流程

    @Expose
    private List<Param> extend;

    /**
     * Separate from the inherited description field; the copy constructor copies both.
     */
    private String decription;

    public synchronized String getDecription() {
        return decription;
    }

    public synchronized void setDecription(String decription) {
        this.decription = decription;
    }

    public ClassifyBean(){
        this.refresh();
    }

    /**
     * Copies a ClassifyBean_ into fresh Param, list and DataTable objects, so editing the rows of
     * this bean does not touch the source lists. bean_.optionalList and bean_.extendsList must be
     * non-null because their data is read without a check, while a null extend becomes an empty
     * list. refresh is not called, so optionalList keeps the copied rows and checks instead of
     * being rebuilt from the flow fields.
     */
    public ClassifyBean(ClassifyBean_ bean_){
        DataTable optionalList = new DataTable();
        List<Param> optionalParams = new ArrayList<Param>();
        DataTable_ optionalList_ = bean_.optionalList;
        for(Param_ p : optionalList_.getData()){
            Param param = new Param();
            param.setName(p.getName());
            param.setNewguy(p.isNewguy());
            param.setCheck(p.isCheck());
            param.setDescription(p.getDescription());
            param.setReadonly(p.isReadonly());
            param.setRequiredParam(p.isRequiredParam());
            optionalParams.add(param);
        }
        optionalList.setData(optionalParams);
        optionalList.setCondition(optionalList_.getCondition());
        this.optionalList = optionalList;

        DataTable extendsList = new DataTable();
        List<Param> extendsParams = new ArrayList<Param>();
        DataTable_ extendsList_ = bean_.extendsList;
        for(Param_ p : extendsList_.getData()){
            Param param = new Param();
            param.setName(p.getName());
            param.setNewguy(p.isNewguy());
            param.setCheck(p.isCheck());
            param.setDescription(p.getDescription());
            param.setReadonly(p.isReadonly());
            param.setRequiredParam(p.isRequiredParam());
            extendsParams.add(param);
        }
        extendsList.setData(extendsParams);
        extendsList.setCondition(extendsList_.getCondition());
        this.extendsList = extendsList;

        // ID, name, description and location are inherited fields, filled from the source bean's
        // getters.
        this.ID = bean_.getID();
        this.name = bean_.getName();
        this.decription = bean_.getDecription();
        this.description = bean_.getDescription();
        List<Param> extendParams = new ArrayList<Param>();
        if(bean_.getExtend() != null){
            for(Param_ p : bean_.getExtend()){
                Param param = new Param();
                param.setName(p.getName());
                param.setNewguy(p.isNewguy());
                param.setCheck(p.isCheck());
                param.setDescription(p.getDescription());
                param.setReadonly(p.isReadonly());
                param.setRequiredParam(p.isRequiredParam());
                extendParams.add(param);
            }
        }
        this.extend = extendParams;
        this.journalExtends = bean_.getJournalExtends();
        this.journalOptional = bean_.getJournalOptional();
        this.location  = bean_.getLocation();
        this.postflowno = bean_.getPostflowno();
        this.preflowno = bean_.getPreflowno();
        this.serviceflow = bean_.getServiceflow();
        this.maxlen = bean_.getMaxlen();
    }

    /**
     * Each call replaces optionalList with a new table whose init builds the three flow rows. A
     * row is checked only when its field parses as true with Boolean.parseBoolean, ignoring case:
     * preflowno "TRUE" checks the preFlowNo row, while "1" or null leaves it unchecked. The flow
     * fields are read at the moment init runs.
     */
    public void refresh(){
        optionalList = new DataTable() {
            @Override
            protected void init() {
                super.init();
                this.data = new ArrayList<Param>();
                Param p1 = new Param();
                p1.setName("preFlowNo");
                p1.setDescription("上一步骤号");
                p1.setCheck(Boolean.parseBoolean(preflowno));
                data.add(p1);
                Param p2 = new Param();
                p2.setName("postFlowNo");
                p2.setDescription("下一步骤号");
                p2.setCheck(Boolean.parseBoolean(postflowno));
                data.add(p2);
                Param p3 = new Param();
                p3.setName("serviceFlow");
                p3.setDescription("服务流程");
                p3.setCheck(Boolean.parseBoolean(serviceflow));
                data.add(p3);
            }
        };
        // An existing extension table is kept, so rows the user has edited survive a refresh when
        // extend is null. A missing one is left to getExtendsList, so a bean built empty and then
        // filled, as a query does, parses its stored journalExtends when the table is first read.
        if(this.extend != null){
            getExtendsList().setData(this.extend);
        }
    }

    public synchronized DataTable getOptionalList() {
        return optionalList;
    }

    public synchronized void setOptionalList(DataTable optionalList) {
        this.optionalList = optionalList;
    }

    public synchronized void setExtendsList(DataTable extendsList) {
        this.extendsList = extendsList;
    }

    public synchronized String getMaxlen() {
        return maxlen;
    }

    public synchronized void setMaxlen(String maxlen) {
        this.maxlen = maxlen;
    }

    public synchronized String getJournalOptional() {
        return this.journalOptional;
    }

    public synchronized void setJournalOptional(String journalOptional) {
        this.journalOptional = journalOptional;
    }

    public synchronized void setJournalExtends(String journalExtends) {
        this.journalExtends = journalExtends;
    }

    public synchronized String getPreflowno() {
        return preflowno;
    }

    public synchronized void setPreflowno(String preflowno) {
        this.preflowno = preflowno;
    }

    public synchronized String getPostflowno() {
        return postflowno;
    }

    public synchronized void setPostflowno(String postflowno) {
        this.postflowno = postflowno;
    }

    public synchronized String getServiceflow() {
        return serviceflow;
    }

    public synchronized void setServiceflow(String serviceflow) {
        this.serviceflow = serviceflow;
    }

    public synchronized List<Param> getExtend() {
        return extend;
    }

    public synchronized void setExtend(List<Param> extend) {
        this.extend = extend;
    }

    /**
     * Supplies the first rows of the extension table. A new bean, as isNewguy reports, starts with
     * an empty list; any other bean parses journalExtends with Util.String2DataTable and takes
     * that table's data.
     */
    private List<Param> initExtendsList(){
        if(isNewguy()){// 新加的不需要在body中解析
            return new ArrayList<Param>();
        }
        String extStr = this.getJournalExtends();
        DataTable table = Util.String2DataTable(extStr, true);
        return table.getData();
    }

    /**
     * Inserts one blank Param so that it lands on the first page: at the end while there are fewer
     * rows than a page, otherwise in the page's last slot. With a page size of 10, 4 rows put it
     * at index 4 and 25 rows put it at index 9, pushing later rows down.
     */
    public void addExtendsJournalParam(ActionEvent e){
        int size = getExtendsList().getData().size();
        int pageSize = getExtendsList().getPageSize();
        int addPosition = size < pageSize ? size : (pageSize-1);
        getExtendsList().getData().add(addPosition, new Param());
    }
    /**
     * Removes every checked row from the extension table in place.
     */
    public void deleteExtendsJournalParam(ActionEvent e){
        List<Param> ps = getExtendsList().getData();
        for(int i=0; i<ps.size(); i++){
            Param p = ps.get(i);
            if(p.isCheck()){
                ps.remove(i);
                // Stepping back re-reads index i, where the next row has just shifted; without it,
                // two adjacent checked rows would leave the second one in the list.
                i--;
            }
        }
    }

    public String getJournalExtends() {
        return this.journalExtends;
    }

    /**
     * Creates the extension table on first use, with initExtendsList as its init, and keeps it for
     * later calls, so this always returns a table; refresh and addExtendsJournalParam rely on
     * that.
     */
    public DataTable getExtendsList() {
        if(extendsList == null){
            extendsList = new DataTable(){
                @Override
                protected void init() {
                    super.init();
                    this.data = initExtendsList();
                }
            };
        }
        return extendsList;
    }

    /**
     * Returns an error message when the name is empty as CommonValidator.isNull judges it, and
     * null when the bean passes.
     */
    @Override
    public String validate() {
        if(CommonValidator.isNull(name)){
            return "流水信息分类名称不能为空！";
        }
        return null;
    }
}
