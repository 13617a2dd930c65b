/*
 * Backs the JSF pages for deploying ZIP resource packages per node, and for listing, undeploying,
 * redeploying and rolling back projects. uploadFile scans an uploaded archive with
 * initLoaderFromZip into resource rows plus jar/config lists, and importProcess hands the rows
 * marked "add" to IDEResourceDeployFactory, logging failed resources. Per resource the deploy
 * result is matched by name. A full success marks the project deployed and backs up the package
 * for rollback. init reloads the project list and init2 rebuilds the rollback choices from the
 * backup folder, so most actions call both in that order to refresh the page.
 */
package com.dc.esb.monitor.view.importZipResource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.beans.AdapterTemplate;
import com.dc.esb.monitor.impls.server.InvokerUtil;
import com.dc.esb.monitor.impls.service.ImportZipSvc;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.InputFileData;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.appMng.AppBean;
import com.dc.esb.monitor.view.appMng.AppSvc;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.channelMng.Channel;
import com.dc.esb.monitor.view.configMng.appenvMng.AppEnvMng;
import com.dc.esb.monitor.view.configMng.appenvMng.AppEnvSvc;
import com.dc.esb.monitor.view.importModule.bean.ImportConstants;
import com.dc.esb.monitor.view.importModule.impls.ImportFromZip;
import com.dc.esb.monitor.view.importModule.loader.DeployInfoLoader;
import com.dc.esb.monitor.view.importZipResource.rollback.BackupUtil;
import com.dc.esb.monitor.view.importZipResource.rollback.CompareUtil;
import com.dc.esb.monitor.view.importZipResource.rollback.ResourceInfo;
import com.dc.esb.monitor.view.importZipResource.rollback.RollbackLogInfo;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.resource.IDEResourceDeployFactory;
import com.dc.messageserver.util.FormatHeaderUtilExt;
import com.google.gson.Gson;
import com.icesoft.faces.component.inputfile.FileInfo;
import com.icesoft.faces.component.inputfile.InputFile;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

import org.apache.ibatis.session.SqlSession;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

// 资源管理
public class ImportZipResourceMng implements ICommonAction {
	public static final MyLog logger=MyLogHelper.getFactory().getLog(ImportZipResourceMng.class);
	/**
	 * Page size for the first list; only read and written through its accessors here.
	 */
	private int firstPageSize = 10;

	public static final String LIST_PAGE = "listPage";
    public static final String INFO_PAGE = "infoPage";
    public static final String VIEW_PAGE = "viewPage";
    public static final String HOME_PAGE = "homePage";
    public static final String INDEX_PAGE = "indexPage";
    public static final String ERRORLOG_PAGE = "errorLogPage";
    private String projectId = null ;
    
    
    
    /**
     * Jar and config files found outside resource descriptors; filled by initLoaderFromZip and
     * passed to the deploy factory in importProcess, so they always describe the last uploaded
     * package.
     */
    private List<PublicCfgBean> cfg = new ArrayList<PublicCfgBean>();
    private List<PublicCfgBean> castlib = new ArrayList<PublicCfgBean>();
    private List<PublicCfgBean> packlib = new ArrayList<PublicCfgBean>();
    
    
    /**
     * Lazily built in getEnvlist; its data is loaded once for the projectId current at first
     * access.
     */
    private DataTable envlist;
    
    private AppEnvMng appenv;

    
    protected String rollBackMessage;
    private ProjectBean queryBean;
    private List<ProjectBean> selectedDataBeans;
    private List<ProjectBean> dataBeans;
    private ProjectBean dataBean;
    private String currentnode;
    protected InputFileData currentFile;
    protected String clientFile;
    protected FileInfo fileInfo;
    File serverFile;
    /**
     * importTableList holds rows shown for deployment; tempTableList collects rows during a ZIP
     * scan and is copied into importTableList only when the scan yields a DeployInfoLoader.
     */
    protected List<ImportDataBean> importTableList = new ArrayList<ImportDataBean>();
    protected List<ImportDataBean> tempTableList = new ArrayList<ImportDataBean>();
    protected ImportDataBean bean;
 // 资源部署部分列表展示
    
    private int pageSize = 10; //本部分列表展示分页个数
    
    /**
     * Resource lists for the view page, filled by toViewPage for one project id.
     */
    public List<ProtocolModel> protocolList = new ArrayList<ProtocolModel>();
    public List<Channel> channelList = new ArrayList<Channel>();
    public List<Service> serviceList = new ArrayList<Service>();
    public List<Service> baseList = new ArrayList<Service>();
    public List<AdapterTemplate> adapterTemplateList=new ArrayList<AdapterTemplate>();
    
    
  /**资源部署查看*/
    ImportZipSvc dbUtil = new ImportZipSvc();
    /**
     * Replays logged resources in reDoNodtify.
     */
    ImportFromZip svc = new ImportFromZip();
    AppSvc aSvc = new AppSvc();

    /**
     * Default construction loads the project list (init) before init2, because init2 builds
     * rollback entries only when dataBeans is non-empty.
     */
    public ImportZipResourceMng() {
    	if(importTableList!=null){
        	importTableList.clear();
        }
        init();
        init2();
    }
    /**
     * With needInit false, dataBeans stays null, so init2 adds no rollback entries and query
     * fields remain unset.
     */
    public ImportZipResourceMng(boolean needInit) {
    	if(importTableList!=null){
        	importTableList.clear();
        }
        if(needInit){
        	init();
        }
        
        init2();
    }    
    /**
     * Resets the list page state and reruns the project query; queryBean gets a fresh name, so the
     * query is filtered by node only unless ProjectBean defaults a name.
     */
    protected void init() {
        queryBean = new ProjectBean();
        currentnode = FacesUtils.getCurrentNode();
        dataBean = new ProjectBean();
        dataBean.SetCanSaved(false);
        dataBean.SetEditType("");
        dataBean.setSelected(false);
        dataBeans = new ArrayList<ProjectBean>();
        selectedDataBeans = new ArrayList<ProjectBean>();
        queryErrorLogBean= new ProjectsLogBean();
        errorDataBeans= new ArrayList<ProjectsLogBean>();
        query(null);
    }
    
