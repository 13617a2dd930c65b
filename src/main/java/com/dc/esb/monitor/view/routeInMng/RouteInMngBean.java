/*
 * Backs the JSF pages for adding route-inlet mailboxes. getDataList lazily builds the table from
 * the route-in list. toAddPage sets the current MailBox to either a fresh one marked new or the
 * table row named by the objectId request parameter. save calls addNew only for new objects;
 * addNew validates the fields, rejects addresses already used as inbound queues, creates the
 * mailbox through MailboxSvc and reloads the table. Returning "" keeps the user on the current
 * page.
 */
package com.dc.esb.monitor.view.routeInMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.MailboxSvc;
import com.dc.esb.monitor.impls.util.PAddressUtil;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.Address;

import java.util.List;

import javax.faces.application.FacesMessage;

public class RouteInMngBean {
	public static final MyLog logger = MyLogHelper.getFactory().getLog(RouteInMngBean.class);

	public static final String BEANID = "routeInMngBean";

	public static final String NODEID = "routeIn";

	public static final String LIST_PAGE = "listPage";

	public static final String INFO_PAGE = "infoPage";

	protected DataTable dataList;


	protected MailBox curObject;

	public DataObject newObject() {
		return new MailBox();
	}

	/**
	 * Creates a new box marked as new when none is set, so the form can bind before toAddPage
	 * runs.
	 */
	public MailBox getCurObject() {
		if (curObject == null) {
			curObject = new MailBox();
			curObject.setNewguy(true);
		}
		return curObject;
	}

	/**
	 * An existing box is never saved here: success stays false and the user stays on the page.
	 */
	public String save() {
		boolean success = false;
		try {
			if (curObject.isNewguy()) {
				success = addNew();
			}
		} catch (Exception e) {
			Util.logAndshowUiErrMessage(e);
		}
		if (success)
			return LIST_PAGE;
		else
			return "";
	}

	public String toAddPage() {
		String objId = FacesUtils.getRequestParameter(
				"objectId");
		if (Util.isNull(objId)) {
			curObject = new MailBox();
			curObject.setNewguy(true);
		} else {
			// Needs dataList to exist already, which happens once getDataList has run, and the row
			// must be a MailBox.
			curObject = (MailBox) dataList.getObjectById(objId);
		}
		return INFO_PAGE;
	}

	public String back() {
		return LIST_PAGE;
	}

	/**
	 * The steps run in order: required fields, duplicate check, then the service call; any failure
	 * shows a message and returns false.
	 */
	public boolean addNew() {
		try {
			String msg = validate(curObject);
            if (!Util.isNull(msg)) {
                Util.showUiMessage(msg);
                return false;
            }
            String validMsg = isValid(curObject);
            if(validMsg != null)
            {
                Util.showUiMessage(validMsg);
                logger.error("该地址不能作为路由入口:" + curObject);
                return false;
            }

            MailboxSvc m = new MailboxSvc();
            // A null id means the service refused the mailbox, and its getMessage holds the
            // reason.
            String id = m.addMailBox(curObject.toPAddress(), curObject.getSessionCount(),null);
            if(id == null){
            	Util.showUiMessage(m.getMessage());
				logger.error("removeIPAddress:"+m.getMessage());
				return false;
            }else{
            	curObject.setId(id);
            	Util.showUiMessage("保存成功",
                        FacesMessage.SEVERITY_INFO, null);
            	 // Reloads the table so the new mailbox appears in the list.
            	 dataList.setData(Util.getCommonDataAdpt().getRouteinList());
            	 return true;
            }
           
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error("removeIPAddress:", e);
		}
		return false;
	}

	private String validate(MailBox mailBox){
		
		if(Util.isNull(curObject.getQueueName())){
			return "消息队列名称不能为空!";
		} else {
			if(Util.isNull(curObject.getQueueConnFactory())){
				return "连接工厂不能为空";
			}
			if(Util.isNull(curObject.getProviderURL())){
				return "连接地址不能为空";
			}
			if(Util.isNull(curObject.getJNDIContextFactory())){
				return "JNDI上下文工厂不能为空";
			}
			 
		}
		
		
		
		return null;
	}
    


	public DataTable getDataList() {
		if (dataList == null) {
			dataList = new DataTable() {
				protected void init() {
					super.init();
					
					data =  Util.getCommonDataAdpt().getRouteinList();
				}
			};
		}
		return dataList;
	}

	/**
	 * Rejects the box only when an existing inbound address matches all four of JNDI factory,
	 * provider URL, connection factory and queue name; if any one differs, the box passes.
	 */
	private String isValid(MailBox box)
    {
        List<Address> preMailBox = PAddressUtil.getAllInAddress();
        for(Address mailbox : preMailBox)
        {
            if(mailbox.getJNDIContextFactory().equals(box.getJNDIContextFactory()) && mailbox.getProviderURL().equals(box.getProviderURL())
                    && mailbox.getQueueConnectionFactory().equals(box.getQueueConnectionFactory()) && mailbox.getQueueName().equals(box.getQueueName()))
            {
                return "该地址已经作为接入队列使用，不能作为路由入口";
            }
        }
        return null;
    }

}
