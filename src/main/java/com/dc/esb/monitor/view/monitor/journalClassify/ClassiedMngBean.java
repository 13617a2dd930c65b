/*
 * Manages journal classification rules from a JSF page: listing, adding, editing and deleting
 * them. Each write goes to the database through ClassiedSvc and, if that succeeds, is then
 * announced to the container through doNotify with admin message properties. curObject is the rule
 * being edited, and its newguy flag routes save and editSave to addNew or update; dataBeanList
 * holds the rows last loaded, which validation and row selection read. Deleting takes two steps:
 * Delete gathers the checked rows and registers this bean with ConfirmBean, then delete removes
 * them. After a successful write init rebuilds the working beans and reloads the list.
 */
package com.dc.esb.monitor.view.monitor.journalClassify;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.rest.util.StringUtil;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.faces.event.ActionEvent;

public class ClassiedMngBean extends DataObject implements ICommonAction
{
	public static final String LIST_PAGE = "listPage";
	public static final String ADD_PAGE="addPage";
	
	private String journalOptional;
	private String journalExtends;
	/**
	 * Shared by toAddPage, toEditPage, validate, addNew and update; init replaces it with a fresh
	 * ClassifyBean.
	 */
	public DataObject curObject;
	public DataTable curList;
	public DataObject queryObject;
	public ClassifyBean dataBean;
	/**
	 * Rows from the latest query; validate, getSelectedBean and Delete read their names and check
	 * flags from it.
	 */
	private List<ClassifyBean> dataBeanList;
	/**
	 * Filled by Delete and consumed by delete, so it must be filled before delete runs.
	 */
	private List<ClassifyBean> selectBeanList;
	private DataTable optionalList;
	private DataTable extendsList;
	
	public synchronized ClassifyBean getDataBean() {
		return dataBean;
	}
	public synchronized void setDataBean(ClassifyBean dataBean) {
		this.dataBean = dataBean;
	}

	public synchronized DataTable getOptionalList() {
		return optionalList;
	}
	public synchronized void setOptionalList(DataTable optionalList) {
		this.optionalList = optionalList;
	}
	public synchronized void setExtendsList(DataTable extendsList) {
		this.extendsList = extendsList;
	}

	public ClassiedMngBean()
	{
		init();
	}

	private void init()
	{	
		// Discards any pending edit and query filter, clears the selection and reloads the full
		// list.
		curObject = new ClassifyBean();
		queryObject = new ClassifyBean();
		curList = new DataTable();
		selectBeanList = new ArrayList<ClassifyBean>();
		queryAllData();
	}
	
	public void query(ActionEvent event)
	{
		// Replaces dataBeanList as well, so selection and duplicate checks afterwards only see the
		// filtered rows.
		dataBeanList = ClassiedSvc.query((ClassifyBean)queryObject);
		curList.setData(dataBeanList);
	}

	public synchronized String getJournalOptional() {
		return journalOptional;
	}
	public synchronized void setJournalOptional(String journalOptional) {
		this.journalOptional = journalOptional;
	}
	public synchronized String getJournalExtends() {
		return journalExtends;
	}
	public synchronized void setJournalExtends(String journalExtends) {
		this.journalExtends = journalExtends;
	}
	
	public String toAddPage()
	{
		// Marks the current bean as new so save calls addNew and validate checks the name for
		// duplicates.
		curObject.setNewguy(true);	
		return ADD_PAGE;
	}

	private void queryAllData() {
		// A null filter makes ClassiedSvc query with an empty name and location.
		dataBeanList = ClassiedSvc.query(null);
		curList.setData(dataBeanList);
	}
	
	public synchronized DataObject getCurObject() {
		return curObject;
	}
	
	public synchronized void setCurObject(DataObject curObject) {
		this.curObject = curObject;
	}
	
	public synchronized DataTable getCurList() {
		return curList;
	}
	
	public synchronized void setCurList(DataTable curList) {
		this.curList = curList;
	}
	public synchronized DataObject getQueryObject() {
		return queryObject;
	}
	public synchronized void setQueryObject(DataObject queryObject) {
		this.queryObject = queryObject;
	}
	
	public String save()
	{
		boolean success = false;		
		try
		{
			// A non-null validation message keeps the user on the page by returning an empty
			// outcome.
			if (this.validate() != null)
			{
				return "";
			} 			
			else
			{
				if (curObject.isNewguy())
				{
					success = addNew();
				}
				else
					{
					success = update();
					}
			}
		} 
		catch (Exception e)
		{
			Util.logAndshowUiErrMessage(e);
		}
		
		if (success)
		{
			// Reloads so the list page shows the stored change with fresh beans.
			init() ;
			return LIST_PAGE;
		}
		else
			return "";
	}
	
	public String editSave()
	{
		boolean success = false;		
		try
		{
			// Same routing as save, but validate is not run.
			if (curObject.isNewguy())
			{
				success = addNew();
			} 
			else
			{
				success = update();
			}
		} 
		catch (Exception e)
		{
			Util.logAndshowUiErrMessage(e);
		}
		
		if (success)
		{
			init() ;
			return LIST_PAGE;
		}
		else
			return "";
	}
	
