/*
 * Backs an ICEfaces page where a user uploads metadata files (xsd, xml, wsdl or zip), queues each
 * one as an ImportInfo row, and then imports the queue. The upload listeners fill the form fields
 * and call addImport, which checks them, appends a row to importTableList and resets the form.
 * Files uploaded as related files collect in relationTableList, and that list is attached to the
 * next row added while hasRelation is "true". importProcess imports each zip row on its own, while
 * the other rows are merged into one MetadataDesc that is imported once at the end. The owning
 * MetadataManagerBean supplies the existing service list for duplicate checks, and its data list
 * is cleared after a successful import.
 */
package com.dc.esb.monitor.view.metadataMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.description.CreateMetadataDesc;
import com.dc.esb.monitor.impls.metadata.description.InstanceElement;
import com.dc.esb.monitor.impls.metadata.description.MetadataDesc;
import com.dc.esb.monitor.impls.metadata.description.WSDLElement;
import com.dc.esb.monitor.impls.metadata.description.XMLElement;
import com.dc.esb.monitor.impls.metadata.description.XSDElement;
import com.dc.esb.monitor.impls.metadata.manager.MoreFileImport;
import com.dc.esb.monitor.impls.metadata.manager.WSDLFileImport;
import com.dc.esb.monitor.impls.metadata.manager.XMLFileImport;
import com.dc.esb.monitor.impls.metadata.manager.XMLOrderFileImport;
import com.dc.esb.monitor.impls.metadata.manager.XSDFileMetadataImport;
import com.dc.esb.monitor.impls.metadata.manager.XSDMoreFileImport;
import com.dc.esb.monitor.impls.metadata.manager.ZipFileMetadataImport;
import com.dc.esb.monitor.impls.service.MetadataManSvc;
import com.dc.esb.monitor.impls.util.MetadataUtil;
import com.dc.esb.monitor.importIDE.metadata.SDAImporter;
import com.dc.esb.monitor.interfaces.metadata.manager.IMetadataImport;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.icesoft.faces.component.inputfile.InputFile;
import com.icesoft.faces.context.effects.Effect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

public class ImportMetadata {
    private static MyLog log = MyLogHelper.getFactory().getLog(ImportMetadata.class);
    /**
     * Navigation outcome that importProcess returns on success; on failure it returns an empty
     * string so the page stays where it is.
     */
    public final static String LIST_PAGE = "listPage";
    public static String NODEID = "panelBorderNode2";
    public static String BEANID = "metadataMngBean";

    /**
     * Starts as "xsd", so isXsd is true for a new form; clear and addImport set it to empty.
     */
    private String fileType = "xsd";
    /**
     * Copied into each new ImportInfo as its index.
     */
    private String fileInex;
    private File file;
    private String serviceID;
    private String fileName;
    private int length;
    private String elementType = "";
    /**
     * These flags hold page text; Boolean.valueOf makes "true" in any case true, and anything
     * else, including null, false.
     */
    private String hasRelation = "false";
    private String hasOrder = "true";
    /**
     * Owning bean; isExist reads its service list, and importProcess reads its isSGResource flag
     * and clears its data list.
     */
    private MetadataManagerBean bean;
    private String operation = "";
    /**
     * importProcess reads this flag through bean.getImp() rather than from this field.
     */
    private String isSGResource = "true";
    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
    public String getIsSGResource() {
		return isSGResource;
	}

	public void setIsSGResource(String isSGResource) {
		this.isSGResource = isSGResource;
	}
	public ImportMetadata(MetadataManagerBean bean) {
        this.bean = bean;
    }

    public String getHasOrder() {
        return hasOrder;
    }

    public void setHasOrder(String hasOrder) {
        this.hasOrder = hasOrder;
    }

    /**
     * Both checks read the current form value of fileType, so after addImport empties it both
     * return false until the page sets a type again.
     */
    public boolean isXml() {
        if (fileType.equalsIgnoreCase("xml"))
            return true;
        return false;
    }

    public boolean isXsd() {
        if (fileType.equalsIgnoreCase("xsd"))
            return true;
        return false;
    }

