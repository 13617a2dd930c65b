/*
 * Backs a JSF form for creating one exception-handling configuration. The page edits the bean held
 * as the parent's current object and collects condition rows in a paged table, uploaded XML/XSD
 * files, and cached drop-down lists of channels, services and error codes. save() checks the bean,
 * folds the rows into an xpath expression and the file paths into the bean, and passes it to
 * ExceptionMaintainSvc. On success it marks the parent dirty, reloads the parent's list and
 * navigates to the list page. setParent must be called before any action or getter that reads the
 * current object.
 */
package com.dc.esb.monitor.view.exceptionprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ExceptionBean;
import com.dc.esb.monitor.impls.beans.IExceptionBean;
import com.dc.esb.monitor.impls.service.ExceptionMaintainSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.exceptionprocess.comps.SimpleDataSelect;
import com.icesoft.faces.component.inputfile.InputFile;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

public class NewPage extends Page {

    private final static MyLog log = MyLogHelper.getFactory().getLog(NewPage.class);

    /**
     * Navigation outcome that save returns after a successful add; every failure returns "" so the
     * form stays shown.
     */
    public static final String LIST_PAGE = "listPage";

    private ExceptionManagerBean parent;
    private String useBaseSvcs;
    private String useXmlFile;
    private String useSdo;

    /**
     * Percent complete of the upload in progress, refreshed by fileUploadProgress.
     */
    protected int fileProgress;
    protected InputFile xmlFile;
    protected InputFile xsdFile;

    protected EPConditionTable params;
    
    private SimpleDataSelect errSvcList;
    
    private SimpleDataSelect chList;
    
    private SimpleDataSelect svcList;
    
    private SimpleDataSelect errorCodeList;

    private String currentLocation;

    public NewPage(String pagePath) {
        super(pagePath);
    }

    /**
     * Only checks that a configuration is being edited: returns false with an info message when
     * there is no parent or no current object, otherwise true.
     */
    public boolean deleteParam(javax.faces.event.ActionEvent e) {
        if (parent == null || parent.getCurObject() == null) {
            Util.showInfoMsg("无效的异常处理配配置");
            return false;
        }
        return true;
    }

    public boolean addParam(javax.faces.event.ActionEvent e) {
        if (parent == null || parent.getCurObject() == null) {
            Util.showInfoMsg("无效的异常处理配置");
            return false;
        }
        int dataSize = this.getParams().getData().size();
        int pageSize = this.getParams().getPageSize();
        
        // Appends while the current page still has room, otherwise takes the page's last slot;
        // with pageSize 10, dataSize 4 gives index 4 and dataSize 12 gives index 9.
        int addPosition = (dataSize < pageSize) ? dataSize : (pageSize -1);
        getParams().add(addPosition, new KeyValuePare());
        return true;
    }

    public String save() {
        if (parent == null || parent.getCurObject() == null) {

            Util.showMsg("无效的异常处理配置");
            return "";
        }
        ExceptionBean bean = (ExceptionBean) parent.getCurObject();
        // validate must run before mergeFiles, because mergeFiles dereferences the InputFile
        // components and their files, which validate has checked for null.
        if (validate(bean)) {
            this.mergeParams(bean);
            this.mergeFiles(bean);
            boolean flag = ExceptionMaintainSvc.getInstance().addExceptionConfig(bean);

            if (!flag) {

                Util.showOperMessage("渠道：" + bean.getChannelid() + ",服务：" + bean.getServiceid(),
                        "异常处理维护", OperateType.ADDFAIL, ExceptionMaintainSvc.getInstance().getMessage());
                return "";
            }
            Util.showOperMessage("渠道：" + bean.getChannelid() + ",服务：" + bean.getServiceid(),
                    "异常处理维护", OperateType.ADDSUCCESS, "");
            // Marking the parent dirty and reloading lets the list page that LIST_PAGE leads to
            // show the new entry.
            parent.setDirty(true);
            parent.reloadConfigurations();
            return LIST_PAGE;
        } else {
            Util.showMsg("无效的异常处理配置");
            return "";
        }
    }

