/*
 * Backs a JSF page that lists the metadata elements of one service and opens an element tree
 * editor for a chosen row. queryElement fills the row table from MetadataElementManager, and
 * addElement appends a new row. toNextPage finds a row with getInfo, builds a TreeController for
 * it and goes to the node page. The string flag isEditor decides whether toNextPage creates an
 * element or edits an existing one: addElement sets it to "false", and queryElement and toNextPage
 * set it to "true". toFirstPage(String) clears the service ID and the table.
 */
package com.dc.esb.monitor.view.metadataMng;

import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.metadata.model.MetadataElement;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Pages;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.icesoft.faces.context.effects.Effect;
import com.icesoft.faces.context.effects.Highlight;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class MetadataElementBean extends Pages{
	public static String NODEID="panelBorderNode4";
	public static String BEANID="metadataElementBean";
	
	private String serviceID;
	private String elementType;
	private String isQuery;
	private boolean isCreate = false;
	private Page nextPage;
	private String dataType;
	private TreeController control;
	
    protected Effect valueChangeEffect;
    
    public TreeController getControl() {
		return control;
	}
    
    private String selectedFileType = "xsd";
	private String fileType;

	public SelectItem[] getComponentItems() {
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

    public void effectChangeListener(ValueChangeEvent event){
        valueChangeEffect.setFired(false);
    }

    public Effect getValueChangeEffect() {
		return valueChangeEffect;
	}

	public void setValueChangeEffect(Effect valueChangeEffect) {
		this.valueChangeEffect = valueChangeEffect;
	}
	    
    /**
     * The labels come from the message bundle keys "xsd" and "xml". Because the array is static,
     * they are read once when the class is initialised and all instances share them.
     */
    private static final SelectItem[] FILETYPE_ITEMS = new SelectItem[]{
            new SelectItem(MessageBundleLoader.getMessage("xsd")),
            new SelectItem(MessageBundleLoader.getMessage("xml"))
    };
	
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
	
	/**
	 * Holds the text "true" or "false" rather than a boolean, and toNextPage compares it with
	 * equals("false").
	 */
	private String isEditor;
	
    public String getIsEditor() {
		return isEditor;
	}

	public void setIsEditor(String isEditor) {
		this.isEditor = isEditor;
	}

	private List<ExportInfo> exportTableList = new ArrayList<ExportInfo>();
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

	
	/**
	 * addPage is set to the editNode page, so toPage(addPage) in toNextPage goes there. The
	 * highlight effect starts out fired until effectChangeListener resets it.
	 */
	public MetadataElementBean(){
		pagesPath = "/WEB-INF/includes/esbconsole/dataMng/metadataEdit";
		firstPage = new Page(pagesPath+"/editPage.jspx");
		nextPage = new Page(pagesPath+"/editNode.jspx");
		setAddPage(nextPage);
        valueChangeEffect = new Highlight("#fda505");
        valueChangeEffect.setFired(true);
		toFirstPage();	
	}
	
	public int getLength(){
		// The value is recomputed from the current list on every call, so it follows clear,
		// queryElement and addElement without any extra bookkeeping.
		length = exportTableList.size();
		return length;
	}
	public List<ExportInfo> getExportTableList() {
		return exportTableList;
	}

	/**
	 * Does a linear scan that matches both element type and file type without regard to case, and
	 * returns the first match or null. For example, a row with "Request" and "XSD" matches
	 * ("request", "xsd").
	 */
	private ExportInfo getInfo(String eleType,String fileType){
		if(exportTableList.size() > 0){
			for(int i=0;i<exportTableList.size();i++){
				ExportInfo info = exportTableList.get(i);
				if(info.getElementType().equalsIgnoreCase(eleType) && info.getFileType().equalsIgnoreCase(fileType)){
					return info;
				}
			}
		}	
		return null;
	}
	
	/**
	 * Runs the inherited navigation first, then resets serviceID to "" and replaces the row list,
	 * so a returning user starts from an empty table.
	 */
	public void toFirstPage(String nodeid){
		super.toFirstPage(nodeid);
		clear();
	}
	
	private void clear(){
		serviceID = "";
		exportTableList = new ArrayList<ExportInfo>();
	}
	
	public void toNextPage(ActionEvent event){
		event.getSource();
		// The element type and file type come from request parameters on the clicked row, not from
		// the bean's elementType and selectedFileType fields.
		String eleType = FacesUtils.getRequestParameter("ElementType");
		String fileType = FacesUtils.getRequestParameter("fileType");
		if(isEditor.equals("false")){
			IMetadataElement element = new MetadataElement();
			// A new element is named after the service ID and type. For example, service "S01"
			// with type "request" gives "S01_request".
			element.setElementName(serviceID+"_"+eleType);
			element.setType(eleType);
			control = new TreeController(element);
			control.setCreate(true);
			control.setServiceID(serviceID);
			ExportInfo info = getInfo(eleType,fileType);
			// Attaching the new element to its row lets a later edit-mode call reuse it through
			// info.getElement().
			info.setElement(element);
		}else{
			ExportInfo info = getInfo(eleType,fileType);
			IMetadataElement elem = info.getElement();
			control = new TreeController(elem);
			control.setDataType(selectedFileType);
			// The row's boolean order flag is passed as the text "true" or "false".
			control.setHasOrder(String.valueOf(info.isOrder()));
			control.setSelectedFileType(elem.getDataType());
			control.setServiceID(serviceID);
			control.setCreate(false);
		}
		toPage(addPage);
		// Set after navigating, so the next toNextPage call on the page opens existing elements in
		// edit mode.
		isEditor = "true";
	}
	
	public void queryElement(ActionEvent event){
		// A new list replaces the old one, so rows added earlier by addElement are dropped. Each
		// element read from the database gives one row, with its data type stored as the row's
		// file type.
		exportTableList= new ArrayList<ExportInfo>();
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
	
	/**
	 * The appended row has the service ID, element type and the selected file type set, so
	 * getInfo can find it.
	 */
	public void addElement(ActionEvent event){
		ExportInfo info = new ExportInfo();
		info.setServiceID(serviceID);
		info.setElementType(elementType);
		info.setFileType(selectedFileType);
		exportTableList.add(info);	
		// Switches toNextPage into create mode, so the next call there builds a new element for
		// this row instead of reading one from it.
		isEditor = "false";
		
	}
	
	  
}
