/*
 * Backs the metadata import screens: it loads the service IDs once when built, collects an
 * uploaded file with its type, service, element type and options into an ImportInfo entry, and
 * keeps a table of such entries. The InputFile listeners only record the uploaded file.
 * addImportInfo then validates the current form fields, appends the entry and resets the form.
 * addRelationInfo builds a separate list of related files, which is attached to the next import
 * entry when hasRelation is "true". Returning to the first page clears all of this form state.
 */
package com.dc.esb.monitor.view.metadataMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.metadata.manager.XMLFileImport;
import com.dc.esb.monitor.impls.metadata.manager.XMLOrderFileImport;
import com.dc.esb.monitor.impls.metadata.manager.XSDFileMetadataImport;
import com.dc.esb.monitor.impls.metadata.manager.XSDMoreFileImport;
import com.dc.esb.monitor.impls.metadata.manager.ZipFileMetadataImport;
import com.dc.esb.monitor.interfaces.metadata.manager.IMetadataImport;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Pages;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.icesoft.faces.component.inputfile.InputFile;
import com.icesoft.faces.context.effects.Effect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class MetadataMngBean extends Pages {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			MetadataMngBean.class);
	public static String NODEID = "panelBorderNode2";
	public static String BEANID = "metadataMngBean";

	/**
	 * Defaults to xsd, so the type checks start in the XSD state; clear and a successful add set
	 * it to the empty string.
	 */
	private String fileType = "xsd";
	private String fileInex;
	private File file;
	private String serviceID;
	private String fileName;
	private int length;
	private String elementType;

	/**
	 * Kept as the strings "true" or "false"; isRelation and addImportInfo parse them with
	 * Boolean.valueOf.
	 */
	private String hasRelation = "false";
	private String hasOrder = "false";

	public String getHasOrder() {
		return hasOrder;
	}

	public void setHasOrder(String hasOrder) {
		this.hasOrder = hasOrder;
	}

	/**
	 * Compares case-insensitively, so "XML" also matches; after clear, fileType is empty and both
	 * isXml and isXsd give false.
	 */
	public boolean isXml() {
		if (fileType.equalsIgnoreCase("xml"))
			return true;
		else
			return false;
	}

	public boolean isXsd() {
		if (fileType.equalsIgnoreCase("xsd")) {
			return true;
		} else
			return false;
	}

	/**
	 * Built once when the class loads and shared by every instance; each label comes from the
	 * message bundle under the keys xsd, xml and zip.
	 */
	private static final SelectItem FILETYPE_ITEMS[] = {
			new SelectItem(MessageBundleLoader.getMessage("xsd")),
			new SelectItem(MessageBundleLoader.getMessage("xml")),
			new SelectItem(MessageBundleLoader.getMessage("zip")) };

	public SelectItem[] getComponentItems() {
		return FILETYPE_ITEMS;
	}

	protected Effect valueChangeEffect;

	/**
	 * Resets the effect's fired flag so it can play again on the next change; valueChangeEffect
	 * must have been set beforehand.
	 */
	public void effectChangeListener(ValueChangeEvent event) {
		this.valueChangeEffect.setFired(false);
	}

	public Effect getValueChangeEffect() {
		return valueChangeEffect;
	}

	public void setValueChangeEffect(Effect valueChangeEffect) {
		this.valueChangeEffect = valueChangeEffect;
	}

	public String getRelationFileType() {
		return relationFileType;
	}

	public void setRelationFileType(String relationFileType) {
		this.relationFileType = this.fileType;
	}

	public String getRelationElementType() {
		return relationElementType;
	}

	public void setRelationElementType(String relationElementType) {
		this.relationElementType = this.elementType;
	}

	public String getHasRelation() {
		return hasRelation;
	}

	/**
	 * The two setters called here store the bean's own elementType and fileType, so switching
	 * relation on copies the main file's types into the relation fields.
	 */
	public void setHasRelation(String hasRelation) {
		if (hasRelation.equalsIgnoreCase("true")) {
			this.setRelationElementType(this.elementType);
			this.setRelationFileType(this.fileType);
		}
		this.hasRelation = hasRelation;
	}

	/**
	 * Boolean.valueOf accepts "true" in any case; any other text, including null, gives false.
	 */
	public boolean isRelation() {
		return Boolean.valueOf(hasRelation).booleanValue();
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
		return fileName;
	}

	/**
	 * Recomputed from the import table on each call, so the field only holds the last size read.
	 */
	public int getLength() {
		this.length = importTableList.size();
		return length;
	}

	private List<ImportInfo> importTableList = new ArrayList<ImportInfo>();
	private List<ServiceInfo> serviceList = new ArrayList<ServiceInfo>();

	public int getServiceLength() {
		return serviceList.size();
	}

	/**
	 * Called once from the constructor; if the query fails, the error is logged and serviceList
	 * stays empty, so the page shows no services.
	 */
	private void initPage() {
		MetadataElementManager manager = new MetadataElementManager();
		try {
			List<String> allServiceList = manager.queryAllService();
			for (String serviceID : allServiceList) {
				ServiceInfo info = new ServiceInfo();
				info.setServiceID(serviceID);
				serviceList.add(info);
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error("服务查询异常！", e);
			}
		}
	}

	public List<ServiceInfo> getServiceList() {
		return serviceList;
	}

	public void setServiceList(List<ServiceInfo> serviceList) {
		this.serviceList = serviceList;
	}

	public List<ImportInfo> getImportTableList() {
		return importTableList;
	}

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

	private Page importPage;
	private Page exportPage;

	/**
	 * The import and export pages share one folder; the service list is loaded before toFirstPage
	 * so it is ready for the first render.
	 */
	public MetadataMngBean() {
		pagesPath = "/WEB-INF/includes/esbconsole/dataMng/metadataImport";
		String exprotPagePath = "/WEB-INF/includes/esbconsole/dataMng/metadataImport";
		firstPage = new Page(pagesPath + "/importFirstPage.jspx");
		importPage = new Page(pagesPath + "/importPage.jspx");
		exportPage = new Page(exprotPagePath + "/exportPage.jspx");
		initPage();
		toFirstPage();
	}

	/**
	 * Resets form and table state; the relation table becomes an empty list here, while
	 * addImportInfo sets it to null.
	 */
	private void clear() {
		importTableList = new ArrayList<ImportInfo>();
		fileType = "";
		fileName = "";
		serviceID = "";
		file = null;

		relationTableList = new ArrayList<RelationInfo>();
		relationFileType = "";
		relationFileName = "";
		elementType = "";
		realationFile = null;

		hasRelation = "false";
		hasOrder = "false";

	}

	@Override
	public void toFirstPage(String nodeid) {
		super.toFirstPage(nodeid);
		// clear runs after the parent navigation, so each return to the first page discards
		// pending entries and uploads.
		clear();
	}

	/**
	 * Only a status of 2 records the file; other statuses leave the previous file and name in
	 * place.
	 */
	public void uploadFile(ActionEvent event) {
		InputFile inputFile = (InputFile) event.getSource();

		// status 2: upload saved
		if (inputFile.getStatus() == 2) {
			file = inputFile.getFile();
			fileName = file.getName();
		}

	}

	public void uploadRelationFile(ActionEvent event) {
		InputFile inputFile = (InputFile) event.getSource();
		if (inputFile.getStatus() == 2) {
			realationFile = inputFile.getFile();
			relationFileName = realationFile.getName();
		}
	}

	/**
	 * The relation file's suffix must equal relationFileType case-insensitively, so "b.XSD"
	 * against "xsd" passes. On success only relationFileName is cleared, while realationFile and
	 * the relation types stay set.
	 */
	public void addRelationInfo(ActionEvent event) {

		if (relationTableList == null) {
			relationTableList = new ArrayList<RelationInfo>();
		}
		String fix = this.relationFileName.substring(this.relationFileName
				.lastIndexOf(".") + 1);
		if (realationFile == null || relationFileName == null
				|| relationFileName.equals("")) {
			Util.logAndshowUiErrMessage("无导入文件！");
		} else {
			if (!fix.equalsIgnoreCase(this.relationFileType)) {
				Util.logAndshowUiErrMessage("文件类型与导入文件不匹配！");
				return;
			}
			RelationInfo info = new RelationInfo();
			info.setFileType(relationFileType);
			info.setFileName(relationFileName);
			info.setElementType(relationElementType);
			info.setFile(realationFile);
			relationTableList.add(info);
			relationFileName = "";
		}
	}

	public void removeRelationInfo(ActionEvent event) {

		if (relationTableList == null) {
			return;
		}
		// Stepping i back after a removal rechecks the slot the next element shifted into; with
		// checked entries at 0 and 1, both are removed while i is 0.
		for (int i = 0; i < relationTableList.size(); i++) {
			RelationInfo info = relationTableList.get(i);
			if (info.isCheck()) {
				relationTableList.remove(info);
				i--;
			}
		}
	}

	public void removeImprotInfo(ActionEvent event) {
		for (int i = 0; i < importTableList.size(); i++) {
			ImportInfo info = importTableList.get(i);
			if (info.isCheck()) {
				importTableList.remove(info);
				i--;
			}
		}
	}

	/**
	 * The entry is built from the form fields first but appended only when every check passes. The
	 * checks run in order: a file is present, its suffix matches fileType, and for anything but
	 * zip both a service ID and an element type are given. Each failure shows a message and
	 * returns, leaving the form unchanged.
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
		// The relation list is attached only when hasRelation parses as true.
		if (info.isHasRelation()) {
			info.setRelationFile(relationTableList);
		}

		// The suffix is everything after the last dot, so "a.b.xsd" gives "xsd". A name with no
		// dot gives the whole name. This line runs before the null check, so a null fileName
		// throws here.
		String fix = this.fileName.substring(this.fileName.lastIndexOf(".") + 1);
		if (file == null || fileName == null || fileName.equals("")) {
			Util.logAndshowUiErrMessage("无导入文件！");
			return;
		} else {
			if (!fix.equalsIgnoreCase(this.fileType)) {
				Util.logAndshowUiErrMessage("文件类型与导入文件不匹配！");
				return;
			}
			if(!fix.equalsIgnoreCase("zip")){
				if (serviceID == null || serviceID.equals("")) {
					Util.logAndshowUiErrMessage("输入服务名 ！");
					return;
				}
				if (elementType == null || elementType.equals("")) {
					Util.logAndshowUiErrMessage("输入元素类型 ！");
					return;			
				}
			}
			// After appending, the form and relation fields are reset so the next entry starts
			// blank, fileType included.
			importTableList.add(info);
			fileType = "";
			fileInex = "";
			fileName = "";
			elementType = "";
			file = null;

			// Null, not an empty list, so the next addRelationInfo starts a fresh list.
			// removeRelationInfo does nothing until then.
			relationTableList = null;
			relationFileType = "";
			relationFileName = "";
			realationFile = null;

			hasRelation = "false";
			hasOrder = "false";
		}

	}

	private IMetadataImport getImport(ImportInfo info) {

		String fileName = info.getFileName();
		String postfix = fileName.substring(fileName.lastIndexOf(".") + 1);
		IMetadataImport Mimport = null;

		if (postfix.equalsIgnoreCase("xsd") && info.isHasRelation()) {
			info.setHasRelation(true);
			Mimport = new XSDMoreFileImport();
		} else if (postfix.equalsIgnoreCase("xsd")) {
			Mimport = new XSDFileMetadataImport();
		} else if (postfix.equalsIgnoreCase("xml") && info.isOrder()) {
			info.setOrder(true);
			Mimport = new XMLOrderFileImport();
		} else if (postfix.equalsIgnoreCase("xml")) {
			Mimport = new XMLFileImport();
		} else if (postfix.equals("zip")) {
			Mimport = new ZipFileMetadataImport();
		}

		return Mimport;
	}

	private String relationFileName;
	private File realationFile;
	private String relationFileType;
	private String relationElementType;

	public void importProcess(ActionEvent event) {
	}

}