    /**回滚版本对象*/
    protected List<RollbackBean> rollbackList = new ArrayList<RollbackBean>();
    /**
     * Rebuilds rollbackList from file names in the history backup folder; both the history and
     * current folders must exist for any history entry to be added.
     */
    public void init2() {
    	rollbackList.clear();
    	// When the project list is empty, the rollback list stays empty, without even the
    	// initial-version entry.
    	if(dataBeans!=null && dataBeans.size()>0){
        	BackupUtil util = new BackupUtil();
            File hisFolder = new File(util.HIS_BACKUP_LOCATION_FOLDER);
            File currentFolder = new File(util.CURRENT_LOCATION_FOLDER);
            if (hisFolder.exists() && currentFolder.exists()) {
    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            	String[] fileNames = hisFolder.list();
                if (fileNames != null ) {
    				// Sorted with CompareUtil, then walked from the end, so entries appear in the
    				// reverse of that sort order.
    				Arrays.sort(fileNames, new CompareUtil());
                	for (int i=fileNames.length-1; i>= 0; i--) {
                        // File names carry "<millis>mark_i[<projectid>]<name>"; for
                        // "123mark_i[p1]a.zip" this gives time 123, name "a.zip", project "p1". A
                        // name without "mark_i" or "]" throws here.
                        Long fileTime = Long.parseLong(fileNames[i].split("mark_i")[0]);
                		String filename = fileNames[i].split("mark_i")[1].split("]")[1];
                		String projectid = "";
                		if (fileNames[i].indexOf("[") >=0 && fileNames[i].indexOf("]") >=0) {
                			projectid = fileNames[i].substring(fileNames[i].indexOf("[")+1, fileNames[i].indexOf("]"));
                		}
                		
                		rollbackList.add(new RollbackBean(filename, fileNames[i].split("mark_i")[0], sdf.format(new Date(fileTime)),projectid));
                	}
                }
            }
        	// The initial-version entry is always appended last, after any history entries.
        	rollbackList.add(new RollbackBean(BackupUtil.INITIAL_VERSION,"","",""));
        }
    }
    
	public List<RollbackBean> getRollbackList() {
		return rollbackList;
	}
	public void setRollbackList(List<RollbackBean> rollbackList) {
		this.rollbackList = rollbackList;
	}
	public List<PublicCfgBean> getCfg() {
		return cfg;
	}
	public void setCfg(List<PublicCfgBean> cfg) {
		this.cfg = cfg;
	}
	public List<PublicCfgBean> getCastlib() {
		return castlib;
	}
	public void setCastlib(List<PublicCfgBean> castlib) {
		this.castlib = castlib;
	}
	public List<PublicCfgBean> getPacklib() {
		return packlib;
	}
	public void setPacklib(List<PublicCfgBean> packlib) {
		this.packlib = packlib;
	}
	/**
	 * Only stores the bean; no query or list initialisation runs, so dataBeans and the query beans
	 * stay null.
	 */
	public ImportZipResourceMng(ImportDataBean bean) {
    	this.bean = bean;
    }
    
    /**
     * Each navigation back reloads the project list via init before returning the page outcome.
     */
    public String back() {
    	init();
        return LIST_PAGE;
    }
    public String backHome() {
    	init();
        return HOME_PAGE;
    }
    public String backIndex() {
    	init();
        return INDEX_PAGE;
    }
    
	/**
	 * Loads projects for the current node through the "getAllProjectByNameOrNodeId" statement;
	 * errors are logged and shown, leaving dataBeans at its previous value.
	 */
	public void query(ActionEvent event){
        selectedDataBeans.clear();
        SqlSession session = null;
        try{
            Map<String,String> map = new HashMap<String,String>();
            // An empty name is left out of the filter; a null name is put into the map as null
            // since "".equals(null) is false.
            if(!"".equals(queryBean.getName())){
            	map.put("name", queryBean.getName());
            }
            map.put("nodeid", FacesUtils.getCurrentNode());
            session = DAOFactory.getInstance().getSqlSession();
            dataBeans = session.selectList("getAllProjectByNameOrNodeId", map);
        }catch (Exception e) {
        	logger.error(e.getMessage(), e);;
			Util.showMsg("查询失败!");
		} finally {
			if (session != null) {
				session.close();
			}
		}
    }
	
	/**
	 * Loads error log rows for the current node, preferring an "objectId" request parameter as the
	 * project filter.
	 */
	public void queryErrorLog(ActionEvent event){
		errorDataBeans.clear();
        SqlSession session = null;
        try{
            Map<String,String> map = new HashMap<String,String>();
            String proid = FacesUtils.getRequestParameter("objectId");//查询根据projectid过滤，如果projectid为空，则使用检索的name过滤
            // Without the parameter, a non-empty search name causes filtering by
            // queryErrorLogBean's projectid value, not by the name itself.
            if(proid!=null){
            	map.put("projectid", proid);
            }else if(!Util.isNull(queryErrorLogBean.getName())){
            	map.put("projectid", queryErrorLogBean.getProjectid());
            }
            map.put("nodeid", FacesUtils.getCurrentNode());
            session = DAOFactory.getInstance().getSqlSession();
            errorDataBeans = session.selectList("getAllProjectsLogs", map);
        }catch (Exception e) {
        	logger.error(e.getMessage(), e);;
			Util.showMsg("查询失败!");
		} finally {
			if (session != null) {
				session.close();
			}
		}
    }
	
    /**
     * Opens the view page for the "projectids" request parameter, storing it in the HTTP session
     * and this bean's projectId.
     */
    public String toViewPage(){
    	projectId = FacesUtils.getRequestParameter("projectids");
    	FacesUtils.getHttpSession(true).setAttribute("projectid", projectId);
    	dataBean = new ProjectBean();
    	
    	// Each numbered kind from getImportResource is cast to the list type it fills; a
    	// mismatched result type fails only when the list elements are read.
    	protocolList = (List<ProtocolModel>) dbUtil.getImportResource(1,projectId);
    	channelList = (List<Channel>) dbUtil.getImportResource(2,projectId);
    	serviceList = (List<Service>) dbUtil.getImportResource(3,projectId);
    	adapterTemplateList = (List<AdapterTemplate>) dbUtil.getImportResource(4,projectId);
    	baseList = (List<Service>) dbUtil.getImportResource(5,projectId);
    	
    	// Passes the same project id to InvokerUtil so later calls see it.
    	InvokerUtil.setProjectLocalValue(projectId);
    	
    	return VIEW_PAGE;
    }

	/**
	 * Computes the rollback package name on first read; if getRollBackFilename leaves it null,
	 * every later read retries the lookup.
	 */
	public String getRollBackMessage() {
		if(rollBackMessage==null){
			getRollBackFilename();
		}
		return rollBackMessage;
	}
	public void setRollBackMessage(String rollBackMessage) {
		this.rollBackMessage = rollBackMessage;
	}
	
