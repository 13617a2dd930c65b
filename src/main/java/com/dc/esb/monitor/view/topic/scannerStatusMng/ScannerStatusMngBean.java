/*
 * Backs a page that lists store-and-forward scanner nodes and starts or stops the checked ones.
 * Loading and updating both send an admin message through ManagerFactory's manager to the node
 * named by the storeForward.nodeName config property. Each reads back a JSON reply whose detail
 * object maps node names to a result. The node list is fetched once, at construction, into
 * dataBeanList, and an update changes only the entries that the reply reports as successful.
 */
package com.dc.esb.monitor.view.topic.scannerStatusMng;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.Util;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import org.json.JSONException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class ScannerStatusMngBean implements ICommonAction {
	private static final Log log = LogFactory.getLog(ScannerStatusMngBean.class);

	private ScannerStatusBean dataBean;

	private List<ScannerStatusBean> dataBeanList;

	private int pageSize = 10;

	/**
	 * Construction makes the remote load call itself; a null reply leaves the list empty because
	 * unpack catches the resulting exception.
	 */
	public ScannerStatusMngBean() {
		this.init();
	}

	protected void init() {
		dataBeanList=this.loadScannerStatus();
	}

	@Override
	public void delete(ActionEvent event) {
	}


	public int getPageSize() {
		return pageSize;
	}

	public List<ScannerStatusBean> getDataBeanList() {
		return dataBeanList;
	}

	public String start(ActionEvent e){
		List<ScannerStatusBean> scannerStatusBean=getSelectedBean();
		if(scannerStatusBean == null || scannerStatusBean.isEmpty()){
			Util.showMsg("请选择要启动的节点");
		}else{
			this.updateScannerStatus(scannerStatusBean, true);
		}
		return "";
	}

	public String stop(ActionEvent e){
		List<ScannerStatusBean> scannerStatusBean=getSelectedBean();
		if(scannerStatusBean == null || scannerStatusBean.isEmpty()){
			Util.showMsg("请选择要停止的节点");
		}else{
			this.updateScannerStatus(scannerStatusBean, false);
		}
		return "";
	}

	/**
	 * Sends the requested state as the text "true" or "false", with one loopName entry per
	 * selected node. It then merges the reply into the displayed list and reports which nodes
	 * succeeded.
	 */
	public void updateScannerStatus(List<ScannerStatusBean> scannerStatusBean,boolean status){
		Properties appHeaders = new Properties();
		appHeaders.setProperty("MXSD_DISTINCT_TO", ESBConfig.getConfig().getProperty("storeForward.nodeName"));
		appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_STOREFORWARD_SCANNER_STATUS");
		CompositeData cd = new CompositeData();
		Field subidField = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
		subidField.setValue(String.valueOf(status));
		cd.addField("scannerStatus", subidField);
		Array cdLoops=new Array();
		for(ScannerStatusBean bean : scannerStatusBean){
			addLoops(cdLoops, bean.getNodeName());
		}
		cd.addArray("loops", cdLoops);
		byte[] body = new NewConvertUtil().pack(cd);
		byte[] ret = ManagerFactory.getManager().process(body, appHeaders);
		// Stays FAILED when there is no reply, or when the reply is not JSON with a status member;
		// this steers the message choice below.
		String flag = "FAILED";
		try {
			if (ret != null) {
				JSONObject jsonObj = new JSONObject(new String(ret));
				flag = jsonObj.get("status").toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<ScannerStatusBean> rBeanList = this.unpack(ret);//获取服务端返回的数据
		int num = dataBeanList.size();
		for(int i=0;i<num;i++){//遍历页面上的数据列表
			ScannerStatusBean dBean = dataBeanList.get(i);
			// In an update reply, isOpen on these beans means the node reported success, not that
			// its scanner is running.
			for(ScannerStatusBean sBean : rBeanList){//遍历服务端返回的数据
				if(dBean.getNodeName().equals(sBean.getNodeName())){
					if(sBean.isOpen()){
						//服务端返回的执行成功的数据更新状态
						dBean.setOpen(status);
						dataBeanList.set(i, dBean);
					}
				}
			}
		}

		// Both start as the literal "", so the first name is added without a leading comma;
		// successes A then B give "A,B".
		String sbsuccess = "";
		String sbfailed = "";
		for(ScannerStatusBean bean : rBeanList){
			if(bean.isOpen()){
				if(sbsuccess == ""){
					sbsuccess = bean.getNodeName();
				}else{
					sbsuccess = sbsuccess+","+bean.getNodeName();
				}
			}else{
				if(sbfailed == ""){
					sbfailed = bean.getNodeName();
				}else{
					sbfailed = sbfailed+","+bean.getNodeName();
				}
			}
		}
		// Example: a reply with status FAILED and detail A=SUCCESS, B=FAILED gives the partial
		// message naming A as updated and B as failed. A null reply, or a status other than
		// SUCCESS or FAILED, gives the no-response message.
		if(flag != null && flag.equals("SUCCESS")){
			Util.showUiMessage("路"+sbsuccess+"的状态更新成功!", FacesMessage.SEVERITY_INFO, null);
		}else if(ret !=null && flag.equals("FAILED")){
			if(sbsuccess != ""){
				Util.showUiMessage("路"+sbsuccess+"的状态更新成功，路"+sbfailed+"的状态更新失败！", FacesMessage.SEVERITY_INFO, null);
			}else{
				Util.showUiMessage("路"+sbfailed+"的状态更新失败！", FacesMessage.SEVERITY_INFO, null);
			}
		}else {
			Util.showUiMessage("状态更新失败,节点无响应:"+ESBConfig.getConfig().getProperty("storeForward.nodeName"));
		}
	}

	/**
	 * Skips null or empty names, so such a node adds no loop entry to the request.
	 */
	private void addLoops(Array cdloops,String value){
		if(StringUtils.isEmpty(value)){
			return;
		}else{
			CompositeData cd = new CompositeData();
			Field loopNameF = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
			loopNameF.setValue(value);
			cd.addField("loopName", loopNameF);
			cdloops.addStruct(cd);
		}
	}

	/**
	 * Returns the message from dataBean.validate(), which is null when valid, and shows it to the
	 * user when present.
	 */
	public String validate() {
		String s = dataBean.validate();
		if (s != null) {
			Util.showMsg(s);
		}
		return s;
	}

	/**
	 * Returns a new list that is empty when nothing is checked; the check flag is inherited, since
	 * this bean does not declare it.
	 */
	public List<ScannerStatusBean> getSelectedBean(){//获取选中的配置信息bean
		List<ScannerStatusBean> selectBean = new ArrayList<ScannerStatusBean>();
		for (ScannerStatusBean bean : dataBeanList) {
			if(bean.isCheck()){
				selectBean.add(bean);
			}
		}
		return selectBean;
	}

	public List<ScannerStatusBean> loadScannerStatus(){//获取Scanner状态：启动or已停止
		Properties appHeaders = new Properties();
		appHeaders.setProperty("MXSD_DISTINCT_TO", ESBConfig.getConfig().getProperty("storeForward.nodeName"));
		appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "LOAD_STOREFORWARD_SCANNER_STATUS");
		// Sends an empty body; the sub-type header alone asks for the current status.
		byte[] ret = ManagerFactory.getManager().process(new byte[0], appHeaders);
		List<ScannerStatusBean> scannerStatusList = this.unpack(ret);
		return scannerStatusList;
	}
	/**
	 * Expects JSON whose detail member maps each node name to result text; a node counts as open
	 * when its text matches ICompInvoker.SUCCESS, ignoring case. Any exception, such as a null
	 * body or a non-string value, ends parsing and returns the beans read so far.
	 */
	private List<ScannerStatusBean> unpack(byte[] body){
		List<ScannerStatusBean> beanList = new ArrayList<ScannerStatusBean>();
		  try {
			  JSONObject obj =new JSONObject(new String(body));
			  JSONObject obj1 =new JSONObject(obj.get("detail").toString());
			  Iterator it = obj1.keys();
			  while(it.hasNext()){
				  ScannerStatusBean bean =new ScannerStatusBean();
				  String key =(String)it.next();
				  String value =(String) obj1.get(key);
				  bean.setNodeName(key);
				  if(new String(ICompInvoker.SUCCESS).equalsIgnoreCase(value)){
					  bean.setOpen(true);
				  }else{
					  bean.setOpen(false);
				  }
				 if(bean!=null){
					 beanList.add(bean);
				 }
			  }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return beanList;
	}
}