    // 下拉框实现
    private final static javax.faces.model.SelectItem[] ELMENT_TYPE_ITEMS = { new javax.faces.model.SelectItem(MessageBundleLoader.getMessage("")),
            new javax.faces.model.SelectItem(MessageBundleLoader.getMessage("in")),
            new javax.faces.model.SelectItem(MessageBundleLoader.getMessage("out")),
            new javax.faces.model.SelectItem(MessageBundleLoader.getMessage("common")) };

    /**
     * Feeds the element type drop-down from ELMENT_TYPE_ITEMS, whose labels are fetched from
     * MessageBundleLoader once, when the class loads.
     */
    public javax.faces.model.SelectItem[] getComponentItems() {
        return ELMENT_TYPE_ITEMS;
    }
    // 定义valueChange Effect
    protected Effect valueChangeEffect;

    // 当下拉框实现效果
    public void effectChangeListener(ValueChangeEvent event) {
        // 首先将Effect重置
        valueChangeEffect.setFired(false);
    }

    public Effect getValueChangeEffect() {
        return valueChangeEffect;
    }

    public void setValueChangeEffect(Effect valueChangeEffect) {
        this.valueChangeEffect = valueChangeEffect;
    }
    private String relationFileType;

    public String getRelationFileType() {
        return relationFileType;
    }

    public void setRelationFileType(String relationFileType) {
        this.relationFileType = fileType;
    }

    private String relationElementType;

    public String getRelationElementType() {
        return relationElementType;
    }

    public void setRelationElementType(String relationElementType) {
        this.relationElementType = elementType;
    }

    public String getHasRelation() {
        return hasRelation;
    }

    /**
     * When the new value is "true" in any case, the relation setters run before the flag is
     * stored; as written, they copy the current elementType and fileType fields into the relation
     * fields.
     */
    public void setHasRelation(String hasRelation) {
        if (hasRelation.equalsIgnoreCase("true")) {
            this.setRelationElementType(elementType);
            this.setRelationFileType(fileType);
        }
        this.hasRelation = hasRelation;
    }