	@Override
	public String validate() {	
		// Each failed check shows its message and overwrites s, so the return value is the last
		// error found, and null only when every check passes.
		String s = curObject.validate();
		if (s != null) Util.showMsg(s);
		
		if(curObject.isNewguy())
		{		
			// Names are compared case-insensitively, and only when adding a rule.
			for(ClassifyBean bean : dataBeanList){
				if(bean.getName().equalsIgnoreCase(curObject.getName())) 
				{
					s = "名称为：" + curObject.getName() + "的流水分类已存在！";
					Util.showMsg(s);
				}
		     }	
	    }

		List<Param> ext = ((ClassifyBean)curObject).getExtendsList().getData();
		// With no extends rows the checks below are skipped and the earlier result stands.
		if(ext == null || ext.isEmpty())
			return s;

		// Rows are reported from 1, so a blank name in the second row gives a message naming row
		// [2]; names and descriptions over 1000 characters are rejected, descriptions only when
		// present.
		for(int i=0;i<ext.size();i++)
		{
			Param param = ext.get(i);
			if(!StringUtil.isNotNull(param.getName()))
			{
				s = "自定义流水信息中第[" + (i+1) + "]行的流水信息名称不能为空!";
				Util.showMsg(s);
			}
			else
			{
				if(param.getName().length() > 1000)
				{
					s = "自定义流水信息中第[" + (i+1) + "]行的流水信息名称长度不能超过1000字符!";
					Util.showMsg(s);
				}
			}
			
			if(StringUtil.isNotNull(param.getDescription()))
			{
				if(param.getDescription().length() > 1000)
				{
					s = "自定义流水信息中第[" + (i+1) + "]行的流水信息描述长度不能超过1000字符!";
					Util.showMsg(s);
				}
			}
		}

		return s;
	}
	
	public boolean addNew() {		
		try
		{
			// Returns true when the insert and the notification both succeed; a non-null message
			// from ClassiedSvc.add or a failed notification shows an error and returns false, and
			// notification runs only after the insert.
			String s = ClassiedSvc.add((ClassifyBean)curObject);
			if(s == null)
			{
				//发布
				String content = this.formatXMLStr((ClassifyBean)curObject);
				// The header marks an admin message that adds the named journal classify rule; the
				// body is the XML from formatXMLStr.
				Properties prop = new Properties();
				prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_JOURNAL_CLASSIFY_RULE");
				prop.setProperty("MXSD_OPERATION", "add");
				prop.setProperty("MXSD_JOURNAL_CLASSIFY_RULEID", ((ClassifyBean)curObject).getName());
				byte[] result = this.doNotify(content.getBytes(), prop,((ClassifyBean)curObject).getLocation());
				if(ESBNotifyHelper.isSuccess(result))
				{
					Util.showOperMessage(curObject.getName(),"流水信息分类",OperateType.ADDSUCCESS, "");						  
				}
				else
				{
					Util.showOperMessage(curObject.getName(),"流水信息分类",OperateType.ADDFAIL, "通知容器失败！");	
					return false;
				}
			}
			else 
			{				
				Util.showOperMessage(curObject.getName(),"流水信息分类",OperateType.ADDFAIL, s);	
				return false;
			}
		}
		catch (Exception  e)
		{
			Util.showOperMessage(curObject.getName(),"流水信息分类",OperateType.ADDFAIL, e.getMessage());	
			e.printStackTrace();	
			return true;
		} 
		return true;
	}
	
	public boolean update() {
		try
		{
			// Mirrors addNew, with the operation set to update.
			String s = ClassiedSvc.update((ClassifyBean)curObject);		
			if(s == null)
			{
				//发布
				String content = this.formatXMLStr((ClassifyBean)curObject);
				Properties prop = new Properties();
				prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_JOURNAL_CLASSIFY_RULE");
				prop.setProperty("MXSD_OPERATION", "update");
				prop.setProperty("MXSD_JOURNAL_CLASSIFY_RULEID", ((ClassifyBean)curObject).getName());
				byte[] result = this.doNotify(content.getBytes(), prop,((ClassifyBean)curObject).getLocation());
				if(ESBNotifyHelper.isSuccess(result))
				{
					Util.showOperMessage(curObject.getName(),"流水信息分类",OperateType.UPDATESUCCESS, "");		
				}
				else
				{
					Util.showOperMessage(curObject.getName(),"流水信息分类",OperateType.UPDATEFAIL, "通知容器失败！");				
					return false;
				}
			}
			else 
			{
				Util.showOperMessage(curObject.getName(),"流水信息分类",OperateType.UPDATEFAIL, s);	
				return false;
			}
		   
			}
			catch (Exception e)
			{e.printStackTrace();				
				Util.showOperMessage(curObject.getName(),"流水信息分类",OperateType.UPDATEFAIL, e.getMessage());	
			return true;
			}
		return true;
	}

