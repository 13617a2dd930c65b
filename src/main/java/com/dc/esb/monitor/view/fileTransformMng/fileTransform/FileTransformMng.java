/*
 * Backs a JSF page that lists, adds, edits, deletes, starts and stops file-transfer tasks stored
 * through MyBatis sessions, and sends each change to every container location returned by
 * LocationUtil. The list in dataBeans is loaded on construction and reloaded by init after
 * successful saves and deletes. The form record lives in dataBean, and dbBean holds the copy last
 * written. Each write commits its own session before notifyLocation packs the first bean of a list
 * into a Properties message and sends it through the admin manager, one call per location.
 * Selection flags on the listed beans drive edit, delete, start and stop.
 */
package com.dc.esb.monitor.view.fileTransformMng.fileTransform;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import org.apache.ibatis.session.SqlSession;

@SuppressWarnings("all")
public class FileTransformMng implements ICommonAction {

	private static final MyLog logger = MyLogHelper.getFactory().getLog(FileTransformMng.class);
	/**
	 * Admin sub type placed in the header of every container notification built by
	 * doNotifyLocation.
	 */
	private static final String FTPTRANSFORM = "FILETRANSFORM";
	
	/**
	 * Navigation outcomes returned by the action methods; when an action does not succeed it
	 * returns the empty string instead.
	 */
	public static final String LIST_PAGE = "listPage";
	public static final String INFO_PAGE = "infoPage";
	
	/**
	 * Only stored and exposed for the page; nothing in this class pages the list.
	 */
	private int pageSize = 10;
	/**
	 * Record edited on the info page; its newguy flag tells save whether to insert or update.
	 */
	private FileTransformDataBean dataBean;
	private FileTransformDataBean queryBean;
	/**
	 * Copy of dataBean written by the last addNew or update and then sent to the containers.
	 */
	private FileTransformDataBean dbBean;
	/**
	 * Rows currently shown; also the source for the duplicate-name check and for every
	 * selection-based action.
	 */
	private List<FileTransformDataBean> dataBeans;
	
	public FileTransformMng() {
		init();
	}
	
	/**
	 * Replaces the query and form beans and reloads the full list, so each call discards
	 * selections and unsaved form input.
	 */
	protected void init() {
		queryBean = new FileTransformDataBean();
		dataBean = new FileTransformDataBean();
		dataBeans = new ArrayList<FileTransformDataBean>();		
		
		queryAllData();
	}
	