    /**
     * True only for "true" in any case; null or any other text gives false.
     */
    public boolean isRelation() {
        return Boolean.valueOf(hasRelation);
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public String getFileName() {
        // 将首尾空格去掉
        return fileName.trim();
    }

    /**
     * Recomputes length from the list on each call, so the page always shows the current row
     * count.
     */
    public int getLength() {
        length = importTableList.size();
        return length;
    }

    /**
     * Queue of rows waiting for import: filled by addImport and addImportInfo, shrunk by
     * removeImprotInfo, read by importProcess, and replaced by clear.
     */
    private List<ImportInfo> importTableList = new ArrayList<ImportInfo>();

    public List<ImportInfo> getImportTableList() {
        return importTableList;
    }

    /**
     * Null until the first relation file is added; addImport sets it back to null after handing
     * the list to a row, so each row keeps its own list and the next row starts empty.
     */
    private List<RelationInfo> relationTableList = null;

    public List<RelationInfo> getRelationTableList() {
        return relationTableList;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileInex() {
        return fileInex;
    }

    public void setFileInex(String fileInex) {
        this.fileInex = fileInex;
    }

    /**
     * Resets the queue and every form field; note that hasOrder becomes "false" here, though a new
     * instance starts with "true".
     */
    private void clear() {
        importTableList = new ArrayList<ImportInfo>();
        this.fileType = "";
        this.fileName = "";
        this.serviceID = "";
        this.file = null;

        this.relationTableList = new ArrayList<RelationInfo>();
        this.relationFileType = "";
        this.relationFileName = "";
        this.elementType = "";
        this.realationFile = null;
        this.hasRelation = "false";
        this.hasOrder = "false";
        this.operation = "";
    }

    /**
     * Only a saved upload adds a row, and addImport runs at once, so the service ID, element type
     * and flags must already be set when the upload finishes.
     */
    public void uploadFile(ActionEvent event) {
        InputFile inputFile = (InputFile) event.getSource();
        // 状态2：文件已保存
        if (inputFile.getStatus() == 2) {
            file = inputFile.getFile();
            fileName = file.getName();
            addImport();
        }
    }

    private String relationFileName;
    private File realationFile;

    /**
     * Unlike uploadFile, this calls addRelationInfo whatever the status; if nothing was saved, the
     * previous file is still held but relationFileName is empty after its add, so the no-file
     * message is shown.
     */
    public void uploadRelationFile(ActionEvent event) {
        InputFile inputFile = (InputFile) event.getSource();
        // 状态2：文件已保存
        if (inputFile.getStatus() == 2) {
            realationFile = inputFile.getFile();
            relationFileName = realationFile.getName();
        }
        this.addRelationInfo();
    }

    /**
     * Takes the type from the text after the last dot, so "types.xsd" gives "xsd". Emptying
     * relationFileName at the end means a repeat call without a new upload fails the check below.
     */
    private void addRelationInfo() {
        if (relationTableList == null)
            relationTableList = new ArrayList<RelationInfo>();
        if (realationFile == null || relationFileName == null || relationFileName.equals("")) {
            Util.showMsg("无导入文件！");
            return;
        }
        String fix = relationFileName.substring(relationFileName.lastIndexOf(".") + 1);
        RelationInfo info = new RelationInfo();
        info.setFileType(fix);
        info.setFileName(relationFileName);
        info.setElementType(relationElementType);
        info.setFile(realationFile);
        relationTableList.add(info);
        relationFileName = "";
    }

    /**
     * Unlike the private overload, this takes the type from relationFileType, not from the file
     * name.
     */
    public void addRelationInfo(ActionEvent event) {
        if (relationTableList == null)
            relationTableList = new ArrayList<RelationInfo>();
        if (realationFile == null || relationFileName == null || relationFileName.equals("")) {
            Util.showMsg("无导入文件！");
            return;
        }
        String fix = relationFileName.substring(relationFileName.indexOf(".") + 1);

        RelationInfo info = new RelationInfo();
        info.setFileType(relationFileType);
        info.setFileName(relationFileName);
        info.setElementType(relationElementType);
        info.setFile(realationFile);
        relationTableList.add(info);
        relationFileName = "";
    }

    /**
     * The i-- is needed because remove shifts later rows down one place: with A and B both
     * checked, removing A at index 0 moves B to 0, and without the step back the loop would move
     * on to index 1 and skip B.
     */
    public void removeRelationInfo(ActionEvent event) {
        if (!dataSelected(relationTableList)) {
            Util.showMsg("请选中删除列！");
            return;
        }
        for (int i = 0; i < relationTableList.size(); i++) {
            RelationInfo info = relationTableList.get(i);

            if (info.isCheck()) {
                relationTableList.remove(info);
                i--;
            }
        }
    }

    /**
     * Returns true as soon as one element reports isCheck; a null or empty list gives false. Each
     * element is cast to DataObject, so lists passed in must hold DataObject instances.
     */
    private boolean dataSelected(List<?> svcs) {
        boolean selected = false;
        if (svcs == null || svcs.size() <= 0)
            return false;
        for (int i = 0; i < svcs.size(); i++) {
            DataObject s = (DataObject) svcs.get(i);
            if (s.isCheck()) {
                selected = true;
                break;
            }
        }
        return selected;
    }

    /**
     * This loop does not step back after a removal, so a checked row that shifts into the current
     * index is passed over. The recursive call at the end repeats the pass while any checked row
     * is left. With A and B both checked, the first pass removes A and misses B, and the second
     * removes B. Each pass shows its own success message.
     */
    public void removeImprotInfo(ActionEvent event) {
        if (!dataSelected(importTableList)) {
            Util.showMsg("请选中删除列！");
            return;
        }
        StringBuffer successInfo = new StringBuffer();
        for (int i = 0; i < importTableList.size(); i++) {
            ImportInfo info = importTableList.get(i);

            if (info.isCheck()) {
                importTableList.remove(info);
                successInfo.append("[" + info.getFileName() + "]");
            }
        }
        Util.showInfoMsg("删除" + successInfo.toString() + "服务成功 ！");
        if (dataSelected(importTableList))
            removeImprotInfo(event);
    }

    /**
     * Returns everything after the last dot, so "svc.in.xsd" gives "xsd". A name with no dot
     * comes back whole, because lastIndexOf gives -1 and the substring starts at 0.
     */
    private String getFix(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * Checks run in this order: a file must be present; an xml file needs element type "in" or
     * "out"; a wsdl file must have no element type and takes the operation; any non-zip file needs
     * a service ID. The suffix tests for xml and wsdl are case-sensitive, so "svc.XML" skips the
     * xml check. On success the row is queued and the form reset, but serviceID and hasOrder are
     * kept, so several files for one service can be added without typing the ID again.
     */
    private void addImport() {
        ImportInfo info = new ImportInfo();
        info.setFileType(this.getFix(fileName));
        info.setIndex(fileInex);
        info.setServiceID(serviceID);
        info.setFileName(fileName);
        info.setElementType(elementType);
        info.setFile(file);
        info.setOrder(Boolean.valueOf(hasOrder));
        info.setHasRelation(this.isRelation());
        // The row takes the list reference itself; nulling the field later leaves the row's
        // entries in place.
        if (info.isHasRelation())
            info.setRelationFile(relationTableList);
        String fix = getFix(fileName);
        if (file == null || fileName == null || fileName.equals("")) {
            Util.showMsg("无导入文件！");
            return;
        }
        if (this.getFix(fileName).equals("xml")
                && !(elementType.equals("out") || elementType.equals("in"))) {
            Util.showMsg("无效的XML文件类型，请选择正确的类型！");
            return;
        }

        if (this.getFix(fileName).equals("wsdl")) {
            if (elementType != null && !elementType.equals("")) {
                Util.showMsg("该文件无【服务元素类型】！");
                return;
            }
            info.setOperation(operation);
        }

        // 如果文件格式不为zip格式，则服务名不能为空
        if (!fix.equalsIgnoreCase("zip") && (serviceID == null || serviceID.equals(""))) {
            Util.showMsg("输入服务名 ！");
            return;
        }

        // The row is queued only after every check passes; a failed check returns early and leaves
        // the form as entered.
        importTableList.add(info);
        this.fileType = "";
        this.fileInex = "";
        this.fileName = "";
        this.elementType = "";
        this.file = null;
        this.relationTableList = null;
        this.relationFileType = "";
        this.relationFileName = "";
        this.realationFile = null;
        this.operation = "";
        this.hasRelation = "false";
    }

    /**
     * Same as addImport but without the xml and wsdl checks; the type comes from the fileType
     * field, not the file name, and operation is not reset.
     */
    public void addImportInfo(ActionEvent event) {
        ImportInfo info = new ImportInfo();
        info.setFileType(fileType);
        info.setIndex(fileInex);
        info.setServiceID(serviceID);
        info.setFileName(fileName);
        info.setElementType(elementType);
        info.setFile(file);
        info.setOrder(Boolean.valueOf(hasOrder));
        info.setHasRelation(this.isRelation());
        if (info.isHasRelation())
            info.setRelationFile(relationTableList);

        if (file == null || fileName == null || fileName.equals("")) {
            Util.showMsg("无导入文件！");
            return;
        }
        String fix = fileName.substring(fileName.lastIndexOf(".") + 1);
        // 如果文件格式不为zip格式，则服务名不能为空
        if (!fix.equalsIgnoreCase("zip") && (serviceID == null || serviceID.equals(""))) {
            Util.showMsg("输入服务名 ！");
            return;
        }
        importTableList.add(info);
        this.fileType = "";
        this.fileInex = "";
        this.fileName = "";
        this.elementType = "";
        this.file = null;

        this.relationTableList = null;
        this.relationFileType = "";
        this.relationFileName = "";
        this.realationFile = null;
        this.hasRelation = "false";
    }

    /**
     * Chooses the importer from the text after the last dot, so "a.b.xsd" gives "xsd". Checks for
     * xsd and xml ignore case; checks for zip and wsdl do not.
     */
    private IMetadataImport getImport(ImportInfo info) {
        String fileName = info.getFileName();
        String postfix = fileName.substring(fileName.lastIndexOf(".") + 1);
        IMetadataImport Mimport = null;
        // An xsd row with related files uses XSDMoreFileImport, an xml row marked as ordered uses
        // XMLOrderFileImport, and any other suffix returns null.
        if (postfix.equalsIgnoreCase("xsd") && info.isHasRelation()) {
            info.setHasRelation(true);
            Mimport = new XSDMoreFileImport();

        } else if (postfix.equalsIgnoreCase("xsd"))
            Mimport = new XSDFileMetadataImport();
        else if (postfix.equalsIgnoreCase("xml") && info.isOrder()) {
            info.setOrder(true);
            Mimport = new XMLOrderFileImport();

        } else if (postfix.equalsIgnoreCase("xml"))
            Mimport = new XMLFileImport();
        else if (postfix.equals("zip"))
            Mimport = new ZipFileMetadataImport();
        else if (postfix.equals("wsdl"))
            Mimport = new WSDLFileImport();
        return Mimport;
    }

    /**
     * Scans the bean's current service list without stopping early; the result is true if any
     * entry has the same ID.
     */
    private boolean isExist(String serviceID) {
        boolean isExist = false;
        List<ServiceInfo> serviceList = bean.getDataList().getData();
        for (ServiceInfo info : serviceList) {
            if (serviceID.equals(info.getServiceID()))
                isExist = true;
        }
        return isExist;
    }

    /**
     * Sizes the buffer from available() and reads once. On IOException it logs and returns null,
     * and the finally block closes the stream in both cases.
     */
    private byte[] getFileByte(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int length = in.available();
            byte[] byt = new byte[length];
            in.read(byt);
            return byt;
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Zip rows are imported one at a time and set isZip. The other rows only fill desc and
     * instance: wsdl, and xsd with type in, out or common, fill desc; other xsd rows go into
     * relationFiles; xml rows with type in or out fill instance. desc is imported after the loop
     * only when no zip row was seen, so in a queue that mixes zip and non-zip rows the non-zip
     * rows are gathered but not imported.
     */
    public String importProcess() {
        boolean isZip = false;

        List<ImportInfo> list = this.getImportTableList();
        if (list.size() == 0) {
            Util.showMsg("请填写导入信息！");
            return "";
        }
        Iterator<ImportInfo> iter = list.iterator();
        MetadataDesc desc = new MetadataDesc();
        InstanceElement instance = new InstanceElement();
        MoreFileImport imp = new MoreFileImport();

        // Related xsd contents keyed by uploaded file name, attached to desc before the final
        // import.
        Map<String, byte[]> relationFiles = new HashMap<String, byte[]>();
        while (iter.hasNext()) {
            ImportInfo info = iter.next();
            if (getFix(info.getFileName()).equalsIgnoreCase("zip")) {
                if (!"true".equals(bean.getImp().getIsSGResource())) {//如果不是SG
	                CreateMetadataDesc metadataDesc = CreateMetadataDesc.getInstance();
	                try {
	                    // One zip can yield several descriptions. Each is checked for a duplicate
	                    // ID and imported in turn, so a duplicate found part-way stops the loop
	                    // after the earlier ones have already been imported.
	                    MetadataDesc[] descA = metadataDesc.getConfigurations(info.getFile());
	                    for (MetadataDesc md : descA) {
	                        if (isExist(md.getServiceID())) {
	                            Util.showMsg("[" + md.getServiceID() + "]已存在 !");
	                            return "";
	                        }
	                        imp.importProcess(md, "", "", "", true);
	                        ServiceInfo sinfo = new ServiceInfo();
	                        sinfo.setServiceID(md.getServiceID());

	                        MetadataManSvc manSvc = new MetadataManSvc();
	                        String serviceId = md.getServiceID();
	                        // Only IDs that MetadataUtil.isSimpleMeta accepts get the extra
	                        // updateMetadata call after import.
	                        if (MetadataUtil.isSimpleMeta(serviceId))
	                            manSvc.updateMetadata(serviceId, "", null);
	
	                    }
	                } catch (Exception e) {
	                    Util.showMsg("无效的文件格式!");
		                log.error(e,e);
		                return "";
	                }
                } else {// SG
                	// The result of SDAImporter.isNewSGZip for the same file is passed as the
                	// second argument to doImport.
                	try {
                    	// In the SG branch a failure is logged, a message is shown and the import
                    	// stops.
                    	new SDAImporter().doImport(info.getFile(), SDAImporter.isNewSGZip(info.getFile()));
                	} catch (Exception e) {
                	    log.error(e,e);
                	    Util.showMsg("无效的文件格式!");
                	    return "";
	                }
            	}
                // Setting isZip here skips the combined import after the loop for the whole queue.
                isZip = true;
                continue;
            }

            String serviceID = info.getServiceID();

            // Each non-zip row overwrites the ID, so the service ID of the last non-zip row is the
            // one imported.
            desc.setServiceID(serviceID);
            // File types come from the uploaded suffix as typed, so the case-insensitive tests
            // also match "WSDL" or "XSD".
            if (info.getFileType().equalsIgnoreCase("wsdl")) {
                WSDLElement wsdl = new WSDLElement();
                // Stored names are built from the service ID, not from the uploaded file name; for
                // ID "svc" this gives "svc.wsdl", and below "svc_in.xsd" or "svc_out.xml".
                wsdl.setElementName(serviceID + ".wsdl");
                wsdl.setContent(getFileByte(info.getFile()));
                wsdl.setOperation(info.getOperation());
                desc.setWsdl(wsdl);
                continue;
            }
            if (info.getFileType().equalsIgnoreCase("xsd")) {
                if (info.getElementType().equalsIgnoreCase("in")) {
                    // 存入元素类型为in的Elementtype
                    XSDElement xsdIN = new XSDElement();
                    xsdIN.setType("in");
                    xsdIN.setContent(getFileByte(info.getFile()));
                    xsdIN.setElementName(serviceID + "_in" + ".xsd");
                    desc.setXsd(xsdIN);
                    continue;
                }
                if (info.getElementType().equalsIgnoreCase("out")) {
                    // 存入元素类型为out的Elementtype
                    XSDElement xsdOUT = new XSDElement();
                    xsdOUT.setType("out");
                    xsdOUT.setContent(getFileByte(info.getFile()));
                    xsdOUT.setElementName(serviceID + "_out" + ".xsd");
                    desc.setXsd(xsdOUT);
                    continue;
                }
                if (info.getElementType().equalsIgnoreCase("common")) {
                    // 存入元素类型为common的Elementtype
                    XSDElement xsdCommon = new XSDElement();
                    xsdCommon.setType("common");
                    xsdCommon.setContent(getFileByte(info.getFile()));
                    xsdCommon.setElementName(serviceID + "_common" + ".xsd");
                    desc.setXsd(xsdCommon);
                    continue;
                }
                // An xsd whose element type is not in, out or common, such as an empty one,
                // becomes a related file; a second file with the same name replaces the first in
                // the map.
                relationFiles.put(info.getFileName(), getFileByte(info.getFile()));
                continue;
            }
            if (info.getFileType().equalsIgnoreCase("xml")) {

                if (info.getElementType().equalsIgnoreCase("in")) {
                    XMLElement xmlIN = new XMLElement();
                    xmlIN.setType("in");
                    xmlIN.setElementName(serviceID + "_in" + ".xml");
                    xmlIN.setContent(getFileByte(info.getFile()));
                    instance.setInXMLElement(xmlIN);
                    continue;
                }

                if (info.getElementType().equalsIgnoreCase("out")) {

                    XMLElement xmlOUT = new XMLElement();
                    xmlOUT.setType("out");
                    xmlOUT.setElementName(serviceID + "_out" + ".xml");
                    xmlOUT.setContent(getFileByte(info.getFile()));
                    instance.setOutXMLElement(xmlOUT);
                    continue;
                }
            }
        }

        // Runs only for queues without a zip row; only DBException is caught here, with a logged
        // error and a message.
        if (!isZip) {
            try {
                desc.setInstance(instance);
                desc.setRelationFiles(relationFiles);
                // Checks the ID set by the last non-zip row against the bean's list before
                // anything is written.
                if (isExist(desc.getServiceID())) {
                    Util.showMsg("[" + serviceID + "]已存在 !");
                    return "";
                }
                imp.importProcess(desc, "", "", "", true);
                ServiceInfo sinfo = new ServiceInfo();
                sinfo.setServiceID(serviceID);
            } catch (DBException e1) {
                if (log.isErrorEnabled()) {
                    log.error("文件导入异常 !",e1);
                }
                Util.showMsg("文件导入异常 !" + e1.getMessage());
                return "";
            }
        }
        // Clears the bean's service list after any successful path, zip or combined, before going
        // back to the list page.
        bean.getDataList().setData(null);
        Util.showInfoMsg("导入成功！");
        return LIST_PAGE;
    }

}
