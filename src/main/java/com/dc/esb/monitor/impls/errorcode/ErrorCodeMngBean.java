/*
 * Backs the error code management screen. It builds a table of ten rows per page from the cached
 * codes, adds placeholder rows in memory, and saves or deletes them through ErrorCodeSvc,
 * rebuilding the table after each write. In the constructor, QueryPage.setParent calls lockAll
 * before reload sets canbeModified back to true, so the table is editable once construction ends.
 */
package com.dc.esb.monitor.impls.errorcode;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ErrorCode;
import com.dc.esb.monitor.impls.errorcode.mould.ErrorCodeTable;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;

public class ErrorCodeMngBean implements ICommonAction {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ErrorCodeMngBean.class);
	private QueryPage queryPage;
	private ErrorCodeTable errorCodeTable;
	private boolean dirty;
	private DataObject curObject;
	private boolean canbeModified;
    public static final String BEANID = "errorCodeMngBean";
    public static final String NODEID = "ecCfgNode";

    public ErrorCodeMngBean() {
        Util.map_node_bean.put(NODEID, BEANID);
        queryPage = new QueryPage("");
        queryPage.setParent(this);
        reload();
    }

    void reload(){
        // Each new ErrorCodeSvc marks the shared factory dirty, so this call always rereads the
        // database.
        ErrorCodeSvc svc = new ErrorCodeSvc();
        List<ErrorCode> list = svc.getErrorCodes();
        errorCodeTable = new ErrorCodeTable(list);
        errorCodeTable.setPageSize(10);
    	setDirty(false);
        setCanbeModified(true);
    }

	// always resets the flag, whatever is passed in
	private void setDirty(boolean dirty) {
		this.dirty = false;
	}
	
	public boolean isDirty(){
		return dirty;
	}
	
	public DataTable getDataList() {
		return errorCodeTable;
	}
	
	public DataObject newObject(){
		// Placeholder row with literal text and the new flag set, which sets it apart from loaded
		// rows, whose flag the factory sets to false.
		ErrorCode shell = new ErrorCode();
		shell.setErrorCode("ErrorCode");
		shell.setDescription("Description");
		shell.setNewguy(true);
		return shell;
	}
	
	public boolean addParam(ActionEvent e){
		// The row is only added to the in-memory table, and nothing reaches the database until
		// save.
		curObject = newObject();
		((ErrorCodeTable)getDataList()).add(curObject);
		Util.showInfoMsg("新增成功!");
		return true;
	}
	
	/**
	 * 确认删除
	 * @param event
	 */
	public void confirmDelete(ActionEvent event){
        if(log.isDebugEnabled()){
            log.debug("Remove an ExceptionProcess Configuration");
        }
		// Collects checked rows, and when there are any, hands this bean and a prompt with their
		// count to ConfirmBean.setExecutor.
		List<ErrorCode> list = new ArrayList<ErrorCode>();
		List<ErrorCode> allList = getDataList().getData();
		for (ErrorCode bean : allList) {
			if(bean.isCheck()){
				list.add(bean);
			}
		}
		if(list == null || list.size() < 1){
			Util.showMsg("未选中任何配置");
			return;
		}
		if(list != null && ConfirmBean.setExecutor(this, "确认删除选中的[" + list.size()+"]条配置")){
		}
	}
    public void save(ActionEvent e){
    	List<ErrorCode> newList = ((ErrorCodeTable)getDataList()).getNewItems();
    	String name = "";
        if(newList != null && newList.size() > 0){
        	for (ErrorCode ec : newList) {
        		// Each code adds a leading comma, which substring(1) removes below: codes A and B
        		// give ",A,B", then "A,B".
        		name += ","+ec.getErrorCode();
			}
            ErrorCodeSvc svc = new ErrorCodeSvc();
            // svc.add stops at the first code it cannot insert, so codes earlier in the list may
            // already be stored when it reports failure.
            boolean flag = svc.add(newList);
            if(!flag){
                Util.showOperMessage(name.substring(1), "异常码配置", OperateType.ADDFAIL, svc.getMessage());
            }else{
                Util.showOperMessage(name.substring(1), "异常码配置", OperateType.ADDSUCCESS, "");
            }
            if(log.isDebugEnabled()) {
            	log.debug("添加错误码:"+newList.size());
            }
        }else{
            if(log.isDebugEnabled()) {
            	log.debug("没有任何新增错误码");
            }
            Util.showMsg("没有任何新增错误码");
        }
        // Runs in every case and builds a new table from the database, which drops any unsaved
        // placeholder rows.
        reload();
    }

	public boolean isRef(String errorCode) {
		return false;
	}

    public QueryPage getQueryPage() {
        if(queryPage==null){
            queryPage = new QueryPage("");
            queryPage.setParent(this);
        }

        return queryPage;
    }

    public void setQueryPage(QueryPage queryPage) {
        this.queryPage = queryPage;
    }

    @Override
    public void delete(ActionEvent e) {
        // Only checked rows are deleted. Unlike add, the service tries every row and reports how
        // many were deleted and how many failed.
        List<ErrorCode> list = getDataList().getData();
        List<ErrorCode> list2 = new ArrayList<ErrorCode>();
        String name = "";
        if(list != null && list.size() > 0){
            for (ErrorCode ec : list) {
                if(ec.isCheck()){
                	list2.add(ec);
                    name += ","+ec.getErrorCode();
                }
            }
        }
        ErrorCodeSvc svc = new ErrorCodeSvc();
        boolean flag = false;
        if(list2 != null && list2.size()>=1){
        	if(svc.delete(list2)){
        		Util.showOperMessage(name.substring(1), "异常码配置", OperateType.DELETESUCCESS, "");
        		flag = true;
        	}else{
        		Util.showOperMessage(name.substring(1), "异常码配置", OperateType.DELETEFAIL, svc.getMessage());
        		flag = false;
        	}
            // The table is rebuilt only when something was selected, so after an empty selection
            // the rows and checks stay as they are.
            reload();
        }else{
        	Util.showMsg("未选中任何配置");
        }
        return;
    }

	public void lockAll() {
        setCanbeModified(false);
	}

    public boolean isCanbeModified() {
        return canbeModified;
    }

    private void setCanbeModified(boolean canbeModified) {
		this.canbeModified = canbeModified;
	}

}
