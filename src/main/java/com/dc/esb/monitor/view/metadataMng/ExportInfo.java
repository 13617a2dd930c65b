/*
 * Holds one row of a service's metadata table: its identifying strings, the element itself and,
 * once setExportFileType runs, the converted text as a downloadable resource with a file name.
 * Fields marked @Expose are the ones a Gson instance limited to exposed fields would write; order
 * is not one of them. setExportFileType reads both element and order, so both must be set before
 * it is called.
 */
package com.dc.esb.monitor.view.metadataMng;

import com.dc.esb.monitor.impls.metadata.parse.FixMetadataParse;
import com.dc.esb.monitor.impls.metadata.parse.WSDLMetadataParse;
import com.dc.esb.monitor.impls.metadata.parse.XMLMetadataParse;
import com.dc.esb.monitor.impls.metadata.parse.XSDMetadataParse;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.parse.IMetadataParse;
import com.dc.esb.monitor.view.DataObject;
import com.google.gson.annotations.Expose;
import com.icesoft.faces.context.ByteArrayResource;
import com.icesoft.faces.context.Resource;

import java.io.UnsupportedEncodingException;

public class ExportInfo extends DataObject{
    @Expose
    private String serviceID;
    @Expose
    private String elementType;
    @Expose
    private String exportFileType;
    @Expose
    private String elemntName;

    @Expose
    private IMetadataElement element;
    @Expose
    private Resource fileResource;
    @Expose
    private String fileName;
    private boolean order;
    @Expose
    private String fileType;

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public boolean isOrder() {
        return order;
    }

    public void setOrder(boolean order) {
        this.order = order;
    }

    public String getFileName() {
        return fileName;
    }

    public Resource getFileResource() {
        return fileResource;
    }

    public void setFileResource(Resource fileResource) {
        this.fileResource = fileResource;
    }

    public IMetadataElement getElement() {
        return element;
    }

    public void setElement(IMetadataElement element) {
        this.element = element;
    }

    public String getElemntName() {
        return elemntName;
    }

    public void setElemntName(String elemntName) {
        this.elemntName = elemntName;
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
     * Picks a parser by type: "xml" uses the fixed-order parser when order is true, otherwise the
     * plain XML one; "xsd" and "wsdl" have their own. Any other value leaves the content empty.
     */
    public void setExportFileType(String exportFileType){
        // Starts empty so an unknown type still yields a resource, just with no bytes.
        String str = "";
        IMetadataParse parse = null;

        // Matching is case-sensitive here, unlike the row lookup in EditorMetadata, so "XML"
        // selects no parser.
        if(exportFileType.equals("xml") && order){
            parse = new FixMetadataParse();
            str = (String)parse.conversion(element);
        }else if(exportFileType.equals("xml")){
            parse = new XMLMetadataParse();
            str = (String)parse.conversion(element);
        }else if(exportFileType.equals("xsd")){
            parse = new XSDMetadataParse();
            str = (String)parse.conversion(element);
        }else if(exportFileType.equals("wsdl")){
            parse = new WSDLMetadataParse();
            str = (String)parse.conversion(element);
        }
        // Runs conversion again for whichever parser was chosen, so every known type is converted
        // twice; no parser leaves the content empty.
        if (parse != null)
            str = (String)parse.conversion(element); 
        try {
            // The content is stored as UTF-8 bytes; UTF-8 is supported on every Java platform, so
            // the catch is not reached in practice.
            this.setFileResource(new ByteArrayResource(str.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // fileName has no setter and is set only here, from the element's name, so element must be
        // non-null by this point.
        fileName = element.getElementName();
        // Stored after the resource is built, so if conversion throws, the earlier type value
        // stays.
        this.exportFileType = exportFileType;
    }
}