	public String toEditPage()
	{
		dataBean = getSelectedBean();
		// getSelectedBean has already shown its own message when it returns null, so a second one
		// follows here.
		if(dataBean == null){
			Util.showMsg("请选择一条记录进行编辑！");
			return "";
		}
		// The selected list row is refreshed and becomes curObject itself, so edits change that
		// same row object.
		dataBean.refresh();
		curObject = dataBean;
		return "addPage";
	}
	
	public ClassifyBean getSelectedBean()
	{
		// Counts checked rows and returns one only when exactly one is checked; for example two
		// checked rows give i = 2, a message and null.
		int i=0;
		ClassifyBean selectbean = null;
		for(ClassifyBean bean : dataBeanList){
			if(bean.isCheck()){
				i++;
				selectbean = bean;
			}
	     }
		if(i==1){
			return selectbean;
		}else{
			Util.showMsg("一次只能编辑一条记录！");
			return null;
		}	
	}
	
	public void Delete(ActionEvent ev){
		
		selectBeanList.clear();
		// Collects every checked row; with none, nothing is registered and only a prompt is shown.
		for(ClassifyBean bean : dataBeanList){
			if(bean.isCheck()){
				selectBeanList.add(bean);
			}
	     }
		if(selectBeanList.size() > 0) ConfirmBean.setExecutor(this);
		else Util.showMsg("请选中要删除的记录");
	}
	
	public String back()
	{
		init();
		return LIST_PAGE;
	}
	
	@Override
	public void delete(ActionEvent  event)
	{ 
		int i=0;
		String name = "";
		for(ClassifyBean bean : selectBeanList){
			// Names are joined with a leading comma, so rows a and b build ",a,b" and substring(1)
			// later shows "a,b".
			name += ("," + bean.getName());
			// Each rule is deleted and then announced with its name as body; the loop stops at the
			// first database or notification failure, with rules earlier in the list already
			// deleted and init not run.
			String s = ClassiedSvc.delete(bean);
			if(s != null)
			{
				i++;
				Util.showOperMessage(bean.getName(),"流水信息分类",OperateType.DELETEFAIL, s);
				return;
			}
			
			//发布
			Properties prop = new Properties();
			prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_JOURNAL_CLASSIFY_RULE");
			prop.setProperty("MXSD_OPERATION", "delete");
			byte[] result = this.doNotify(bean.getName().getBytes(), prop,bean.getLocation());
			if(!ESBNotifyHelper.isSuccess(result))
			{
				Util.showOperMessage(bean.getName(),"流水信息分类",OperateType.DELETEFAIL, "通知容器失败！");				
				return;
			}
		}
		
		// Only reached when every selected rule was deleted and announced.
		selectBeanList.clear();
		init();
		Util.showOperMessage(name.substring(1),"流水信息分类",OperateType.DELETESUCCESS,"");
	}
	
	private String formatXMLStr(ClassifyBean dataBean)
	{
		// Builds the notification body: checked optional fields go in a type 2 Message with prefix
		// MXSD_OPT_, and every extends field in a type 4 Message with prefix MXSD_EXT_. For
		// example one checked optional field preFlowNo and no extends gives
		// <journalClassify><Message type ="2" prefix="MXSD_OPT_"><prop name="preFlowNo"
		// /></Message></journalClassify>; with both lists empty only the outer element remains.
		StringBuffer buffer = new StringBuffer();
		
		List<Param> optlist = dataBean.getOptionalList().getData(); 
		buffer.append("<journalClassify>");
		
		if(optlist!=null && optlist.size() > 0)
		{
			buffer.append("<Message type =\"2\" prefix=\"MXSD_OPT_\">");
			for(Param param : optlist)
			{
				if(param.isCheck()){
					buffer.append("<prop name=\"" + param.getName() + "\" />");
				}
			}
			buffer.append("</Message>");
		}
		
		List<Param> extlist = dataBean.getExtendsList().getData();
		if(extlist!=null && extlist.size() > 0){
			buffer.append("<Message type =\"4\" prefix=\"MXSD_EXT_\">");
			for(Param param : extlist)
			{
				buffer.append("<prop name=\"" + param.getName() + "\" />");
			}
			buffer.append("</Message>");
		}
	    
		buffer.append("</journalClassify>");
		
		return buffer.toString();
	}
	
	private byte[] doNotify(byte[] body, Properties head,String localtion)
	{
		byte[] result = null;
		result = ICompInvoker.SUCCESS;
		
		// Addresses MXSD_DISTINCT_TO to the current out location when localtion is OUT in any
		// letter case, and to the current in location for any other value, null included, then
		// sends through the ManagerFactory manager.
		if("OUT".equalsIgnoreCase(localtion))
		{
			head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurOutLoc());
			result = ManagerFactory.getManager().process(body, head);
			
		}
		else
		{
			head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
			result = ManagerFactory.getManager().process(body, head);
		}
		return result;
	}
}