    /**
     * Channel, service, error code and extend contents must all be non-null and non-empty, and
     * type must be non-null. Type "xml" or "sdo" (any case) also needs an uploaded XML file, and
     * "sdo" additionally needs an XSD file.
     */
    private boolean validate(ExceptionBean bean) {

        if (bean.getChannelid() == null || "".equalsIgnoreCase(bean.getChannelid()))
            return false;
        if (bean.getServiceid() == null || "".equalsIgnoreCase(bean.getServiceid()))
            return false;
        if (bean.getErrorcode() == null || "".equalsIgnoreCase(bean.getErrorcode()))
            return false;
        if (bean.getExtendContents() == null || "".equalsIgnoreCase(bean.getExtendContents()))
            return false;
        if (bean.getType() == null)
            return false;
        if ((bean.getType().equalsIgnoreCase("xml") || bean.getType().equalsIgnoreCase("sdo"))
                && (xmlFile == null || xmlFile.getFile() == null))
            return false;
        if (bean.getType().equalsIgnoreCase("sdo") && (xsdFile == null || xsdFile.getFile() == null))
            return false;

        return true;
    }

    /**
     * Stores absolute paths of the uploaded files: the XML path for types xml and sdo, and the XSD
     * path only for sdo.
     */
    private void mergeFiles(ExceptionBean bean) {
        if (bean.getType().equalsIgnoreCase("xml") || bean.getType().equalsIgnoreCase("sdo")) {
            File iXmlFile = xmlFile.getFile();
            bean.setXmlFileName(iXmlFile.getAbsolutePath());
        }
        if (bean.getType().equalsIgnoreCase("sdo")) {
                File iXsdFile = xsdFile.getFile();
                bean.setXsdFileName(iXsdFile.getAbsolutePath());
        }
    }

    /**
     * Builds one "xpath:key=value;" segment per table row, so rows (a,1) and (b,2) give
     * "xpath:a=1;xpath:b=2;". An empty list sets an empty expression, while a null list leaves the
     * bean's expression unchanged.
     */
    private void mergeParams(ExceptionBean bean) {
        List<KeyValuePare> list = this.getParams().getData();
        if (list != null) {
            StringBuffer sb = new StringBuffer();
            for (KeyValuePare kvp : list) {
                String key = kvp.getKey();
                String value = kvp.getValue();
                sb.append("xpath:").append(key).append("=").append(value).append(";");
            }
            bean.setExpr(sb.toString());
        }
    }

    public void setParent(ExceptionManagerBean parent) {
        this.parent = parent;
    }

    /**
     * Returns "false" only when the current type is "service" (any case), and "true" for every
     * other type including null. getUseXmlFile and getUseSdo follow the same pattern. All three
     * dereference parent and its current object, so both must be set.
     */
    public String getUseBaseSvcs() {
        String type = ((IExceptionBean) parent.getCurObject()).getType();
        if (type == null)
            return "true";
        else if (type.equalsIgnoreCase("service"))
            return "false";
        else
            return "true";
    }

    public String getUseXmlFile() {
        String type = ((IExceptionBean) parent.getCurObject()).getType();
        if (type == null)
            return "true";
        else if (type.equalsIgnoreCase("xml") || type.equalsIgnoreCase("sdo"))
            return "false";
        else
            return "true";
    }

    public String getUseSdo() {
        String type = ((IExceptionBean) parent.getCurObject()).getType();
        if (type == null)
            return "true";
        else if (type.equalsIgnoreCase("sdo"))
            return "false";
        else
            return "true";
    }

    public void setFileProgress(int fileProgress) {
        this.fileProgress = fileProgress;
    }

    public int getFileProgress() {
        return fileProgress;
    }

    /**
     * The event source is the InputFile doing the upload, and its file info supplies the
     * percentage.
     */
    public void fileUploadProgress(EventObject event) {
        InputFile ifile = (InputFile) event.getSource();
        fileProgress = ifile.getFileInfo().getPercent();
    }

    public void setXmlFile(InputFile xmlFile) {
        this.xmlFile = xmlFile;
    }

    public void setXsdFile(InputFile xsdFile) {
        this.xsdFile = xsdFile;
    }

    public InputFile getXmlFile() {
        return xmlFile;
    }

    public InputFile getXsdFile() {
        return xsdFile;
    }

    /**
     * Created lazily with an EPConditionDS data service, so addParam and mergeParams always get a
     * table.
     */
    public EPConditionTable getParams() {
        if (params == null) {
            params = new EPConditionTable();
            params.setDataService(new EPConditionDS());
        }
        return params;
    }

    public void setParams(EPConditionTable params) {
        this.params = params;
    }

    /**
     * Keeps the InputFile component that fired the event, so validate and mergeFiles can later
     * read its uploaded file.
     */
    public boolean xmlFile(javax.faces.event.ActionEvent e) {
        InputFile f = (InputFile) e.getSource();
        if(log.isInfoEnabled()){
            log.info("XML File:" + f);
        }
        this.setXmlFile(f);
        return true;
    }