	/**
	 * Passes a null name to the getAllFTPTransform statement to load every task. If the query
	 * throws, the error is only logged and dataBeans keeps its previous list, which is the empty
	 * list when called from init.
	 */
	private void queryAllData() {
		SqlSession session = null;
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", null);
			session = DAOFactory.getInstance().getSqlSession();
			dataBeans = session.selectList("getAllFTPTransform", map);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (null != session) {
				session.close();
			}
		}		
	}
	
	public void query(ActionEvent ev) {
		// An empty name falls back to loading every task.
		if (queryBean.getName().equals("")) {
			queryAllData();
			return;
		}
		SqlSession session = null;
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("taskName", queryBean.getName());
			session = DAOFactory.getInstance().getSqlSession();
			dataBeans = session.selectList("getFTPTransformByName", map);
			// Clears the selection flags on the freshly loaded rows.
			for (FileTransformDataBean item : dataBeans) {
				item.setSelected(false);
			}			
			if (0 == dataBeans.size()) {
				Util.showMsg("没有查询到匹配记录！");
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			Util.showMsg("初始化 查询失败!");
		} finally {
			if (null != session) {
				session.close();
			}
		}
	}
	
	/**
	 * Keeps any existing dataBean and only marks it as new, so save will insert it.
	 */
	public String toAddPage() {
		if (null == dataBean) {
			dataBean = new FileTransformDataBean();
		}
		dataBean.setNewguy(true);
		return INFO_PAGE;
	}
	
	public String save() {
		boolean success = false;
		try {
			// validate returns null when the record passes; any message keeps the user on the
			// form.
			if (null == validate()) {
				if (dataBean.isNewguy()) {
					success = addNew();
				} else {
					success = update();
				}	
			} else {
				return "";
			}
		} catch (Exception e) {
			Util.logAndshowUiErrMessage(e);
		}
		// On success, init reloads the list and clears the form before the list page is shown.
		if (success == true) {
			init();
			return LIST_PAGE;
		} else {
			return "";
		}
	}
	
	/**
	 * The insert is committed before any container is notified. A failed insert rolls back, shows
	 * a message and returns false. Once the insert is committed the method returns true even if
	 * some or all notifications fail, because those failures only produce per-location messages.
	 */
	protected boolean addNew() {
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		try {			
			dbBean = new FileTransformDataBean();
			dataBean.valueCopy(dbBean);
			session.insert("addFTPTransform", dbBean);
			session.commit();
		} catch (Exception e) {
			session.rollback();
			Util.showUiMessage("保存失败");
			e.printStackTrace();
			return false;
		} finally {
			if (null != session) {
				session.close();
			}
		}
		
		try {
			List<FileTransformDataBean> arrDbBean = new ArrayList<FileTransformDataBean>();
			arrDbBean.add(dbBean);
			// Each location gets its own insert notification. A reply that Util.isNull reports as
			// null counts as that location failing, and the loop continues with the remaining
			// locations.
			List<String> location = LocationUtil.getLocationList(1);
			byte[] rest = null;
			for (int k = 0; k < location.size(); k++) {
				rest = notifyLocation(arrDbBean, "insert", location.get(k));
				if (Util.isNull(rest)) {
					Util.showMsg("通知容器[" + location.get(k) + "]失败!");
				}
			}
			Util.showInfoMsg("保存成功!");  
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Follows the same sequence as addNew, using the updateFTPTransform statement and an update
	 * notification. It commits first, then notifies every location, and returns true after a
	 * committed write whatever the notification results.
	 */
	protected boolean update() {
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		try {			
			dbBean = new FileTransformDataBean();
			dataBean.valueCopy(dbBean);
			session.update("updateFTPTransform", dbBean);
			session.commit();
		} catch (Exception e) {
			session.rollback();
			Util.showUiMessage("更新失败");
			e.printStackTrace();
			return false;
		} finally {
			if (null != session) {
				session.close();
			}
		}
		
		try {
			List<FileTransformDataBean> arrDbBean = new ArrayList<FileTransformDataBean>();
			arrDbBean.add(dbBean);
			List<String> flowLocation = LocationUtil.getLocationList(1);
			byte[] rest = null;
			for (int k = 0; k < flowLocation.size(); k++) {
				rest = notifyLocation(arrDbBean, "update", flowLocation.get(k));
				if (Util.isNull(rest)) {
					Util.showMsg("通知容器[" + flowLocation.get(k) + "]失败!");
				}
			}
			Util.showInfoMsg("保存成功!");  
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return true;
	}
	
	/**
	 * getSelectedBean requires exactly one selected row. That row object itself becomes the form
	 * bean, so edits change the listed instance until init reloads the list.
	 */
	public String toEditPage() {
		dataBean = getSelectedBean();
		if (dataBean != null) {
			dataBean.setNewguy(false);
			return INFO_PAGE;
		} else {
			return "";
		}
	}
	
	public String validate() {
		String s = "";
		// Duplicate names are checked only for new records, case-insensitively against the loaded
		// list. For example, a new "Daily" clashes with an existing "DAILY". Edits skip this
		// check.
		if (dataBean.isNewguy()) {
			for (FileTransformDataBean bean : dataBeans) {
				if (bean.getName().equalsIgnoreCase(dataBean.getName())) {
					s = "同名称的任务已存在！";
					Util.showUiMessage(s);
					return s;
				}
			}
		}
		// The bean's own checks decide the final result, and null from them means the record is
		// valid.
		s = dataBean.validate();
		if (null != s) {
			Util.showUiMessage(s);
		}
		return s;
	}
	
	/**
	 * Counts the rows whose selected flag is set and also sets check on each of them. Exactly one
	 * row is returned; zero rows or several rows show a message and return null.
	 */
	private FileTransformDataBean getSelectedBean() {
		int i = 0;
		FileTransformDataBean selectbean = null;
		for (FileTransformDataBean bean : dataBeans) {
			if (bean.getSelected() == true) {
				bean.setCheck(true);
				i++;
				selectbean = bean;
			}
		}
		if (i == 1) {
			return selectbean;
		} else if (i > 1) {
			Util.showMsg("一次只能编辑一条记录！");
			return null;
		} else {
			Util.showMsg("请选择编辑的记录！");
			return null;
		}
	}
	
	/**
	 * Deletes every selected row, each in its own session.
	 */
	public void confirmDelete(ActionEvent ev) {
		int i = 0;
		boolean isFlag = false;
		SqlSession session = null;
		try {
			for (FileTransformDataBean item : dataBeans) {
				if (item.getSelected()) {
					i = i + 1;
					// 关闭上一条记录使用的会话
					if (null != session) {
						session.close();
					}
					session = DAOFactory.getInstance().getSqlSession();					
					Map<String, String> map = new HashMap<String, String>();
					map.put("name", item.getName());
					session.delete("deleteFTPTransform", map);
					
					FileTransformDataBean ftd = new FileTransformDataBean();
					item.valueCopy(ftd);
					List<FileTransformDataBean> arrFlowCtrl = new ArrayList<FileTransformDataBean>();
					arrFlowCtrl.add(ftd);

					List<String> flowLocation = LocationUtil.getLocationList(1);
					byte[] rest = null;
					int count = 0;
					StringBuffer msg = new StringBuffer();
					for (int k = 0; k < flowLocation.size(); k++) {
						rest = notifyLocation(arrFlowCtrl, "delete", flowLocation.get(k));
						if (Util.isNull(rest)) {
							msg.append("  通知容器[" + flowLocation.get(k) + "]失败!");
						} else {
							count++;
						}
					}
					
					// The delete is committed only if at least one location acknowledged it. With
					// three locations where one fails, count is 2, so the row is deleted and the
					// failed location is reported. If all three fail, the delete is rolled back.
					if (count != 0) {
						session.commit();
						isFlag = true;
					} else {
						session.rollback();
					}
					
					if (!msg.toString().equals("")) {
						Util.showMsg(msg.toString());
					}
				}
			}
			
			// The list is reloaded only when at least one row was actually deleted.
			if (isFlag == true) {
				init();
				Util.showInfoMsg("删除成功！");
			}
		} catch (Exception e) {
			// An exception stops the loop, so rows after the failing one are left untouched. The
			// user message is shown only when error logging is enabled.
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage(), e);
				Util.showMsg("删除第" + (i + 1) + "个出现错误");
			}
		} finally {
			if (null != session) {
				session.close();
			}
		}
	}
	
	/**
	 * Requires exactly one selected row before anything is written.
	 */
	public void startConfig(ActionEvent ev){
		List<FileTransformDataBean> selectedDataBeans = new ArrayList<FileTransformDataBean>();
		for(FileTransformDataBean tempBean : this.dataBeans){
			if(tempBean.getSelected()){
				selectedDataBeans.add(tempBean);				
			}
		}
		if(selectedDataBeans.size() < 1){
			Util.showMsg("请选中要需要启动的任务");
			return;
		}
		if(selectedDataBeans.size() > 1){
			Util.showMsg("此操作只针对单条记录");
			return;
		}
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		try {
			List<String> flowLocation = LocationUtil.getLocationList(1);
			byte[] rest = null;
			// For each location, status "1" is written and committed before that location is
			// notified, so the stored status stays "1" even if the notification fails.
			for (int k = 0; k < flowLocation.size(); k++) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", selectedDataBeans.get(0).getName());
				map.put("status", "1");
		        session.update("updateFTPTransformStatus", map);
		        session.commit();
		        
		        rest = notifyLocation(selectedDataBeans, "START", flowLocation.get(k));
				if (Util.isNull(rest)) {
					Util.showMsg("启动任务[" + flowLocation.get(k) + "]失败!");
				} else {
					Util.showInfoMsg("启动任务[" +  flowLocation.get(k) + "]成功!");
					// After a successful notification the selected bean is marked started and the
					// list is reloaded. The loop still uses the same selectedDataBeans for the
					// remaining locations.
					for (FileTransformDataBean bean : selectedDataBeans) {
						bean.setStatus("1");
					}
					queryAllData();
				}	
			}

		} catch (Exception e) {
			session.rollback();
			Util.showUiMessage(e.getMessage());			
			logger.error(e);
		} finally {
			if (null != session) {
				session.close();
			}
		}
	}
	
	/**
	 * Works like startConfig: exactly one selected row is required, and for each location status
	 * "0" is written and committed before a STOP notification.
	 */
	public void stopConfig(ActionEvent ev){
		List<FileTransformDataBean> selectedDataBeans = new ArrayList<FileTransformDataBean>();
		for(FileTransformDataBean tempBean : this.dataBeans){
			if(tempBean.getSelected()){
				selectedDataBeans.add(tempBean);				
			}
		}
		if(selectedDataBeans.size() < 1){
			Util.showMsg("请选中要需要停止的任务");
			return;
		}
		if(selectedDataBeans.size() > 1){
			Util.showMsg("此操作只针对单条记录");
			return;
		}
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		try {
			List<String> flowLocation = LocationUtil.getLocationList(1);
			byte[] rest = null;
			for (int k = 0; k < flowLocation.size(); k++) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", selectedDataBeans.get(0).getName());
				map.put("status", "0");
		        session.update("updateFTPTransformStatus", map);
		        session.commit();
		        
		        rest = notifyLocation(selectedDataBeans, "STOP", flowLocation.get(k));
				if (Util.isNull(rest)) {
					Util.showMsg("停止任务[" + flowLocation.get(k) + "]失败!");
				} else {
					Util.showInfoMsg("停止任务[" +  flowLocation.get(k) + "]成功!");
					for (FileTransformDataBean bean : selectedDataBeans) {
						bean.setStatus("0");
					}
					queryAllData();
				}	
			}
		} catch (Exception e) {
			session.rollback();
			Util.showUiMessage(e.getMessage());			
			logger.error(e);
		} finally {
			if (null != session) {
				session.close();
			}
		}
	}
	
	public FileTransformDataBean getDataBean() {
		return dataBean;
	}

	public void setDataBean(FileTransformDataBean dataBean) {
		this.dataBean = dataBean;
	}

	public FileTransformDataBean getQueryBean() {
		return queryBean;
	}

	public void setQueryBean(FileTransformDataBean queryBean) {
		this.queryBean = queryBean;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * Reloads the list and resets the form, discarding any unsaved input, before returning to the
	 * list page.
	 */
	public String back() {
		init();
		return LIST_PAGE;
	}
	
	/**
	 * Builds drop-down items from getAllServiceSystem with a blank first entry, so three systems
	 * give four items.
	 */
	public List<SelectItem> getServiceSystemItems() {
		List<String> list = this.getAllServiceSystem();
		List<SelectItem> channelSystemItems = new ArrayList<SelectItem>(list.size());
		channelSystemItems.add(new SelectItem(""));
		for (Iterator<String> itr = list.iterator(); itr.hasNext();) {
			channelSystemItems.add(new SelectItem(itr.next()));
		}
		return channelSystemItems;
	}
	
	/**
	 * Loads system names with realchannel set to false. On a query error the error is logged and
	 * an empty list is returned.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<String> getAllServiceSystem() {
		List<String> result = new ArrayList<String>();
		SqlSession session = null;
		try {
			Map map = new HashMap();
			map.put("realchannel", "false");
			session = DAOFactory.getInstance().getSqlSession();
			result = session.selectList("getAllServiceSystem", map);
			if (result != null) {
				return result;
			}
			return result;
		} catch (Exception e) {
			logger.error(e);
			return result;
		} finally {
			if (null != session) {
				session.close();
			}
		}
	}
	
	/**
	 * Like getServiceSystemItems, adds a blank first entry, here over the service names.
	 */
	public List<SelectItem> getServiceItems() {
		List<String> list = this.getAllService();
		List<SelectItem> channelSystemItems = new ArrayList<SelectItem>(list.size());
		channelSystemItems.add(new SelectItem(""));
		for (Iterator<String> itr = list.iterator(); itr.hasNext();) {
			channelSystemItems.add(new SelectItem(itr.next()));
		}
		return channelSystemItems;
	}
	
	/**
	 * Queries getServiceOrChannel with type SERVICE for the node FacesUtils reports as current.
	 * Errors yield an empty list.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<String> getAllService() {
		List<String> result = new ArrayList<String>();
		SqlSession session = null;
		try {
			Map map = new HashMap();
			map.put("type", "SERVICE");
			map.put("nodeid", FacesUtils.getCurrentNode());
			session = DAOFactory.getInstance().getSqlSession();
			result = session.selectList("getServiceOrChannel", map);
			if (result != null) {
				return result;
			}
			return result;
		} catch (Exception e) {
			logger.error(e);
			return result;
		} finally {
			if (null != session) {
				session.close();
			}
		}
	}
	
	/**
	 * Unlike the other item lists, no blank entry is added, so the items hold only channel names.
	 */
	public List<SelectItem> getChannelItems() {
		List<String> list = this.getAllChannel();
		List<SelectItem> channelSystemItems = new ArrayList<SelectItem>(list.size());
		for (Iterator<String> itr = list.iterator(); itr.hasNext();) {
			channelSystemItems.add(new SelectItem(itr.next()));
		}
		return channelSystemItems;
	}
	
	/**
	 * Runs the same statement as getAllService, with type CHANNEL.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<String> getAllChannel() {
		List<String> result = new ArrayList<String>();
		SqlSession session = null;
		try {
			Map map = new HashMap();
			map.put("type", "CHANNEL");
			map.put("nodeid", FacesUtils.getCurrentNode());
			session = DAOFactory.getInstance().getSqlSession();
			result = session.selectList("getServiceOrChannel", map);
			if (result != null) {
				return result;
			}

			return result;
		} catch (Exception e) {
			logger.error(e);
			return result;
		} finally {
			if (null != session) {
				session.close();
			}
		}
	}

	public FileTransformDataBean getDbBean() {
		return dbBean;
	}

	public void setDbBean(FileTransformDataBean dbBean) {
		this.dbBean = dbBean;
	}

	public List<FileTransformDataBean> getDataBeans() {
		return dataBeans;
	}

	public void setDataBeans(List<FileTransformDataBean> dataBeans) {
		this.dataBeans = dataBeans;
	}
	
	/**
	 * Returns the JVM default time zone on every call.
	 */
	public TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}
	
	/**
	 * Hour choices "0" to "23", giving 24 items without leading zeros.
	 */
	public List<SelectItem> getDefaultHour() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < 24; i++) {
			list.add(String.valueOf(i));
		}
		List<SelectItem> cs = new ArrayList<SelectItem>(list.size());
		for (Iterator<String> itr = list.iterator(); itr.hasNext();) {
			cs.add(new SelectItem(itr.next()));
		}
		return cs;
	}
	
	/**
	 * Minute choices "0" to "59", giving 60 items.
	 */
	public List<SelectItem> getDefaultMinute() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < 60; i++) {
			list.add(String.valueOf(i));
		}
		List<SelectItem> cs = new ArrayList<SelectItem>(list.size());
		for (Iterator<String> itr = list.iterator(); itr.hasNext();) {
			cs.add(new SelectItem(itr.next()));
		}
		return cs;
	}

	/**
	 * Builds the message body from the first bean and sends it to one location. A null body from
	 * getContainerRequest is passed on as it is.
	 */
	private byte[] notifyLocation(List<FileTransformDataBean> arrDbBean, String method, String location) {
		byte[] body = getContainerRequest(arrDbBean, method);
		return doNotifyLocation(location, body, method);
	}

	/**
	 * The header marks the message as an admin message of the file-transfer sub type, addresses it
	 * to the single location and carries method as the operation. The manager's reply bytes are
	 * returned for the caller's null check.
	 */
	private byte[] doNotifyLocation(String location, byte[] body, String method) {
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", FTPTRANSFORM);
		prop.setProperty("MXSD_DISTINCT_TO", location);
		prop.setProperty("MXSD_OPERATOR_TYPE", method);

		return ManagerFactory.getManager().process(body, prop);
	}
	
	//extend ICommonAction
	@Override
	public void delete(ActionEvent event) {
	}
	
	//组装通知容器的请求报文
	public byte[] getContainerRequest(List<FileTransformDataBean> arrDbBean, String method) {
		// Only the first bean of the list is sent, so an empty list throws. Properties rejects
		// null values, so every field set directly must be non-null. Only systemId is mapped to an
		// empty string when null, and firstTime must be set because its getTime is read.
		Properties body = new Properties();
		body.setProperty("TABLEPROTYPE", method);
		body.setProperty("name", arrDbBean.get(0).getName());
		body.setProperty("status", arrDbBean.get(0).getStatus());
		body.setProperty("firstTime", String.valueOf(arrDbBean.get(0).getFirstTime().getTime()));
		body.setProperty("period", arrDbBean.get(0).getPeriod());
		body.setProperty("hostName", arrDbBean.get(0).getHostName());
		body.setProperty("port", String.valueOf(arrDbBean.get(0).getPort()));
		body.setProperty("userName", arrDbBean.get(0).getUserName());
		body.setProperty("password", arrDbBean.get(0).getPassword());
		body.setProperty("destPath", arrDbBean.get(0).getDestPath());
		body.setProperty("remotePath", arrDbBean.get(0).getRemotePath());
		body.setProperty("split", String.valueOf(arrDbBean.get(0).isSplit()));
		// The split processor and tag are sent only when split is on.
		if(arrDbBean.get(0).isSplit()){
			String splitProcessor = arrDbBean.get(0).getSplitProcessor();
			body.setProperty("splitProcessor",splitProcessor);
			body.setProperty("splitTag",arrDbBean.get(0).getSplitTag());
		}
		body.setProperty("matchRule", arrDbBean.get(0).getMatchRule());
		body.setProperty("fileMatchImpl", arrDbBean.get(0).getFileMatchImpl());
		body.setProperty("transfer", arrDbBean.get(0).getTransfer());
		body.setProperty("channelId", arrDbBean.get(0).getChannelId());
		body.setProperty("serverId", arrDbBean.get(0).getServerId());
		body.setProperty("notifySys", String.valueOf(arrDbBean.get(0).isNotifySys()));
		body.setProperty("systemId", arrDbBean.get(0).getSystemId() == null ? "" : arrDbBean.get(0).getSystemId());
		body.setProperty("endDo", arrDbBean.get(0).getEndDo());
		body.setProperty("saveToFile", String.valueOf(arrDbBean.get(0).isSaveToFile()));
		// localPath is sent only when saveToFile is on.
		if(arrDbBean.get(0).isSaveToFile()){
			body.setProperty("localPath", arrDbBean.get(0).getLocalPath());
		}
		try {
			// Packs the properties as UTF-8. On an IOException the trace is printed and null is
			// returned as the body.
			return TokenTools.unpackProps(body, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