	private String delProjectid = "";
	private ProjectsLogBean queryErrorLogBean;
	private List<ProjectsLogBean> errorDataBeans;

	
	public String getDelProjectid() {
		return delProjectid;
	}
	public void setDelProjectid(String delProjectid) {
		this.delProjectid = delProjectid;
	}
	public String getProjectId() {
		return projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	public List<ProtocolModel> getProtocolList() {
		return protocolList;
	}
	public void setProtocolList(List<ProtocolModel> protocolList) {
		this.protocolList = protocolList;
	}
	public List<Channel> getChannelList() {
		return channelList;
	}
	public void setChannelList(List<Channel> channelList) {
		this.channelList = channelList;
	}
	public List<Service> getServiceList() {
		return serviceList;
	}
	public List<Service> getBaseList() {
		return baseList;
	}
	public void setBaseList(List<Service> baseList) {
		this.baseList = baseList;
	}
	public void setServiceList(List<Service> serviceList) {
		this.serviceList = serviceList;
	}
	public List<AdapterTemplate> getAdapterTemplateList() {
		return adapterTemplateList;
	}
	public void setAdapterTemplateList(List<AdapterTemplate> adapterTemplateList) {
		this.adapterTemplateList = adapterTemplateList;
	}
	/** 跳转部署页面 */
    public String toDeployPage() {
    	// Starts a fresh deployment: clears the project and import lists and marks the edit type
    	// as "add".
    	dataBeans.clear();
    	importTableList.clear();
		tempTableList.clear();
		dataBean = new ProjectBean();
		dataBean.SetEditType("add");
        return INFO_PAGE;
    }
    
    /**
     * Chooses the project to delete and registers this bean with ConfirmBean; delete later reads
     * delProjectid.
     */
    public void confirmDelete(ActionEvent event) {
    	delProjectid = "";
    	// If several rows are selected, the last one's name wins.
    	for (ProjectBean pb : dataBeans) {
			if (pb.getSelected()) {
				delProjectid = pb.getName();
			}
		}
    	// No selected row falls back to the "objectId" request parameter.
    	if("".equals(delProjectid)){
    		delProjectid = FacesUtils.getRequestParameter("objectId");
    	}
    	if (!Util.isNull(delProjectid)) {
			ConfirmBean.setExecutor(this);
		} else {
			Util.showMsg("请选中要删除的记录");
		}
	}

    
    
	/**
	 * The anonymous DataTable caches in its data field; a failed load leaves data null, so the
	 * next getData call tries again.
	 */
	public DataTable getEnvlist() {
		if(envlist==null){
			 envlist = new DataTable() {
		            @SuppressWarnings("unchecked")
		            public List getData() {
		                if (data == null) {
		                    try {  
		                        data=new AppEnvSvc().getEnv(projectId);
		                    } catch (Exception e) {
		                    	if(logger.isErrorEnabled()){
			                    	e.printStackTrace();
			                    }
		                    }
		                }
		                return data;
		            }
		        };
		}
		return envlist;
	}
	/**
	 * Collects checked project rows and also sets their check flag, so the rows stay marked after
	 * collection.
	 */
	private List<ProjectBean> getSelectedBean(){
        int i = 0;
        List<ProjectBean> selectbean = new ArrayList<ProjectBean>();
    	for (ProjectBean bean: getTokens()) {
    		if (bean.getSelected()){
    			bean.setCheck(true);
    			i++;
    			selectbean.add(bean);
    		}
    	}    	 
    	return selectbean;
    }
	public List<ProjectBean> getTokens(){
		return dataBeans;
	}
	
	public List<ProjectsLogBean> getTokensError(){
		return errorDataBeans;
	}
	public ProjectsLogBean getQueryErrorLogBean() {
		return queryErrorLogBean;
	}
	public void setQueryErrorLogBean(ProjectsLogBean queryErrorLogBean) {
		this.queryErrorLogBean = queryErrorLogBean;
	}
	public List<ProjectsLogBean> getErrorDataBeans() {
		return errorDataBeans;
	}
	public void setErrorDataBeans(List<ProjectsLogBean> errorDataBeans) {
		this.errorDataBeans = errorDataBeans;
	}
	public ProjectBean getQueryBean() {
		return queryBean;
	}
	public void setQueryBean(ProjectBean queryBean) {
		this.queryBean = queryBean;
	}
	public List<ProjectBean> getSelectedDataBeans() {
		return selectedDataBeans;
	}
	public void setSelectedDataBeans(List<ProjectBean> selectedDataBeans) {
		this.selectedDataBeans = selectedDataBeans;
	}
	public List<ProjectBean> getDataBeans() {
		return dataBeans;
	}
	public void setDataBeans(List<ProjectBean> dataBeans) {
		this.dataBeans = dataBeans;
	}
	public ProjectBean getDataBean() {
		return dataBean;
	}
	public void setDataBean(ProjectBean dataBean) {
		this.dataBean = dataBean;
	}
	/**
	 * Creates an empty ImportDataBean on first access so pages can bind to it.
	 */
	public ImportDataBean getBean() {
		if(bean==null){
			bean = new ImportDataBean();
		}
		return bean;
	}
	public void setBean(ImportDataBean bean) {
		this.bean = bean;
	}
	public InputFileData getCurrentFile() {
		return currentFile;
	}
	public void setCurrentFile(InputFileData currentFile) {
		this.currentFile = currentFile;
	}
	public String getClientFile() {
		return clientFile;
	}
	public void setClientFile(String clientFile) {
		this.clientFile = clientFile;
	}
	public FileInfo getFileInfo() {
		return fileInfo;
	}
	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}
	public File getServerFile() {
		return serverFile;
	}
	public void setServerFile(File serverFile) {
		this.serverFile = serverFile;
	}
	/**
	 * Recreates the list if it was set to null, so callers never get null.
	 */
	public List<ImportDataBean> getImportTableList() {
		if(importTableList==null){
			importTableList =new ArrayList<ImportDataBean>();
		}
		return importTableList;
	}
	public void setImportTableList(List<ImportDataBean> importTableList) {
		this.importTableList = importTableList;
	}
	public List<ImportDataBean> getTempTableList() {
		return tempTableList;
	}
	public void setTempTableList(List<ImportDataBean> tempTableList) {
		this.tempTableList = tempTableList;
	}	
	public int getFirstPageSize() {
		return firstPageSize;
	}
	public void setFirstPageSize(int firstPageSize) {
		this.firstPageSize = firstPageSize;
	}					   
  
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	
	public AppEnvMng getAppenv() {
		return appenv;
	}
	public void setAppenv(AppEnvMng appenv) {
		this.appenv = appenv;
	}
	/**
	 * Handles an upload event: clears previous rows, and when the input file status equals 2 scans
	 * the stored file and builds the rows to deploy.
	 */
	public void uploadFile(ActionEvent event) {
		importTableList.clear();
		tempTableList.clear();
        InputFile inputFile = (InputFile) event.getSource();
        // Any other status leaves both lists empty and the previous fileInfo and serverFile in
        // place.
        if (inputFile.getStatus() == 2) {
            fileInfo = inputFile.getFileInfo();
            serverFile = inputFile.getFile();
            currentFile = new InputFileData(fileInfo, serverFile);
            try {
    			// Rows are copied from tempTableList only when a deploy descriptor was found;
    			// otherwise the user sees an invalid-descriptor message.
    			DeployInfoLoader loader = initLoaderFromZip(serverFile);
    			if (loader != null) {
    				// Each row's command comes from DeployInfoLoader.getCmd by type and name;
    				// importProcess deploys only rows whose command is "add".
    				importTableList.addAll(tempTableList);
    				for(ImportDataBean bean:importTableList){
    					String cmd = DeployInfoLoader.getCmd(bean.getResourceType(), bean.getResourceName());
    					bean.setResourceCmd(cmd);
    				}
    			} else {
    				Util.showMsg("无效部署描述文件！");
    			}
            } catch (Exception e) {
            	Util.showUiMessage("导入失败:"+e.getMessage(), FacesMessage.SEVERITY_ERROR, null);
            	logger.error(e, e);
            }
        }
    }
   
