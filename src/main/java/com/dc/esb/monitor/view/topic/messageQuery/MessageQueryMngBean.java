/*
 * Backs the store-and-forward message pages: a paged list of main messages fetched through
 * TopicUtil.getQuerySfMessage, and a detail view of sub-messages fetched through
 * TopicUtil.getQuerySfMessageDetail. The two tables share state through curid and queryObj.
 * toViewPage stores the selected id from the request, the detail table loads rows for that id the
 * first time it is read, and back clears both so the next detail view loads fresh. Resend goes
 * over HTTP through TopicUtil. Stopping a forward builds an admin request and hands it to
 * ManagerFactory's manager, addressed to the sub-message's node.
 */
package com.dc.esb.monitor.view.topic.messageQuery;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.icesoft.faces.component.datapaginator.DataPaginator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class MessageQueryMngBean {
	/**
	 * Rows of the list page; it starts empty and is replaced wholesale by query, pageListener and
	 * back, each fetching one page from the backend.
	 */
	private DataTable dataList;
    /**
     * Id of the row picked on the list page, read from the objectId request parameter; it keys the
     * detail query, the resend call and the sub-message lookup in stopForward.
     */
    private String curid;
	private DataObject queryObj;//查询对象
	private DataTable subDataList;
	
	public DataTable getSubDataList() {
		if(subDataList==null){
			// The detail rows are fetched once, on the first getData call, and then cached in the
			// table. Only back, which drops the whole table, makes the next view fetch again for a
			// new curid.
			subDataList = new DataTable(){
				@Override
				public List getData() {
					if(this.data == null){
						this.data = getAllSubData();
						
					}
					return data;
				}};
		}
		return subDataList;
	}
	public void setSubDataList(DataTable subDataList) {
		this.subDataList = subDataList;
	}
	/**
	 * @param dataList the dataList to set
	 */
	public void setDataList(DataTable dataList) {
		this.dataList = dataList;
	}

	/**
	 * @return the dataList
	 */
	public DataTable getDataList() {
		if(dataList==null)
			dataList = new DataTable(){
				@Override
				public List getData() {
					if(this.data == null){
						this.data = new ArrayList();
					}
					return data;
				}};
		return dataList;
	}
	//查询所有的所有
	private List getAll(){
		TopicUtil um =  new TopicUtil();
		return um.getQuerySfMessage(null,1);
	}
	
	private List getAllSubData(){
		TopicUtil um =  new TopicUtil();
		return um.getQuerySfMessageDetail(curid);
	}
	//查询
	public void query(ActionEvent event) {
		FacesContext context = FacesContext.getCurrentInstance();
		UIComponent    component = event.getComponent();
		//查询条件
		String id = ((MessageBean)queryObj).getPubjourid();
		TopicUtil um =  new TopicUtil();
		{
			dataList.getData().add(new ArrayList());
			dataList.setData(um.getQuerySfMessage(id,1));	
		}
		
		
		if(dataList.getData().size()==0){
			FacesMessage msg = new FacesMessage("没有查询到匹配记录！");
    		context.addMessage(component.getClientId(context), msg);
		}
	}
	
	/**
	 * Refetches the page chosen on the paginator with the same pubjourid filter; an empty id makes
	 * TopicUtil send no condition, so all messages are paged.
	 */
	public void pageListener(ActionEvent e){
		String id = "";
		if(this.queryObj!=null)
			id = ((MessageBean)queryObj).getPubjourid();
		DataPaginator clicked = (DataPaginator) e.getComponent();
                
        int currentPage = clicked.getPageIndex();
         
        int pages = clicked.getPageCount();
        int first = clicked.getFirstRow();
        
        dataList.setData(new TopicUtil().getQuerySfMessage(id,currentPage));

	}
	
	 /**
	  * Returns the infoPage outcome; curid must be set before getSubDataList is called so that the
	  * lazy load uses the new id.
	  */
	 public String toViewPage(){
        curid =  FacesUtils.getRequestParameter("objectId");
        subDataList = this.getSubDataList();
        return "infoPage";
    }
	 /**
	  * Clears the detail state, then reloads page 1 of the list with the current filter before
	  * returning the listPage outcome.
	  */
	 public String back(){
		 subDataList = null;
		 curid = null;
		 String id = this.queryObj==null ? "": ((MessageBean)queryObj).getPubjourid();
		 dataList.setData(new TopicUtil().getQuerySfMessage(id,1));
		 return "listPage";
	 }
	public void setCurid(String curid) {
		this.curid = curid;
	}
	public String getCurid() {
		return curid;
	}
	
	/**
	 * @param queryObj the queryObj to set
	 */
	public void setQueryObj(DataObject queryObj) {
		this.queryObj = queryObj;
	}
	/**
	 * @return the queryObj
	 */
	public DataObject getQueryObj() {
		if(this.queryObj==null)
			this.queryObj = new MessageBean();
		return queryObj;
	}
	/**
	 * The reply is JSON whose header carries status and message. Status "0" counts as success; any
	 * other status is shown with the header message appended.
	 */
	public void resend() {
		TopicUtil um =  new TopicUtil();
		String msg =um.Resend(curid);
		String status = JSONObject.fromObject(JSONObject.fromObject(msg).get("header")).getString("status").toString();
		String message = JSONObject.fromObject(JSONObject.fromObject(msg).get("header")).getString("message").toString();
		if("0".equals(status)){
			Util.showUiMessage("重发成功!",FacesMessage.SEVERITY_INFO,null);
		}else{
			Util.showUiMessage("重发失败!原因:"+message,FacesMessage.SEVERITY_INFO,null);
		}
	}
	
	/**
     * 手动触发消息重发
     */
    private String doNotify(String subid){
        // Looks up the sub-message's node in the loaded detail table, so subDataList must hold a
        // row with this id. The subid goes into a string field of length 10 and is packed to
        // bytes, and the headers route it to that node as a resend admin message. A reply equal to
        // SUCCESS or FAILED maps to the matching text; null or any other reply is reported as no
        // response from the node.
        String forwardnode =((SubMessageBean)subDataList.getObjectById(subid)).getDefautlNode();
        if(CommonValidator.isNull(forwardnode)){
            return "转发节点不能为空!";
        }
        CompositeData cd = new CompositeData();
        Field subidField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        subidField.setValue(subid);
        cd.addField("subid", subidField);
        byte[] req = new NewConvertUtil().pack(cd);
        Properties appHeaders = new Properties();
        appHeaders.setProperty("MXSD_DISTINCT_TO", forwardnode);
        appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "STOREFORWARD");
        appHeaders.setProperty("MXSD_OPERATOR_TYPE", "resend");
        byte[] ret = ManagerFactory.getManager().process(req, appHeaders);
        String mssage="";
        if(ret!=null && Arrays.equals(ICompInvoker.SUCCESS, ret)){
            mssage="消息重发成功";
        }else if(ret!=null && Arrays.equals(ICompInvoker.FAILED, ret)){
            mssage="消息重发失败";
                
        }else{
            mssage="消息重发失败,节点无响应:"+forwardnode;
        }
        return mssage;
    }
    
    /**
     * Finds the detail row whose id equals curid. If none is found, or its status is already
     * FAILED or SUCCESS, only a stopped message is shown and no request is sent.
     */
    public void stopForward() {
    	SubMessageBean cuurSubMessage = null;
        for(Object obj:this.getSubDataList().getData()){
            SubMessageBean subMessage = (SubMessageBean) obj;
            if(StringUtils.equals(subMessage.getId(), curid))
            {
                 cuurSubMessage = subMessage;
                 break;	
            }
        };
        if(cuurSubMessage == null || "FAILED".equals(cuurSubMessage.getMessagestatus()) || "SUCCESS".equals(cuurSubMessage.getMessagestatus()))
        {
        	Util.showUiMessage("消息重发已停止",FacesMessage.SEVERITY_INFO,null);
			return;
        }
    	String msg = this.doNotifyStopForward(curid);
		Util.showUiMessage(msg, FacesMessage.SEVERITY_INFO,
				null);
	}
    
    /**
     * 手动停止消息重发	
     */
    private String doNotifyStopForward(String subid){
    	String forwardnode =((SubMessageBean)subDataList.getObjectById(subid)).getDefautlNode();
        if(CommonValidator.isNull(forwardnode)){
            return "转发节点不能为空!";
        }

        CompositeData cd = new CompositeData();
        Field subidField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        subidField.setValue(subid);
        cd.addField("subid", subidField);
        byte[] req = new NewConvertUtil().pack(cd);
        Properties appHeaders = new Properties();
        appHeaders.setProperty("MXSD_DISTINCT_TO", forwardnode);
        appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "STOREFORWARD");
        appHeaders.setProperty("MXSD_OPERATOR_TYPE", "stop");
        byte[] ret = ManagerFactory.getManager().process(req, appHeaders);
        String mssage="";
        if(ret!=null && Arrays.equals(ICompInvoker.SUCCESS, ret)){
        	mssage="消息重发停止成功";
        }else if(ret!=null && Arrays.equals(ICompInvoker.FAILED, ret)){
        	mssage="消息重发停止失败";
        }else{
        	mssage="消息转发停止失败,节点无响应:"+forwardnode;
        }
        return mssage;
    }
	
	
}
