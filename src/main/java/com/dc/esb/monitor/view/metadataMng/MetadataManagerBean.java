/*
 * Backs the service list screen for metadata management. A lazily created DataTable loads every
 * service ID through getAll and wraps each one in a ServiceInfo row. query and delete later
 * replace that data. The action methods read the table's selection: editorButton and exportButton
 * need exactly one selected row, build an EditorMetadata or ExportMetadata and return a navigation
 * outcome. broacdcast pushes the selected services, and delete removes them from the database.
 */
package com.dc.esb.monitor.view.metadataMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.service.MetadataManSvc;
import com.dc.esb.monitor.impls.util.MetadataUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;

public class MetadataManagerBean implements ICommonAction{
	private static MyLog log = MyLogHelper.getFactory().getLog(MetadataManagerBean.class);
	public static String NODEID="panelBorderNode5";
	public static String BEANID="metadataManagerBean";
	
	/**
	 * Navigation outcomes returned by the action methods. An empty string is returned instead when
	 * a selection check fails.
	 */
	public static final String LIST_PAGE     = "listPage";     
	public static final String INFO_PAGE     = "infoPage";    
	public static final String IMPORT_PAGE   = "importPage";     
	public static final String EDIT_PAGE     = "editPage";
	public static final String EXPORT_PAGE     = "exportPage";

