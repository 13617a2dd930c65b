/*
 * Backs the UDDI connector page of protocol management. It keeps the UDDI-type protocols loaded
 * through ProtocolBindSvc, the selected or new protocol, and flags that choose between the select
 * view and the add view. showAddPage starts a new protocol and setName selects a listed one. save
 * validates and stores the protocol, queues a binding update, reloads the list and returns to the
 * select view.
 */
package com.dc.esb.monitor.view.protocol;

import com.dc.esb.monitor.impls.ActionBean;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.DataChangeManager;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Pages;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adaptor.ProtocolMngAdaptor;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

public class UDDIBean extends Pages { //按钮控制，主要控制页面呈现内容
	private List<Protocol> list; //协议列表

	private Protocol uddiProtocol; //选择更新的协议

	private boolean showSelectPage = true; //是否显示选择页面

	private boolean showAddPage = false; //是否显示添加协议页面

	private ProtocolBindSvc bindSvc;
	
	/**
	 * The first page is set before the list loads; the list is fetched here and again only at the
	 * end of save.
	 */
	public UDDIBean(){

		pagesPath = "/WEB-INF/includes/esbconsole/configMng/protocolmng/UDDI";

		firstPage = new Page(pagesPath+"/main.jspx");

		toFirstPage();
		
		bindSvc = new ProtocolBindSvc();
        
        list = bindSvc.getProtocolList("UDDINodeServiceConnector");
		
		
	}
	


	/**
	 * Starts a protocol of the UDDI connector type and swaps the select view for the add view.
	 */
	public void showAddPage() {
		uddiProtocol = new Protocol();
		uddiProtocol.setType("UDDINodeServiceConnector");
		showAddPage = true;
		showSelectPage = false;
	}

	public void showSelectPage() {

		if (uddiProtocol == null) {
			showSelectPage = false;
		}
		uddiProtocol = null;
		
		showAddPage = false;
		showSelectPage = true;
	}

	/**
	 * The parser's transform and validate run first: a thrown exception's message counts as the
	 * error, and a null result means the input is valid. Validation and update errors are shown as
	 * UI messages. In every case the list is reloaded and the select view restored.
	 */
	public void save() {
		ProtocolMngAdaptor adaptor = new ProtocolMngAdaptor();

		String res = null;
		try { //对输入框进行检查
			res = BindParserFactory.getInstance().getParser("UDDINodeServiceConnector").
			validate(BindParserFactory.getInstance().getParser("UDDINodeServiceConnector").transform(uddiProtocol));
		} catch (Exception e) {
			res = e.getMessage();
		}
		
		if (res == null) {
			res = adaptor.update(uddiProtocol);
			if (res == null) {
				DataChangeManager.firePropertyChange("protocolMngBean");

				previousPage(null);
				
				Util.showUiMessage("保存成功", FacesMessage.SEVERITY_INFO, null);
				
				// On success, a DUMMY_SVC service is pushed as an update-binding action; it
				// carries the binding that ProtocolManager holds for the saved protocol's ID, not
				// the edited object.
				ProtocolManager manger = ProtocolManager.getInstance();
                AbstractService obj = new AbstractService();
                obj.setName("MXSD_DUMMY_SVC");
                obj.setProtocolBind(manger.getProtocol(uddiProtocol.getID()));
                obj.setLocation(GlobalParam.getInstance().getCurOutLoc());
                obj.setServiceType("DUMMY_SVC");
                obj.setVersion("0");
                
                ActionBean actionBean = new ActionBean<AbstractService>("UPADATE_BINDING", 
                    		GlobalParam.getInstance().getCurOutLoc(), obj, "update");
                
                manger.pushItem(actionBean);
                manger.doNotifyContainer();	

			} else {
				Util.showUiMessage(res);
			}
		} else {
			Util.showUiMessage(res);
		}

		list = bindSvc.getProtocolList("UDDINodeServiceConnector");
		showSelectPage();
	}

	public List<SelectItem> getNameItems() {
		List<SelectItem> items = new ArrayList<SelectItem>(list.size());

		for (Protocol each : list)
			items.add(new SelectItem(each.getID()));

		return items;
	}

	public String getName() {
		if (uddiProtocol == null) {
			return null;
		} else {
			return uddiProtocol.getName();
		}
	}

	/**
	 * Has no break, so with duplicate names the last match wins; with no match the current
	 * selection is kept.
	 */
	public void setName(String name) {

		for (Protocol each : list) {

			if (each.getName().equals(name))
				uddiProtocol = each;

		}
	}

	public Protocol getUddiProtocol() {
		return uddiProtocol;
	}

	public void setUddiProtocol(Protocol uddiProtocol) {
		this.uddiProtocol = uddiProtocol;
	}

	public boolean isShowAddPage() {
		return showAddPage;
	}

	/**
	 * Returns false, and latches the flag to false, whenever no protocol is selected.
	 */
	public boolean isShowSelectPage() {

		if (uddiProtocol == null) {
			showSelectPage = false;
		}
		return showSelectPage;
	}
}