    public boolean xsdFile(javax.faces.event.ActionEvent e) {
        InputFile f = (InputFile) e.getSource();
        if(log.isInfoEnabled()){
            log.info("XSD File:" + f);
        }
        this.setXsdFile(f);
        return true;
    }

    /**
     * Starts from the inner base services and appends external services that are not yet present,
     * keeping first-seen order. For a current object whose location is not ESB_PUBLIC_SVC (any
     * case), only that location is added. Otherwise, including when there is no parent or no
     * current object, the current in-location, the current out-location and ESB_PUBLIC_SVC are
     * added. The result is cached until changeLocation clears it.
     */
    public SimpleDataSelect getErrSvcList() {
       
        if(errSvcList == null ){
            
            List<String> innerBase = ServiceUtil.getInnerBaseServices();
            if(parent!= null && parent.getCurObject() != null && !parent.getCurObject().getLocation().equalsIgnoreCase("ESB_PUBLIC_SVC")){
                
                List<String> extBase = ServiceUtil.getExtServices(parent.getCurObject().getLocation());
                
                for(String map : extBase){
                    if(innerBase.contains(map))
                        continue;
                    innerBase.add(map);
                }
            }else{
                String[] locations =  { GlobalParam.getInstance().getCurInLoc(), GlobalParam.getInstance().getCurOutLoc(), "ESB_PUBLIC_SVC"};
                int size = locations.length;
                for (int i=0;i<size;i++){
                    
                    List<String> extBase = ServiceUtil.getExtServices(locations[i]);
                    for(String map : extBase){
                        if(innerBase.contains(map))
                            continue;
                        innerBase.add(map);
                    }   
                }
            }
            List<KeyValuePare> list = new ArrayList<KeyValuePare>();
            for(String svc : innerBase){
                list.add(new KeyValuePare(svc, svc));
            }
            errSvcList = new SimpleDataSelect(list);
        }
        return errSvcList;
    }
    
    /**
     * Lists the services of the current out-location, then "DEFAULT", then that location's proxy
     * services. Each name serves as both key and label, and the list is cached until
     * changeLocation clears it.
     */
    public SimpleDataSelect getSvcList() {
        
        if(svcList!=null)
            return svcList;
        
        List<String> bsSvcs = ServiceUtil.getSvcListByLocation(GlobalParam.getInstance().getCurOutLoc());
        bsSvcs.add("DEFAULT");
        
        List<KeyValuePare> list = new ArrayList<KeyValuePare>();
        for(String svc : bsSvcs){
            list.add(new KeyValuePare(svc, svc));
        }
        List<String> svcs2 = ServiceUtil.getProxyServices(GlobalParam.getInstance().getCurOutLoc());
        if(svcs2 != null && svcs2.size()>0){
            for(String svc : svcs2){
                list.add(new KeyValuePare(svc, svc));
            }
        }
        svcList = new SimpleDataSelect(list);
        
        return svcList;
    }
    
    /**
     * Drops the two service lists so their getters rebuild them for the new location, then copies
     * the location onto the edited bean; the channel and error-code lists stay cached.
     */
    public void changeLocation(ValueChangeEvent event){
        this.errSvcList = null;
        this.svcList = null;
        this.setCurrentLocation((String)event.getNewValue());
        parent.getCurObject().setLocation(this.getCurrentLocation());
    }
    
    /**
     * Channels of the current in-location plus "DEFAULT", built once and kept for the page's life.
     */
    public SimpleDataSelect getChList() {
        if(chList == null){
            List<String> bsSvcs = ServiceUtil.getChannelList(GlobalParam.getInstance().getCurInLoc());
            bsSvcs.add("DEFAULT");
            
            List<KeyValuePare> list = new ArrayList<KeyValuePare>();
            for(String svc : bsSvcs){
                list.add(new KeyValuePare(svc, svc));
            }
            chList = new SimpleDataSelect(list);
        }

        return chList;
    }
    
    public SimpleDataSelect getErrorCodeList() {

        // Reloads whenever the cached list is missing or its dictionary is empty, so an empty load
        // is tried again on the next access.
        if(errorCodeList == null || errorCodeList.getDictionary().size() < 1){
            
            errorCodeList = ExceptionManagerBean._loadErrorCodeList();
            
        }
        return errorCodeList;
    }
    
    public void setCurrentLocation(String currentLocation) {
        this.currentLocation = currentLocation;
    }


    public String getCurrentLocation() {
        return currentLocation;
    }
}
