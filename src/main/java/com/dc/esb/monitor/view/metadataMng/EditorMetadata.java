/*
 * Backs the metadata editing page for one service: the constructor loads the service's stored
 * elements into exportTableList, addElement appends a blank row, and toNextPage builds a
 * TreeController for the chosen row before returning the node editor outcome. The isEditor string
 * steers toNextPage: addElement sets it to "false" so the next call builds a new element from
 * addInfo, while queryElement and toNextPage set it back to "true" so later calls look up an
 * existing row. The node page reaches the built controller through getControl.
 */
package com.dc.esb.monitor.view.metadataMng;

import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.metadata.model.MetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.icesoft.faces.context.effects.Effect;
import com.icesoft.faces.context.effects.Highlight;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class EditorMetadata {
    private String serviceID;
    private String elementType;
    public static final String EDIT_PAGE = "editPage";
    public static final String EDIT_NODE_PAGE = "editNodePage";
    private String isQuery;
    private boolean isCreate = false;
    private Page nextPage;

    public SelectItem[] getComponentItems(){
        return FILETYPE_ITEMS;
    }
    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getSelectedFileType() {
        return selectedFileType;
    }

    public void setSelectedFileType(String selectedFileType) {
        this.selectedFileType = selectedFileType;
    }

    /**
     * Defaults to "xsd" until the page binds another choice.
     */
    private String selectedFileType="xsd";

    private String fileType;

    public void effectChangeListener(ValueChangeEvent event) {
        valueChangeEffect.setFired(false);
    }
    public Effect getValueChangeEffect() {
        return valueChangeEffect;
    }
    public void setValueChangeEffect(Effect valueChangeEffect) {
        this.valueChangeEffect = valueChangeEffect;
    }
    protected Effect valueChangeEffect;
    /**
     * Built once when the class loads, from the message bundle values for xsd, xml and wsdl, and
     * shared by every instance.
     */
    private static final SelectItem[] FILETYPE_ITEMS = {
            new SelectItem(MessageBundleLoader.getMessage("xsd")),
            new SelectItem(MessageBundleLoader.getMessage("xml")),
            new SelectItem(MessageBundleLoader.getMessage("wsdl"))
    };
    private String isEditor;
    public TreeController getControl() {
        return control;
    }
    private TreeController control;
    private String dataType;
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getIsQuery() {
        return isQuery;
    }

    public void setIsQuery(String isQuery) {
        this.isQuery = isQuery;
    }
    public String getIsEditor() {
        return isEditor;
    }

    public void setIsEditor(String isEditor) {
        this.isEditor = isEditor;
    }

    private List<ExportInfo> exportTableList = new ArrayList<ExportInfo>();

    private MetadataManagerBean bean;

    private int length;

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public EditorMetadata(String serviceID, MetadataManagerBean bean){
        this.serviceID = serviceID;
        this.bean = bean;
        // The highlight starts marked as fired, so it does not play on first render;
        // effectChangeListener clears the flag to re-arm it after a value change.
        valueChangeEffect = new Highlight("#fda505");
        valueChangeEffect.setFired(true);
        // Must run here: besides filling the table it sets isEditor to "true", and toNextPage
        // calls equals on isEditor, so it must not be null.
        queryElement();
    }
    public int getLength(){
        length = exportTableList.size();
        return length;
    }

    public List<ExportInfo> getExportTableList() {
        return exportTableList;
    }

    /**
     * Linear scan returning the first row whose element type and file type both match ignoring
     * case, or null when none does; for example "XSD" matches a row stored as "xsd".
     */
    private ExportInfo getInfo(String eleType,String fileType){
        if(exportTableList.size()>0){
            for(int i=0;i<exportTableList.size();i++){
                ExportInfo info = exportTableList.get(i);
                if(info.getElementType().equalsIgnoreCase(eleType) &&info.getFileType().equalsIgnoreCase(fileType)){
                    return info;
                }
            }
        }
        return null;
    }
    private void clear(){
        this.serviceID = "";
        this.exportTableList = new ArrayList<ExportInfo>();
    }

    public String toNextPage(){
        // Both values come from the current request, so the link or button that calls this must
        // send ElementType and fileType parameters.
        String eleType = FacesUtils.getRequestParameter("ElementType");
        String fileType = FacesUtils.getRequestParameter("fileType");

        // "false" means a new element was just added and has to be created
        if(isEditor.equals("false")){
            // Here the file type comes from the row addElement made, holding the fileType bound at
            // that moment, and the request value is dropped; the name still uses the request's
            // type, so serviceID "S1" with ElementType "req" gives "S1_req".
            fileType = addInfo.getFileType();
            IMetadataElement  ele = new MetadataElement();
            ele.setElementName(serviceID +"_"+eleType);
            ele.setType(addInfo.getElementType());
            ele.setDataType(fileType);
            ele.setOrder(true);
            control = new TreeController(ele);
            control.setDataType(fileType);
            control.setHasOrder(String.valueOf(ele.isOrder()));
            control.setSelectedFileType(fileType);
            control.setCreate(true);
            control.setServiceID(serviceID);
        } else{
            // In this branch the row is found again by the request's two values.
            ExportInfo info = getInfo(eleType,fileType);
            IMetadataElement elem = info.getElement();
            // A row added but never saved carries no element, so a new one is built with the same
            // naming and ordering defaults as the other branch.
            boolean create = elem == null;
            if(create){
                elem = new MetadataElement();
                elem.setElementName(serviceID +"_"+eleType);
                elem.setDataType(fileType);
                elem.setOrder(true);
            }
            // For a saved row this changes the shared element held by the table row, not a copy.
            elem.setType(eleType);
            control = new TreeController(elem);
            control.setDataType(fileType);
            // New elements always open ordered ("true"); saved ones keep the flag loaded from the
            // store.
            control.setHasOrder(String.valueOf(create || info.isOrder()));
            control.setSelectedFileType(fileType);
            control.setServiceID(serviceID);
            control.setCreate(create);
        }
        // Resetting here means a second call without another addElement edits an existing row
        // instead of creating again.
        isEditor = "true";
        return EDIT_NODE_PAGE;
    }

    public void queryElement(){
        // Replaces the list, so rows added by addElement but not saved are dropped.
        exportTableList = new ArrayList<ExportInfo>();
        MetadataElementManager manager = new MetadataElementManager();
        IMetadataElement[] element = manager.queryMetadataElementFromDB(serviceID);
        for(int i=0;i<element.length;i++){
            ExportInfo info = new ExportInfo();
            IMetadataElement ele = element[i];
            info.setServiceID(serviceID);
            info.setElemntName(ele.getElementName());
            info.setElementType(ele.getType());
            info.setFileType(ele.getDataType());
            info.setElement(ele);
            info.setOrder(ele.isOrder());
            exportTableList.add(info);
        }
        isEditor = "true";
    }

    public String backPage(){
        return EDIT_PAGE;
    }
    private ExportInfo addInfo = null;
    /**
     * Appends a row with no element and a false order flag, and remembers it in addInfo so the
     * next toNextPage builds its new element from it.
     */
    public void addElement(ActionEvent event){
        addInfo = new ExportInfo();
        addInfo.setServiceID(serviceID);
        addInfo.setElementType(elementType);
        addInfo.setFileType(fileType);
        exportTableList.add(addInfo);
        isEditor = "false";
    }
}
