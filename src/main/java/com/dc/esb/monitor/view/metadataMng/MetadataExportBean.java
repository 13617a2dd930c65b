/*
 * Backs the metadata export page for one service. query loads one row per stored metadata element
 * from MetadataElementManager, storing each element's data type as the row's export file type. The
 * bean also holds the chosen file type and a download Resource. toByteArray is a static helper
 * that reads a stream fully into memory. toFirstPage(String) clears the service ID and the row
 * list.
 */
package com.dc.esb.monitor.view.metadataMng;

import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Pages;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.icesoft.faces.context.Resource;
import com.icesoft.faces.context.effects.Effect;
import com.icesoft.faces.context.effects.Highlight;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class MetadataExportBean extends Pages{
	public static String NODEID="panelBorderNode3";
	public static String BEANID="metadataExportBean";

	private String serviceID;
	private String elementType;
	private String exportFileType;
	private List<ExportInfo> exportTableList = new ArrayList<ExportInfo>();
    protected Effect valueChangeEffect;
    private String selectedFileType = "xsd";
    /**
     * The labels are built once from the message bundle keys "xsd" and "xml" and shared by every
     * instance.
     */
    private static final SelectItem[] FILETYPE_ITEMS = new SelectItem[]{
	new SelectItem(MessageBundleLoader.getMessage("xsd")),
	new SelectItem(MessageBundleLoader.getMessage("xml"))
    };

    public SelectItem[] getComponentItems() {
	    return FILETYPE_ITEMS;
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

    public List<ExportInfo> getExportTableList() {
		return exportTableList;
	}

	/**
	 * Stays null until a caller sets it. Nothing in this bean assigns it.
	 */
	private Resource fileResource = null;
    private int length;
    
    
	public Resource getFileResource() {
		return fileResource;
	}

	public void setFileResource(Resource fileResource) {
		this.fileResource = fileResource;
	}
	
	/**
	 * Reads the stream in 4096-byte chunks until read returns -1. For example, a 10000-byte stream
	 * is read as 4096, 4096 and 1808 bytes. The stream is left open for the caller to close.
	 */
	public static byte[] toByteArray(InputStream input)  
	       throws IOException  
	   {  
	       ByteArrayOutputStream output = new ByteArrayOutputStream();  
	       byte[] buf = new byte[4096];  
	       int len = 0;   
	       while ((len = input.read(buf)) > -1)   
	       {    
	           output.write(buf, 0, len);   
	       }  
	       return output.toByteArray();  
       }
	
	public int getLength(){
		// Recomputed from the list on each call, so it tracks query and clear.
		length = exportTableList.size();
		return length;
	}
	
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
	
	public String getExportFileType() {
		return exportFileType;
	}

	public void setExportFileType(String exportFileType) {
		this.exportFileType = exportFileType;
	}

	/**
	 * Unlike the element bean, this bean sets only a first page and no add page. The highlight
	 * effect starts out fired.
	 */
	public MetadataExportBean(){
		pagesPath = "/WEB-INF/includes/esbconsole/dataMng/metadataExport";
		firstPage = new Page(pagesPath+"/exportPage.jspx");
        valueChangeEffect = new Highlight("#fda505");
        valueChangeEffect.setFired(true);
		toFirstPage();
		
	}
	
	/**
	 * Calls the inherited navigation, then empties serviceID and the row list.
	 */
	public void toFirstPage(String nodeid){
		super.toFirstPage(nodeid);
		clear();
	}
	
	private void clear(){
		serviceID = "";
		exportTableList = new ArrayList<ExportInfo>();
	}
	
	public void query(ActionEvent event){
		// The list is replaced rather than appended to, so each query shows only the current
		// service's elements. An empty result leaves an empty table.
		exportTableList = new ArrayList<ExportInfo>();
	    MetadataElementManager manager = new MetadataElementManager();
	    
	    IMetadataElement[] element = manager.queryMetadataElementFromDB(serviceID);
		for(int i=0;i<element.length;i++){
			ExportInfo info = new ExportInfo();
			IMetadataElement ele = element[i];
			info.setServiceID(serviceID);
			info.setElemntName(ele.getElementName());
			info.setElementType(ele.getType());
			info.setElement(ele);
			info.setExportFileType(ele.getDataType());
			exportTableList.add(info);
		}
	}
}