	/**
	 * Scans the archive in up to three passes: the first builds resource rows and jar lists, and
	 * later passes attach jars, server protocol zips and proxy configs to rows. ZipInputStreams
	 * only enumerate entries, while contents are read through the ZipFile. Returns null when no
	 * console/deploy_info.xml is present or on any error.
	 */
	public DeployInfoLoader initLoaderFromZip(File zipFiles) {
		cfg.clear();
		castlib.clear();
		packlib.clear();
		DeployInfoLoader loader = null; 
		// Sets serverFile to the scanned archive, so a later backup in importProcess uses this
		// path.
		serverFile  =new File(zipFiles.getAbsolutePath());
		ZipFile zfile = null;
		ZipInputStream zipFile = null;
		ZipInputStream jarZipFile = null;
		ZipInputStream confZipFile = null;
		try {
			zfile = new ZipFile(zipFiles);
			zipFile = new ZipInputStream(new FileInputStream(serverFile));
			ZipEntry fileEntry = null;
			ByteArrayOutputStream outEntry = new ByteArrayOutputStream();
			// First pass over every entry; projectId assigned here applies only to rows created
			// after it is read.
			while ((fileEntry = zipFile.getNextEntry()) != null) {
				// The root element's id attribute becomes projectId; a parse failure is printed
				// and leaves projectId unchanged.
				if (fileEntry.getName().equals("patch_info.xml")) {
					SAXReader reader = new SAXReader();
						try {
						disableExternalEntities(reader);
						Document doc = reader.read(zfile.getInputStream(fileEntry));
						Element root = doc.getRootElement();
						projectId =   root.selectSingleNode("@id").getText(); //工程id
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
				// Resource descriptors are .xml or .pt files under console/ but not under
				// console/config/; config files fall through to the cfg branch below.
				if (fileEntry.getName().startsWith("console/") && (fileEntry.getName().endsWith(".xml") || fileEntry.getName().endsWith(".pt")) && !fileEntry.getName().startsWith("console/config/")) {
					if (fileEntry.getName().equals("console/deploy_info.xml")) {
						 int c = -1;
						 // Reads the current entry of the enumerating stream to its end and builds
						 // the loader from those bytes.
						 while((c= zipFile.read()) != -1){
							   outEntry.write(c);	
						 } 
						 loader = DeployInfoLoader.getInstance(new ByteArrayInputStream(outEntry.toByteArray()));
					} else {
						if (fileEntry.getName().equals("console/projectDesc.xml")) {
							SAXReader reader = new SAXReader();
								try {
								disableExternalEntities(reader);
								Document doc = reader.read(zfile.getInputStream(fileEntry));
								Element root = doc.getRootElement();
								projectId =   root.selectSingleNode("@id").getText(); //工程id
							} catch (Exception e) {
								e.printStackTrace();
							}
						 } else {
							//协议、渠道、平台、模板、服务
							 String xPath = fileEntry.toString();
							// Proxy config descriptors are skipped here and attached to their
							// service.proxy rows in the third pass.
							if(xPath.indexOf("service/proxy/conf/")!=-1){
								continue;
							}
							// The path segments give the type: "console/channel/c1.xml" yields
							// type "channel" and name "c1"; "console/protocol/server/p.xml" (four
							// segments) yields type "protocol.server".
							String[] listInfo = xPath.split("/");
							if (listInfo.length != 0) {
								ImportDataBean bean = new ImportDataBean();
								bean.setProjectid(projectId);
								bean.setResourcePath(xPath);
								// A two-segment path such as "console/x.xml" reaches the else
								// branch and throws on listInfo[1], which aborts the whole scan.
								if (listInfo.length > 3) {//2级主要针对adapter/esb、protocol/client、protocol/server
									bean.setResourceType(listInfo[1] + "." + listInfo[2]);
								} else {
									bean.setResourceType(listInfo[1]);
								}
								Map<String, byte[]> in = new HashMap<String, byte[]>();
								in.put("basexml", input2byte(zfile.getInputStream(fileEntry)));
								// Each row's input map always carries the raw descriptor under
								// "basexml"; the metadata types below add their path or file name
								// and keep the file extension in the resource name.
								if ("mdt".equals(bean.getResourceType())) {
									in.put("xPath", bean.getResourcePath().getBytes());
									bean.setResourceName(listInfo[listInfo.length-1]);
								} else if ("service.definition".equals(bean.getResourceType())) {
									// "service_abc.xml" yields name "abc"; the file name must
									// contain "service_" or indexing throws.
									bean.setResourceName(listInfo[listInfo.length-1].split(".xml")[0].split("service_")[1]);
								} else if("mdt.in".equals(bean.getResourceType())||"mdt.out".equals(bean.getResourceType())){
									bean.setResourceName(listInfo[listInfo.length-1]);
									in.put("xPath", bean.getResourcePath().getBytes());
								}else if("metadatadict".equals(bean.getResourceType())){
									bean.setResourceName(listInfo[listInfo.length-1]);
									in.put("metadatadictFileName", listInfo[listInfo.length-1].getBytes());
								}else{
									// Other types use the file name before ".xml"; a ".pt" file
									// keeps its full name because it has no ".xml" part.
									bean.setResourceName(listInfo[listInfo.length-1].split(".xml")[0]);
								}
								bean.setIn(in);
								tempTableList.add(bean);								
							}
						}
					}
				} else if (fileEntry.getName().startsWith("console/lib") && (!fileEntry.getName().startsWith("console/lib/castRules")) && (!fileEntry.getName().startsWith("console/lib/serviceInterfaces")) && fileEntry.getName().endsWith(".jar") || (fileEntry.getName().startsWith("console/protocol") && fileEntry.getName().endsWith(".jar"))
						|| (fileEntry.getName().startsWith("console/config") && fileEntry.getName().indexOf(".")!=-1) ) {//第三方jar包独立存放
					// Since && binds tighter than ||, this branch takes lib jars outside castRules
					// and serviceInterfaces, any jar under console/protocol, or any console/config
					// entry whose name has a dot. The fourth argument is the second dot-separated
					// piece of the file name, so "x.jar" gives "jar".
					cfg.add(new PublicCfgBean(UUID.randomUUID().toString().replaceAll("-", ""),
							fileEntry.toString().split("/")[fileEntry.toString().split("/").length-1], 
							fileEntry.toString().split("console/")[1], fileEntry.toString().split("/")[fileEntry.toString().split("/").length-1].split("\\.")[1],
							input2byte(zfile.getInputStream(fileEntry)), new Date(), projectId, FacesUtils.getCurrentNode(), PublicCfgBean.RESOURCE_OWNER_COMMON));
				} else if (fileEntry.getName().startsWith("console/lib/castRules") && fileEntry.getName().endsWith(".jar")) {
					// Cast-rule jars are kept apart from cfg under the cast owner constant, and
					// serviceInterfaces jars below under the pack owner constant.
					castlib.add(new PublicCfgBean(UUID.randomUUID().toString().replaceAll("-", ""),
							fileEntry.toString().split("/")[fileEntry.toString().split("/").length-1], 
							fileEntry.toString().split("console/")[1], fileEntry.toString().split("/")[fileEntry.toString().split("/").length-1].split("\\.")[1],
							input2byte(zfile.getInputStream(fileEntry)), new Date(), projectId, FacesUtils.getCurrentNode(),PublicCfgBean.RESOURCE_OWNER_CAST));
				} else if (fileEntry.getName().startsWith("console/lib/serviceInterfaces") && fileEntry.getName().endsWith(".jar")) {
						packlib.add(new PublicCfgBean(UUID.randomUUID().toString().replaceAll("-", ""),
							fileEntry.toString().split("/")[fileEntry.toString().split("/").length-1], 
							fileEntry.toString().split("console/")[1], fileEntry.toString().split("/")[fileEntry.toString().split("/").length-1].split("\\.")[1],
							input2byte(zfile.getInputStream(fileEntry)), new Date(), projectId, FacesUtils.getCurrentNode(), PublicCfgBean.RESOURCE_OWNER_PACK));
				}
			}
			// Attachment passes run only after all rows exist, so lookups in tempTableList see
			// every descriptor of the archive.
			zipFile.closeEntry();

			if (loader != null) {
				jarZipFile = new ZipInputStream(new FileInputStream(serverFile));
				ZipEntry JarEntry = null;
				while ((JarEntry = jarZipFile.getNextEntry()) != null) {
					if (JarEntry.getName().startsWith("console/") && JarEntry.getName().endsWith(".jar")) {
						String xPath = JarEntry.toString();
						String[] listInfo = xPath.split("/");
						if (listInfo.length != 0) {
							//判断服务是否生成jar包
		    				for(ImportDataBean b:tempTableList){
		    					// A jar attaches to the row whose descriptor path matches without
		    					// extension: "console/service/s1.xml" pairs with
		    					// "console/service/s1.jar", stored as "uploadjar". Only the first
		    					// matching row gets it.
		    					if(b.getResourcePath().split(".xml")[0].equals(xPath.split(".jar")[0])){
		    						Map<String, byte[]> in = b.getIn();
		    						in.put("uploadjar", input2byte(zfile.getInputStream(JarEntry)));
		    						b.setIn(in);
		    						break;
		    					}
		    				}
						}
					}
					// Zips under console/protocol/server attach to the protocol.server row whose
					// name appears in square brackets in the zip's base name, keyed by the zip's
					// file name.
					if (JarEntry.getName().startsWith("console/protocol/server") && JarEntry.getName().endsWith(".zip")) {
						String xPath = JarEntry.toString();
						String[] listInfo = xPath.split("/");
						if (listInfo.length != 0) {
							String wsdlName = listInfo[listInfo.length-1];
							// Cuts at the first dot, so "[p1]a.b.zip" gives "[p1]a" and matches
							// row "p1".
							wsdlName = wsdlName.substring(0, wsdlName.indexOf("."));
							for(ImportDataBean b:tempTableList){
								if("protocol.server".equals(b.getResourceType())&&wsdlName.contains("["+b.getResourceName()+"]")){
									Map<String, byte[]> in = b.getIn();
									in.put(listInfo[listInfo.length-1], input2byte(zfile.getInputStream(JarEntry)));
									b.setIn(in);
									break;
								}
						}
						}
					}
				}
				jarZipFile.closeEntry();
				
				confZipFile = new ZipInputStream(new FileInputStream(serverFile));
				ZipEntry confEntry = null;
				while ((confEntry = confZipFile.getNextEntry()) != null) {
					String xPath = confEntry.toString();
					if (xPath.startsWith("console/") && xPath.endsWith(".xml") && xPath.indexOf("service/proxy/conf/")!=-1) {
						String[] listInfo = xPath.split("/");
						if (listInfo.length != 0) {
							for(ImportDataBean b:tempTableList){
								// A proxy config attaches to the service.proxy row whose name plus
								// ".xml" equals the config's file name, stored as "proxyConf".
								if(b.getResourceType().equals("service.proxy")&&(b.getResourceName()+".xml").equals(listInfo[listInfo.length-1])){
									Map<String, byte[]> in = b.getIn();
									in.put("proxyConf", input2byte(zfile.getInputStream(confEntry)));
									b.setIn(in);
									break;
								}
							}
						}
					}
				}
				confZipFile.closeEntry();
			}

			return loader;
		} catch (Exception e) {
			e.printStackTrace();
			Util.showMsg("初始化适配引擎失败：获取部署描述文件异常！");
			return null;
		} finally {
			// All streams and the ZipFile are closed on every path, including the early null
			// return after an exception.
			closeQuietly(confZipFile);
			closeQuietly(jarZipFile);
			closeQuietly(zipFile);
			closeQuietly(zfile);
		}
	}

	/**
	 * Close failures are logged and swallowed so the remaining resources still get closed.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	/**
	 * Deploys the uploaded rows marked "add" through IDEResourceDeployFactory and records each
	 * failed resource in the project log. On full success it marks the project deployed, backs up
	 * the package and refreshes the lists.
	 */
	public void importProcess(ActionEvent e) {
		 
		 // Nothing was uploaded, or every row was removed, so nothing is sent to the factory.
		 if(importTableList == null || importTableList.size()==0){
			Util.showMsg("文件没有上传,请选择文件上传!");
			return;
		 }
		 boolean importResult = true;//导入成功标志位
		 // The factory is shared through getInstance, so setting the three lists replaces whatever
		 // a previous import left there.
		 IDEResourceDeployFactory factory =IDEResourceDeployFactory.getInstance();
		 factory.setCastlib(castlib);
		 factory.setCfg(cfg);
		 factory.setPacklib(packlib);
		
		 //初始化工程，和工程日志
		 if(projectId!=null){
			 // dataBean is prepared here but written to the database only on the success path
			 // below; old log rows for this project and node are cleared before the new attempt.
			 dataBean.setName(projectId);
		     dataBean.setNodeid(FacesUtils.getCurrentNode());
			 dataBean.setState("1");
		     currentnode = FacesUtils.getCurrentNode();
		     ProjectsLogBean b = new ProjectsLogBean();
		     b.setNodeid(FacesUtils.getCurrentNode());
		     b.setProjectid(projectId);
			 dbUtil.deleteProjectLog(b);
		 }
		 
		 // Every row receives the final projectId, covering rows scanned before the descriptor
		 // with the id was read.
		 List<ImportDataBean> deployList = new ArrayList<ImportDataBean>();
		 for (int i=0; i<importTableList.size(); i++) {
			 ImportDataBean info = importTableList.get(i);
			 info.setProjectid(projectId);
			 if("add".equals(info.getResourceCmd())){
				 deployList.add(info);
			 }
		 }
		 // The factory's JSON reply is parsed into RollbackLogInfo; its resource entries are
		 // matched to deployed rows by name.
		 String result =  factory.deployzip(deployList);
		 RollbackLogInfo  info = new Gson().fromJson(result, RollbackLogInfo.class);
		 List<ResourceInfo> resource =info.getResource();
		 for(ImportDataBean idb:deployList){
			 for(ResourceInfo ri:resource){
				 // A row without a same-named entry in the reply keeps its result unset and does
				 // not affect importResult.
				 if(idb.getResourceName().equals(ri.getName())){
					 idb.setDoneResult(ri.getResult());
					 // Any result other than "success" fails the import and logs the row with its
					 // input map so reDoNodtify can replay it.
					 if(!"success".equals(ri.getResult())){
						 importResult = false;
						 dbUtil.addErrorProjectLog(toAddBean(idb, ri.getMessage()));
					 }
				 }
			 }
		 }
		 
		 
		 if(importResult){
			Date date = new Date();
			dataBean.setDplyDate(date);
			dataBean.setState("0");
			// Project state "0" and the deploy date are saved before the backup, so a backup
			// failure still leaves the project marked deployed but skips the refresh.
			dbUtil.updateProject(dataBean);
			//备份
			if (!new BackupUtil().backupFile(serverFile, projectId)) {
	        	if (logger.isDebugEnabled()) {
    				logger.debug("[回滚]保存发布包失败=="+serverFile.getName());
    			}
				Util.showUiMsg("[回滚]保存发布包失败", e);
				return;
	        } else {
	        	if (logger.isDebugEnabled()) {
    				logger.debug("[回滚]保存发布包成功=="+serverFile.getName());
    			}
	        }
			// init must run before init2, which reads the reloaded dataBeans to decide whether to
			// list rollback versions.
			init();
			
			init2();
			Util.showInfoMsg("资源已下发");
		 }
		
	}
	
	/**
	 * Sets rollBackMessage to the newest ".zip" in the backlog folder whose prefix before the
	 * first "-" equals the current node id, or to a not-found text.
	 */
	private void getRollBackFilename() {
		String nodeid = FacesUtils.getCurrentNode();
		File backlog = new File(IDEResourceDeployFactory.BACKLOG);
		boolean backFlag = true;
		// When the folder is missing, listFiles returns null, so this text is the final value.
		if (!backlog.exists()) {
			rollBackMessage = "回滚差异包未找到";
		}
		
		// An existing folder with no files leaves rollBackMessage unchanged.
		if (backlog.listFiles() != null && backlog.listFiles().length >0) {
			long lastTime=0;
			for(File f: backlog.listFiles()) {
				String name = f.getName();
				// A ".zip" name without "-" throws here.
				if (f.getName().endsWith(".zip") && nodeid.equals(f.getName().substring(0, f.getName().indexOf("-")))) {
					// The time sits between the first "(" and the last ")": for "n1-a(5).zip" and
					// "n1-b(9).zip", 9 wins and "n1-b(9).zip" becomes the message.
					long currentTime = Long.parseLong(name.substring(name.indexOf("(")+1, name.lastIndexOf(")")));
					// With >=, among equal times the file listed later wins.
					if (currentTime >= lastTime) {
						backFlag = false;
						rollBackMessage = f.getName();
						lastTime = currentTime;
					}
				}
			}
			if (backFlag) {
				rollBackMessage = "回滚差异包未找到";
			}
		}
	}
	
	/**
	 * Removes checked rows from the upload list and reports their names.
	 */
	public void removeImprotInfo(ActionEvent event) {
		if (!dataSelected(importTableList)) {
			Util.showMsg("请选中删除列！");
			return;
		}
		StringBuffer successInfo = new StringBuffer();
		for (int i=0; i<importTableList.size(); i++) {
			ImportDataBean info = importTableList.get(i);
			if (info.isCheck()) {
				// Decrementing after removal re-examines the element that moved into this index,
				// so adjacent checked rows are all removed.
				importTableList.remove(info);
				i--;
				successInfo.append("["+info.getResourceName()+"]");
			}
		}
		Util.showInfoMsg("删除"+successInfo.toString()+"服务成功 ！");
	}
	
	/**
	 * True when at least one element is checked; elements must be DataObject instances or the cast
	 * throws.
	 */
	private boolean dataSelected(List<?> svcs) {
    	if (svcs != null && svcs.size() > 0) {
    		boolean selected = false;
    		for (int i=0; i<svcs.size(); i++) {
        		DataObject s = (DataObject)svcs.get(i);
        		if (s.isCheck()) {
        			selected = true;
        			break;
        		}
        	}
    		return selected;
    	}
    	return false;
	}
	
	/**
	 * Copies the stream to a byte array in 1 KB chunks; the input stream is left open, and streams
	 * from the ZipFile are released when it closes.
	 */
	public byte[] input2byte(InputStream inStream) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bs = new byte[1024];
		int len = -1;
		while ((len = inStream.read(bs)) != -1) {
			bos.write(bs, 0, len);
		}
		byte[] b = bos.toByteArray();
		bos.flush();
		bos.close();
		return b;
	}

	/**
	 * Turns off loading of external general and parameter entities and of external DTDs before a
	 * reader parses package XML.
	 */
	private static void disableExternalEntities(SAXReader reader) throws SAXException {
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
    
    
	/**
	 * Resets each row's result text to empty.
	 */
	public void clearDoneResult(List<ImportDataBean> list) {
		for (ImportDataBean b:list) {
			b.setDoneResult("");
		}
	}
    
    /**
     * Undeploys delProjectid, or the checked rows when it is empty, then reloads the page and
     * reports successes and failures separately.
     */
    public void delete(ActionEvent event) {
        //删除工程
    	Map<String, Boolean> map= deletePorject(delProjectid);
    	StringBuffer success=new StringBuffer("");
    	StringBuffer failure=new StringBuffer("");
    	for (Map.Entry<String, Boolean> kv : map.entrySet()) {
    		if (kv.getValue()) {
    			success.append("["+kv.getKey()+"]");
    		} else {
    			failure.append("["+kv.getKey()+"]");
    		}
		}
    	
        init();
        init2();
        // The environment-parameter entry is also a map key, so it appears in these messages like
        // a project name.
        if(!success.toString().equals("")) {
        	Util.showInfoMsg("卸载工程[ "+success.toString()+" ]成功");
        }
        if(!failure.toString().equals("")) {
        	Util.showInfoMsg("卸载工程[ "+failure.toString()+" ]失败");
        }
    }
    
    /**
     * Returns a map from project name to undeploy outcome; a project with applications still
     * attached stops the loop and returns the entries gathered so far.
     */
    public Map<String, Boolean> deletePorject(String projectid) {
    	 String currentProjectid ="";
		List<ProjectBean> svcs;
        // A given id becomes a single bean holding only a name; otherwise the checked rows from
        // the list are used.
        if (!Util.isNull(projectid)) {
        	svcs = new ArrayList<ProjectBean>();
        	ProjectBean b = new ProjectBean();
        	b.setName(projectid);
        	svcs.add(b);
        }else {
        	svcs = getSelectedBean();
		}
        
        String proid = null;
        Map<String, Boolean> map= new HashMap<String, Boolean>();
        try{
            Map<String, String> params=new HashMap<String, String>();
            for (ProjectBean bean : svcs) {
                // Recorded before any work so the catch block below can name the project being
                // processed.
                currentProjectid=bean.getProjectid();
                
                //应用非空，不允许删除工程
                proid=bean.getName();
                List<AppBean> list=new ArrayList<AppBean>();
                if(proid!=null&&!"".equals(proid)){
                     params.put("projectid", proid);
                }
                // The params map is shared across iterations, so an empty name reuses the previous
                // project's filter.
                list = aSvc.getAppInfo(params);
                if(list.size()!=0){
                	Util.showInfoMsg("卸载工程前请先删除与该工程对应的应用"+proid);
                	return map;
                }
                // Every undeploy step runs even if an earlier one failed; results are combined
                // afterwards.
                dbUtil.clearLogsAndPublicResources(proid);
                boolean protocolResult = dbUtil.undeployProtocolByProject(bean.getName());
                boolean protocolTypeResult = dbUtil.undeployPTByProject(bean.getName());
                boolean baseResult = dbUtil.undeployBaseSvcByProject(bean.getName());
                boolean bussResult = dbUtil.undeployBussSvcByProject(bean.getName());
                boolean proxyResult = dbUtil.undeployproxySvcByProject(bean.getName());
                boolean channelResult = dbUtil.undeployChannelByProject(bean.getName());
                boolean adapterResult = dbUtil.undeployAdapterByProject(bean.getName());
                boolean cIdentifyResult = dbUtil.undeployIdentifyByProject(bean.getName(), "IN");
                boolean sIdentifyResult = dbUtil.undeployIdentifyByProject(bean.getName(), "OUT");
                boolean cSystemResult = dbUtil.undeploySysByProject(bean.getName(), true);
                boolean sSystemResult = dbUtil.undeploySysByProject(bean.getName(), false);
                boolean dbResourceResult = dbUtil.undeployDBResourceByProject(bean.getName());
                boolean runtimeFileResult = dbUtil.undeployInterface(bean.getName());
                dbUtil.undeployServiceCastResource(bean.getName());     
                dbUtil.undeployServiceInterfaceResource(bean.getName());
                boolean serviceCommonResult = dbUtil.undeployCommonResourceByProject(bean.getName());
                // The two service-resource calls above are not part of this check; all listed
                // results must be true.
                if (protocolResult && baseResult && bussResult && protocolTypeResult
                        && adapterResult && channelResult && proxyResult 
                        && cSystemResult && sSystemResult && cIdentifyResult && sIdentifyResult
                        && cSystemResult && sSystemResult && dbResourceResult && runtimeFileResult 
                        && serviceCommonResult) {

                    // Only after the project record is removed are its rollback files deleted and
                    // success recorded; otherwise the project is kept with state "-1".
                    if (dbUtil.undeployProjectInfo(bean.getName())){
                    	//删除对应的回滚版本
                    	dbUtil.undeployRollBackFile(bean.getName());
                    	map.put(bean.getName(), true);
                    }else {
                    	map.put(bean.getName(), false);
                        bean.setState("-1");
                        dbUtil.updateProject(bean);
                    }
                }else {
                	map.put(bean.getName(), false);
                    bean.setState("-1");
                    dbUtil.updateProject(bean);
                }
                // Clears the project's environment parameters with an empty list; the outcome is
                // stored under one fixed key, so only the last project's result survives.
                boolean saveorupdate = new AppEnvSvc().saveorupdate(new ArrayList<>(), proid);
                if(saveorupdate){
                	map.put("工程环境参数", true);
                }else{
                	map.put("工程环境参数", false);
                }
                
            }
        }catch (Exception e) {
        	// Any exception ends the loop and records failure under the getProjectid value, which
        	// is empty if no bean was reached.
        	map.put(currentProjectid, false);
        }
        return map;
    }
    
    
    /**
     * Replays logged failed resources for the "objectId" project in IMPORTORDER sequence;
     * returning null keeps the current view.
     */
    public String reDoNodtify() {
    	boolean isSuccess = true;
    	String projectid = FacesUtils.getRequestParameter("objectId");
    	// Only logs with operation type "1" are loaded, matching what toAddBean writes.
    	List<ProjectsLogBean> list= dbUtil.getProjectLogByPid(projectid, "1");
    	// Log rows whose type is not in IMPORTORDER are never replayed.
    	for(int i=0;i<ImportConstants.IMPORTORDER.length;i++){//for循环按固定顺序取出，避免出错
    	    for(ProjectsLogBean bean:list){
    	    	if(ImportConstants.IMPORTORDER[i].equals(bean.getResourcetype())){
    	    		List<String> msg = svc.importPackage(toImportBean(bean));
    				// The first message decides success; a success deletes that log row, a failure
    				// adds a row with the new message and time.
    				if(dbUtil.isSuccess(msg.get(0))){
    					dbUtil.deleteProjectLog(bean);	
    				}else{
    					isSuccess = false;
    					String errorMsg = dbUtil.getMsg(msg.get(0));
    					logger.info("----重复下发工程[ "+projectid+" ]的资源类型[ "+bean.getResourcetype()+" ]"
    							+" "+errorMsg);
    					bean.setMsg(errorMsg);
    					bean.setOptdate(new Date());
    					dbUtil.addErrorProjectLog(bean);
    				}
    	    	
    	        }
    	    }
    	}
    	// Any failure leaves the project record untouched and skips the refresh.
    	if(isSuccess){
    		ProjectBean pb = new ProjectBean();
            pb.setName(projectid);
            pb.setNodeid(FacesUtils.getCurrentNode());
            pb.setDplyDate(new Date());
            pb.setState("0");
    		dbUtil.updateProject(pb);
    		Util.showInfoMsg("下发工程[ "+projectid+" ]成功");
    		// This backs up the package from the last upload in this bean, only when that upload
    		// belongs to the redeployed project id.
    		if (serverFile != null && projectid != null && projectid.equals(projectId)) {
    		// The backup uses the file scanned in this bean, so a redeploy from a fresh bean or
    		// another project skips it.
    		if (new BackupUtil().backupFile(serverFile, projectid)) {
    			if (logger.isDebugEnabled()) {
    				logger.debug("[回滚]保存发布包成功=="+serverFile.getName());
    			}
    		} else {
    			if (logger.isDebugEnabled()) {
    				logger.debug("[回滚]保存发布包失败=="+serverFile.getName());
    			}
	        	Util.showInfoMsg("[回滚]保存发布包失败");
	        }
    		}
    		// Refreshes in the order init then init2, as init2 depends on the reloaded project
    		// list.
    		init();
			init2();
    	}else{
    		Util.showMsg("下发工程[ "+projectid+" ]失败");
    	}
		return null;
	}
    
    /**
     * Loads the log rows first so the error page opens with data.
     */
    public String toErrorLog() {
    	 queryErrorLog(null);
    	 return ERRORLOG_PAGE;
    }
   
	/**
	 * Turns a failed row into a project log entry, serialising its input map into the content
	 * bytes so it can be rebuilt later.
	 */
	private ProjectsLogBean toAddBean(ImportDataBean bean,String msg) {
		ProjectsLogBean newBean = new ProjectsLogBean();
		newBean.setName(bean.getResourceName());
		newBean.setNodeid(FacesUtils.getCurrentNode());
		// toImportBean reverses this with bytes2map, so both must use the same FormatHeaderUtilExt
		// format.
		newBean.setContent(FormatHeaderUtilExt.getInstance().map2bytes(bean.getIn()));
		newBean.setResourcetype(bean.getResourceType());
		newBean.setProjectid(bean.getProjectid());
		newBean.setOpttype("1");//add
		newBean.setOptdate(new Date());
		newBean.setMsg(msg);
		return newBean;
	}
	
	/**
	 * Rebuilds a deployable row from a log entry; the log name serves as both name and resource
	 * name.
	 */
	private ImportDataBean toImportBean(ProjectsLogBean bean) {
		ImportDataBean newBean = new ImportDataBean();
		newBean.setName(bean.getName());
		newBean.setResourceName(bean.getName());
		
		newBean.setProjectid(bean.getProjectid());
		newBean.setIn(FormatHeaderUtilExt.getInstance().bytes2map(bean.getContent()));
		newBean.setResourceType(bean.getResourcetype());
		// Always "add", matching the only rows importProcess sends.
		newBean.setResourceCmd("add");
		newBean.setNodeid(bean.getNodeid());
		return newBean;
	}
	
	/**
	 * 回滚方法
	 */
	public synchronized void rollBackProcess() {
		 // Requires exactly one checked rollback entry; zero or several stop with a message.
		 List<RollbackBean> selected =getSelectedList(rollbackList);
		 
		 if(selected.isEmpty()){
			 Util.showMsg("请选中回滚版本！");
			 return;
		 }
		 if(selected.size()>1){
			 Util.showMsg("此操作只针对单条记录");
			 return;
		 }
		//查询查询回滚环境工程对应的应用信息
		   String filename = selected.get(0).toString();
    	   // The selected entry's string form is compared with names in the node's history folder;
    	   // project ids of all entries sorted after it are collected.
    	   File  file= new File(BackupUtil.HIS_BACKUP+File.separator+FacesUtils.getCurrentNode());
    	   List<String> delProjects = new ArrayList<String>();
    	   if(file.exists()) {
    			String[] fileNames = file.list();
    			if (fileNames != null && fileNames.length>0 ) {
    				Arrays.sort(fileNames, new CompareUtil());
    				boolean flag = false;
    				for (String fn:fileNames) {
    					// Entries before and including the selected one are skipped; only those
    					// after it set delProjects.
    					if (flag) {
    						if (fn.indexOf("[") >=0 && fn.indexOf("]") >=0) {
    							String projectid = fn.substring(fn.indexOf("[")+1, fn.indexOf("]"));
    							delProjects.add(projectid);
    						}
    					} else {
    						if (filename.equals(fn)) {
    							flag = true;
    						}
    					}
    				}
    			}
    	   }
    	   // Only the first name in the node's current folder is used, adding its bracketed
    	   // project id.
    	   File cfile = new File(BackupUtil.CURRENT_BACKUP+File.separator+FacesUtils.getCurrentNode());
		   String[] cfileNames = cfile.list();
		   if (cfileNames != null && cfileNames.length>0) {
			   String fn = cfileNames[0];
			   if (fn.indexOf("[") >=0 && fn.indexOf("]") >=0) {
				   String projectid = fn.substring(fn.indexOf("[")+1, fn.indexOf("]"));
				   delProjects.add(projectid);
			   }
		   }
		   // If any collected project still has applications, rollback stops with a message and
		   // nothing is changed.
		   if(delProjects!=null&&!delProjects.isEmpty()){
			   Map<String, String> params=new HashMap<String, String>();
			   List<AppBean> list=new ArrayList<AppBean>();
			   for(String proid:delProjects){
				   if(proid!=null&&!"".equals(proid)){
						 params.put("projectid", proid);
				   }
				   list = aSvc.getAppInfo(params);
		        	
				   if(list.size()!=0){
		            	Util.showInfoMsg("回滚工程前请先删除与工程对应的应用"+proid);
		            	return;
		           }
				}
		   }
		     
    	   IDEResourceDeployFactory factory =IDEResourceDeployFactory.getInstance();
    	   	// The factory receives the same string used for the folder comparison; both outcomes
    	   	// are followed by a full refresh.
    	   	if(factory.rollBack(selected.get(0).toString())){
    	   		Util.showInfoMsg("回滚成功!");
    	   	}else{
    	   		Util.showUiMessage("回滚失败!");
    	   	}
    	    init();
			init2();
         return ;
	}
	/**
	 * Returns the checked entries in list order; an empty or null input gives an empty list.
	 */
	private List<RollbackBean> getSelectedList(
			List<RollbackBean> rollbackList) {
		List list = new ArrayList();
		if(rollbackList==null||rollbackList.size()==0){
			return list;
		}
		for(int  i=0;i< rollbackList.size( );i++){
			RollbackBean g =  rollbackList.get(i);
			if(g.isCheck()){
				list.add(g);
			}
		}
		return list;
	}
}
