/*
 * Backs a JSF form for changing data-source passwords, and two buttons that send admin messages to
 * a container node. save validates the domain and both password fields with check, then hands them
 * to the DataSourceFileHelper singleton. getDomainOptions lists that helper's domains behind an
 * extra ALL entry. shutdown and init both go through doNotifyContainer and show its reply as a UI
 * message.
 */
package com.dc.esb.monitor.view.datasourceMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

public class DataSourceMngBean {
	private static final MyLog log = MyLogHelper.getFactory().getLog(DataSourceMngBean.class);
	
	private String domain;
	private String passwd ;
	private String confirmPasswd;
	
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getPasswd() {
		return passwd;
	}
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
	public String getConfirmPasswd() {
		return confirmPasswd;
	}
	public void setConfirmPasswd(String confirmPasswd) {
		this.confirmPasswd = confirmPasswd;
	}
	
	/**
	 * Sends body "false" with operator shutdown. A reply equal to "true", ignoring case, counts as
	 * success; any other reply or the no-response text is shown as an error.
	 */
	public void shutdown(ActionEvent ev){
		String order = "false";
		String msg=null;
		String cmd = "shutdown";
		
		if(msg!=null){Util.showUiMessage(msg, FacesMessage.SEVERITY_ERROR, null);}
		
		msg=doNotifyContainer(order, cmd,"shutdownJournal");
		if (msg.equalsIgnoreCase("true")){
			Util.showUiMessage("数据库连接 断开成功！", FacesMessage.SEVERITY_INFO, null);
		}else{
			Util.showUiMessage(msg, FacesMessage.SEVERITY_ERROR, null);
		}
		
	}
	
	/**
	 * Same flow as shutdown, with body "true" and operator init.
	 */
	public void init(ActionEvent ev){
		String order = "true";
		String msg=null;
		String cmd = "init";
		if(msg!=null){Util.showUiMessage(msg, FacesMessage.SEVERITY_ERROR, null);}
		
		msg=doNotifyContainer(order, cmd,"shutdownJournal");
		if (msg.equalsIgnoreCase("true")){
			Util.showUiMessage("数据库连接 重置成功！", FacesMessage.SEVERITY_INFO, null);
		}else{
			Util.showUiMessage(msg, FacesMessage.SEVERITY_ERROR, null);
		}
		
	}
	
	
	/**
	 * Routes an ADMIN_MESSAGE to journalSrv with sub-type type and operator cmd; the body is the
	 * bytes of order. The reply is decoded with the platform default charset. A null reply becomes
	 * a failure text naming the node, so the result is never null.
	 */
	private String doNotifyContainer(String order, String cmd, String type){
		String mssage =null;
		String journal="journalSrv";
		byte[] req = order.getBytes();
		String result=null;
		Properties appHeaders = new Properties();
		appHeaders.setProperty("MXSD_DISTINCT_TO",journal);
		appHeaders.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
		appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE",type);
		appHeaders.setProperty("MXSD_OPERATOR_TYPE", cmd);
		byte[] ret = ManagerFactory.getManager().process(req, appHeaders);
		if (ret!=null){
			result = new String(ret);
		}
		
		if (ret==null){
			result="通知容器失败,节点无响应:"+journal;
		}
		return result;
	}
	
	
	
	public void save(ActionEvent ev) {
		try{
			String msg = null;
			if((msg = check()) != null ) {
				Util.showUiMessage(msg);
				return;
			}
			// Per-file failures are logged inside the helper and do not reach this catch, so the
			// success message follows once the call returns.
			DataSourceFileHelper.getInstance().updateDomainDBPasswd(domain, passwd);
			Util.showUiMessage("保存成功，请重启应用", FacesMessage.SEVERITY_INFO, null);
		} catch(Exception e) {
			Util.showUiMessage(e.getMessage());
			log.error("更新数据源失败:", e);
		}
		
	}
	
	/**
	 * Runs the checks in order and returns the first failure's message; null means valid. The
	 * regex runs on untrimmed values and needs 1 to 20 non-whitespace characters, so " abc" fails
	 * it. Equality is compared after trimming, so "abc" against "abd" passes the regex but fails
	 * as a mismatch.
	 */
	private String check() {
		if(domain == null || "".equals(domain.trim()) ) {
			return "请选择数据源域";
		} else if(passwd == null || "".equals(passwd.trim())) {
			return "密码不能为空";
		} else if(confirmPasswd == null || "".equals(confirmPasswd.trim())) {
			return "确认密码不能为空";
		} else if(!passwd.matches("^\\S{1,20}$") || !confirmPasswd.matches("^\\S{1,20}$")) {
			return "密码由1~20位的非可见字符组成";
		} else if(!(passwd.trim().equals(confirmPasswd.trim()))) {
			return "密码不一致";
		}
		return null;
	}
	
	public List<SelectItem> getDomainOptions() {
		List<SelectItem> selectItems = new ArrayList<SelectItem>();
		
		// "ALL" is the value updateDomainDBPasswd expands to every domain.
		selectItems.add(new SelectItem("ALL","ALL"));
		for(Param temp : DataSourceFileHelper.getInstance().getDomainNames()){
			selectItems.add(new SelectItem(temp.getName(), temp.getDescription()));
		}
		return selectItems;
	}

}
