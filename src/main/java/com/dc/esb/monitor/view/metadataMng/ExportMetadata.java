/*
 * Backs the metadata export page for one service: the constructor runs query, which loads the
 * service's stored elements and turns each into an ExportInfo whose file content is converted
 * right away according to that element's own data type. The page reads the rows through
 * getExportTableList and getLength, and the file-type choices through getComponentItems.
 * toByteArray is a static helper that reads a whole stream into memory.
 */
package com.dc.esb.monitor.view.metadataMng;

import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.icesoft.faces.context.Resource;
import com.icesoft.faces.context.effects.Effect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class ExportMetadata {
    public static String NODEID = "panelBorderNode3";
    public static String BEANID = "metadataExportBean";
    private String serviceID;
    private String elementType;
    private String exportFileType;
    private List<ExportInfo> exportTableList = new ArrayList<ExportInfo>();
    private Resource fileResource = null;
    private int length;
    public SelectItem[] getComponentItems(){
        return FILETYPE_ITEMS;
    }

    public String getSelectedFileType() {
        return selectedFileType;
    }

    public void setSelectedFileType(String selectedFileType) {
        this.selectedFileType = selectedFileType;
    }

    private String selectedFileType="xsd";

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
     * Only two choices, xsd and xml, built once at class load from the message bundle.
     */
    private static final SelectItem[] FILETYPE_ITEMS  = {
            new SelectItem(MessageBundleLoader.getMessage("xsd")),
            new SelectItem(MessageBundleLoader.getMessage("xml")),
    };
    public List<ExportInfo> getExportTableList() {
        return exportTableList;
    }

    public Resource getFileResource() {
        return fileResource;
    }

    public void setFileResource(Resource fileResource) {
        this.fileResource = fileResource;
    }

    /**
     * Reads the stream in 4096-byte chunks until read returns -1 and returns everything read; a
     * 10,000-byte stream takes three reads of data plus the final one. The stream is not closed
     * here, so the caller keeps ownership.
     */
    public static byte[] toByteArray(InputStream input) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len = 0;
        while((len = input.read(buf)) > -1){
            output.write(buf,0,len);
        }
        return output.toByteArray();
    }

    /**
     * Recomputed from the list on every call, so it follows any reload done by query.
     */
    public int getLength(){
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

    /**
     * Only stored; query converts each row by the element's own data type, not by this value.
     */
    public void setExportFileType(String exportFileType) {
        this.exportFileType = exportFileType;
    }

    public ExportMetadata(String serviceID){
        this.serviceID = serviceID;
        // Loading happens at construction, so the table is filled before the page first reads it.
        query();
    }

    public void query(){
        exportTableList = new ArrayList<ExportInfo>();
        MetadataElementManager manager = new MetadataElementManager();
        IMetadataElement[] element = manager.queryMetadataElementFromDB(serviceID);
        // An empty result leaves an empty table with length 0.
        for(int i=0;i<element.length;i++){
            ExportInfo info = new ExportInfo();
            IMetadataElement ele = element[i];
            info.setServiceID(serviceID);
            info.setElemntName(ele.getElementName());
            info.setElementType(ele.getType());
            // The element must be set before the export type, because setExportFileType converts
            // it right away. An element whose data type is null makes loading fail.
            info.setElement(ele);
            info.setExportFileType(ele.getDataType());
            exportTableList.add(info);
        }
    }
}