	private DataTable dataList;
	private String serviceID = "";
	
	
	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}
	
	/**
	 * Wraps each service ID in a ServiceInfo row. On a DBException the error is logged and the
	 * rows gathered so far are returned, which may be an empty list.
	 */
	public List<?> getAll(){
		List<ServiceInfo> serviceList =  new ArrayList<ServiceInfo>();
		MetadataElementManager manager = new MetadataElementManager();
		try {
			List<String> allServiceList = manager.queryAllService();		
			for(String serviceID:allServiceList){
				ServiceInfo info = new  ServiceInfo();
				info.setServiceID(serviceID);
				serviceList.add(info);
			}		
		} catch (DBException e) {
		      if (log.isErrorEnabled()){
		          log.error("服务查询异常！", e);
		      }
		}
		return serviceList;
	}
	
	/**
	 * Created on first call, and its getData calls getAll only while data is null. The loaded list
	 * is then kept until setData replaces it.
	 */
	public DataTable getDataList(){
		if(dataList==null){
			dataList = new DataTable(){
				public List getData(){
					if(data==null){
						data = MetadataManagerBean.this.getAll();
					}
					return data;
				}
			};
		}
		return dataList;
	}
	
	private void clear(){
		serviceID = "";
	}

    /**
     * These are set by importButton, exportButton and editorButton, and read by the pages they
     * lead to.
     */
    private ImportMetadata imp = null;

    private ExportMetadata exp = null;

    private EditorMetadata edit = null;

    public EditorMetadata getEdit() {
        return edit;
    }

    public void setEdit(EditorMetadata edit) {
        this.edit = edit;
    }

    public ExportMetadata getExp() {
        return exp;
    }

    public void setExp(ExportMetadata exp) {
        this.exp = exp;
    }

    public ImportMetadata getImp() {
        return imp;
    }

    public void setImp(ImportMetadata imp) {
        this.imp = imp;
    }

    public String importButton() {
        // ImportMetadata receives this bean. ExportMetadata receives only the service ID.
        imp = new ImportMetadata(this);
        return IMPORT_PAGE;
    }
    
    /**
     * Counts checked rows and returns false only when more than one is checked. Zero or one
     * checked returns true.
     */
    private boolean isOne(List<ServiceInfo> serviceList){
    	int i = 0;
    	for(ServiceInfo info:serviceList){
    		if(info.isCheck()){
    			i++;
    		}
    	}
    	if(i>1){
    		return false;
    	}
    	return true;
    }
    
    public String editorButton() {
        // dataList is read directly here, so getDataList must already have created it, as
        // rendering the table does.
        if(dataList.getSelectedItem().size() == 0){
        	Util.showMsg("请选中要编辑的记录");
        	return "";
        }
        if(dataList.getSelectedItem().size() != 1){
        	Util.showMsg("请选中一条要编辑的记录");
        	return "";
        }
        String serviceId = ((ServiceInfo)dataList.getSelectedItem().get(0)).getServiceID();
        // Unlike ExportMetadata, EditorMetadata is also given this bean.
        edit = new EditorMetadata(serviceId,this);
        return EDIT_PAGE;
    }

    public String exportButton() {
        if(dataList.getSelectedItem().size() == 0){
        	Util.showMsg("请选中要导出的记录");
        	return "";
        }
        if(dataList.getSelectedItem().size() != 1){
        	Util.showMsg("请选中一条要导出的记录");
        	return "";
        }
        String serviceId = ((ServiceInfo)dataList.getSelectedItem().get(0)).getServiceID();
        exp = new ExportMetadata(serviceId);
        return EXPORT_PAGE;
    }
	
	public void query(ActionEvent event){
		MetadataElementManager manager = new MetadataElementManager();		
		try {
			// queryService is given the typed serviceID, and its results replace the table data.
			// On a DBException an error message is shown and the current data is kept.
			List<String> list = manager.queryService(serviceID);
			List<ServiceInfo> serviceList =  new ArrayList<ServiceInfo>();
			for(String serviceId:list){
				ServiceInfo info = new  ServiceInfo();
				info.setServiceID(serviceId);
				serviceList.add(info);
			}
			getDataList().setData(serviceList);
		} catch (DBException e) {
			 Util.logAndshowUiErrMessage("服务查询异常 ！");
		}
	}
	
	public void confirmDelete(ActionEvent ev){
		// When at least one row is selected, this bean is handed to ConfirmBean as the executor.
		if(dataList.getSelectedItem().size() > 0){
			ConfirmBean.setExecutor(this);
		}else{
			Util.showMsg("请选中要删除的记录");
		}	
	}
	
	/**
	 * Only services that MetadataUtil.isSimpleMeta accepts are sent through updateMetadata and
	 * reported as pushed; the others are reported as not pushed.
	 */
	public void broacdcast(ActionEvent event){
		MetadataManSvc manSvc = new MetadataManSvc(); 
		if(dataList.getSelectedItem().size() > 0){
			List<DataObject> list = dataList.getSelectedItem();
			for(DataObject info:list){
				String serviceId = ((ServiceInfo)info).getServiceID();
				if(MetadataUtil.isSimpleMeta(serviceId)){
					// The update is sent with an empty string and null. Each selected service gets
					// its own pushed or not-pushed message.
					manSvc.updateMetadata(serviceId, "", null);
					Util.showMsg("服务"+serviceId+"已下发！\n");
				}else{
					Util.showMsg("服务"+serviceId+"未下发！\n");
				}	
			}
		}else{
			Util.showMsg("请选中要下发的记录");
		}
	}
	
    public void delete(ActionEvent event){
        MetadataElementManager manager = new MetadataElementManager();
        StringBuffer successInfo = new StringBuffer();
        // Only selected rows that are also checked are removed. Their IDs build up as, for
        // example, "[A][B]".
        for(DataObject info:dataList.getSelectedItem()){
        	if(info.isCheck()){
        	    String serviceId = ((ServiceInfo)info).getServiceID();
        		try{        	
        			manager.removeMetadataElementFromDB(serviceId);
        			successInfo.append("["+serviceId+"]");
        		}catch(Exception e){
        		    if (log.isErrorEnabled()){
        		    	log.error("删除服务异常!", e);
        		    }
        		    // If a removal fails, the error is logged and any earlier successes are
        		    // reported before the error message. The method then returns without reloading
        		    // the table.
        		    if(successInfo.length()>0){
        		    	Util.showInfoMsg("删除"+successInfo.toString()+"服务成功 ！");
        		    }
        		    Util.logAndshowUiErrMessage("删除["+serviceId+"]服务异常 ！");
                    return;
        		}
        		
        	}
        }
        Util.showInfoMsg("删除"+successInfo.toString()+"服务成功 ！");
        // After every removal succeeds, the table data is reloaded from getAll so the deleted
        // services disappear.
        this.getDataList().setData(getAll());
    }
    
    /**
     * Returns the outcome for the service list page.
     */
    public String back(){
    	return LIST_PAGE;
    }
}
