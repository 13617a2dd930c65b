/*
 * Backs a page that edits one project's environment entries. The list is loaded lazily through
 * AppEnvSvc for the project id, then rows are added or removed in memory. On save, the list goes
 * as JSON to the current inbound and outbound container locations, and it is persisted only if
 * both answer. refresh drops the list, so the next read reloads it.
 */
package com.dc.esb.monitor.view.configMng.appenvMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

import javax.faces.event.ActionEvent;

public class AppEnvMng implements ICommonAction {
	public static final MyLog logger = MyLogHelper.getFactory().getLog(AppEnvMng.class);
	protected DataTable dataList;
	private String projectId;

	public AppEnvMng() {
		// Reads the project id from the existing HTTP session; passing false means no new session
		// is created here.
		this.projectId=(String)FacesUtils.getHttpSession(false).getAttribute("projectid");
	}
	
	public AppEnvMng(String projectId) {
		this.projectId = projectId;
		
	}
	/**
	 * When loading fails, data stays null and getData returns null, so the next call tries the
	 * query again.
	 */
	public DataTable getDataList() {
		if (dataList == null) {
			dataList = new DataTable() {
				@Override
				public List getData() {
					if (data == null) {
						try {
							data = new AppEnvSvc().getEnv(projectId);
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
		return dataList;
	}
	

	/**
	 * Uses dataList directly, so getDataList must have run first. With 3 rows and page size 10 the
	 * new row goes to index 3; with 12 rows it goes to index 9, the last slot of the first page.
	 */
	public void addParam(ActionEvent e) {
		
        int size = dataList.getData().size();
        int pageSize  = dataList.getPageSize();
        int addPosition = size < pageSize ? size : pageSize - 1;
        EnvBean env = new EnvBean();
        dataList.getData().add(addPosition,env);
        
	}
	/**
	 * The decrement after a removal keeps the row that shifted into slot i from being skipped.
	 */
	public void deleteParam(ActionEvent e) {
		List<EnvBean> ps = dataList.getData();
		for (int i = 0; i < ps.size(); i++) {
			EnvBean p = ps.get(i);
			if (p.isCheck()) {
				ps.remove(i);
				i--;
			}
		}
	}
	/**
	 * Both locations are notified before either answer is checked. The database is written only
	 * when neither returns an error message.
	 */
	public void save(ActionEvent e) {
		//去当前node集群获取配置的lcoation
		String in = notifyContainer(dataList.getData(), projectId, GlobalParam.getInstance().getCurInLoc());
		String out = notifyContainer(dataList.getData(), projectId, GlobalParam.getInstance().getCurOutLoc());
		if(in!=null){
			Util.showUiMessage(in);
			return;
		}
		if(out!=null){
			Util.showUiMessage(out);
			return;
		}
		boolean saveorupdate = new AppEnvSvc().saveorupdate(dataList.getData(),projectId);
		if(saveorupdate){
			Util.showInfoMsg("更新成功");
		}else{
			Util.showUiMessage("更新失败");
		}
		
	}
	
	public void refresh(ActionEvent event) {
	    dataList=null;
	} 
	
	@Override
	public void delete(ActionEvent event) {
	} 
	
	/**
	 * Returns null when the container sent any reply, whatever its contents, and an error text
	 * when the reply is null. Only Expose-marked EnvBean fields go into the UTF-8 JSON body, and
	 * the headers route it as an UPDATE_APPENV admin message to the given location.
	 */
	public String notifyContainer(List<EnvBean> list,String projectid,String location){
		String mssage=null;
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.setPrettyPrinting().disableHtmlEscaping().create();
		String json = gson.toJson(list);
		byte[] req = null;
		try {
			req = json.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
		Properties appHeaders = new Properties();
		appHeaders.setProperty("MXSD_DISTINCT_TO", location);
		appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		appHeaders.setProperty("MXSD_PROJECT", projectid);
		appHeaders.setProperty("MXSD_NODEID", FacesUtils.getCurrentNode());
		appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_APPENV");
		byte[] ret = ManagerFactory.getManager().process(req, appHeaders);
		if (ret == null) {
			mssage="通知容器失败,容器无响应:"+location;
		}
		return  mssage; 
	}

}
