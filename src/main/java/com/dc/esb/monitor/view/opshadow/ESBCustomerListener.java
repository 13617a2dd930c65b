/*
 * Records user actions on menu pages into an operation log through a JSF phase listener that
 * watches every phase. Before the invoke-application phase, it notes in a shared map, per session
 * and page directory, when a request carries an "objectId" or a click on the 编辑 button. After that
 * phase, it works out a menu name from the view id, the query string and shadow.properties. It
 * relabels the clicked button, consulting that map so a later 保存 is logged as 修改. If a
 * FacesMessage is queued, it inserts a ShadowModel row through the "addShadow" statement.
 */
package com.dc.esb.monitor.view.opshadow;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.ibatis.session.SqlSession;

public class ESBCustomerListener implements PhaseListener {
	private static final MyLog logger = MyLogHelper.getFactory().getLog(
			ESBCustomerListener.class);

	private static final long serialVersionUID = -9132397546026297705L;
	
	/**
	 * Keys are the session id joined to the output of changeShadowKey; values are an object id or
	 * "edit". The map is synchronized because one listener instance serves concurrent requests.
	 */
	private Map<String, String> cach = Collections.synchronizedMap(new HashMap<String, String>());

	public void beforePhase(PhaseEvent event) {
		if(event.getPhaseId().equals(PhaseId.INVOKE_APPLICATION)){
			HttpSession httpSession = FacesUtils.getHttpSession(false);
			String shadowkey = "";
			// Without a view root no key can be built, so nothing is cached for this request.
			if(event.getFacesContext().getViewRoot() == null)
				return;
			shadowkey = event.getFacesContext().getViewRoot().getViewId();
			// The key is transformed the same way isLiveShow does it, so both look up the same
			// entry.
			shadowkey = changeShadowKey(event, shadowkey);
			String openid = event.getFacesContext().getExternalContext().
					getRequestParameterMap().get("objectId");
			if(openid != null && httpSession != null)
				cach.put(httpSession.getId() + shadowkey, openid);
			Map<String, String> reqParams = event.getFacesContext().getExternalContext().getRequestParameterMap();
			// ICEfaces sends the firing component's client id as ice.event.target; looking that id
			// up again gives the value the button submitted, which is its label.
			String buttonName = reqParams.get(reqParams.get("ice.event.target"));
			if (buttonName!= null && buttonName.equals("编辑") && httpSession != null)
				cach.put(httpSession.getId() + shadowkey, "edit");
		}
	}

	@SuppressWarnings("unused")
	public void afterPhase(PhaseEvent event) {
		SqlSession sqlsession = null;
		String shadowkey = "";
		String preshadowkey = "";
		HttpSession session = FacesUtils.getHttpSession(false);
		if (session == null) {
			if (logger.isErrorEnabled())
				logger.error("登陆超时,HttpSession 已经被注销...");
			return;
		}
		try {
			if(event.getPhaseId().equals(PhaseId.RESTORE_VIEW))
				preshadowkey = event.getFacesContext().getViewRoot()
					.getViewId();
			shadowkey = event.getFacesContext().getViewRoot().getViewId();
			if (!event.getPhaseId().equals(PhaseId.INVOKE_APPLICATION))
				return;
			Map<String, String> reqParams = event.getFacesContext()
					.getExternalContext().getRequestParameterMap();
			String queryString = ((HttpServletRequest)event.getFacesContext().getExternalContext().getRequest()).getQueryString();
			String key = "";
			String val = "";
			String ip = ((HttpServletRequest)event.getFacesContext()
					.getExternalContext().getRequest()).getRemoteHost();
			if(queryString != null)
			{
				// Only a query string holding exactly one "=" is parsed. For example
				// "m=busiServiceManageId" gives val "busiServiceManageId", while "a=1&b=2" splits
				// into three parts and leaves val empty.
				String[] qus = queryString.split("=");
				if(qus !=null && qus.length == 2)
				{
					key = qus[0];
					val = qus[1];
				}
			}
			String optype = reqParams.get("ice.event.type");
			// Blur events and clicks on the 查询 button are not logged.
			if("onblur".equals(optype))
				return;
			String targetstr = reqParams.get(reqParams.get("ice.event.target"));
			if ("查询".equals(targetstr))
				return;
			if (targetstr != null && !"".equals(targetstr)) {
				// Answers from a confirmation dialog are logged as the action they confirm or
				// refuse.
				if ("是".equals(targetstr))
					targetstr = "删除";
				else if ("否".equals(targetstr))
					targetstr = "不删除";
			}
			String menumname="";
			// The two service query values and the fault and service-period pages get fixed menu
			// names. Every other page is looked up in shadow.properties by its raw view id, with
			// an empty default.
			if("busiServiceManageId".equals(val))
			{
				menumname = "业务服务管理";
				shadowkey = shadowkey+"businessservice";
				preshadowkey = preshadowkey+"businessservice";
			}
			else if("baseServiceManageId".equals(val))
			{
				menumname = "基础服务管理";
				shadowkey = shadowkey+"baseservice";
				preshadowkey = preshadowkey+"baseservice";
			}
			else if(shadowkey.contains("faultmaintenance/second.xhtml")
					|| shadowkey.contains("faultmaintenance/first.xhtml"))
			{
				if("true".equals(val))
				{
					menumname = "服务故障管理";
					shadowkey = shadowkey+"serfaultmaintenance";
					preshadowkey = preshadowkey+"serfaultmaintenance";
				}
				else
				{
					menumname = "渠道故障管理";
					shadowkey = shadowkey+"chafaultmaintenance";
					preshadowkey = preshadowkey+"chafaultmaintenance";
				}
			}
			else
			{
				if(shadowkey.contains("serviceperiod/first.xhtml")
						||shadowkey.contains("serviceperiod/second.xhtml"))
				{
					if("true".equals(val))
						menumname = "渠道系统有效期管理";
					else
						menumname = "服务有效期管理";
				}
				else
				{
					menumname = ShadowConfig.getInstance().getShadow()
							.getProperty(shadowkey, "");
				}
			}
			// Pages with no configured menu produce no log row.
			if ("".equals(menumname)) {
				if (logger.isDebugEnabled())
					logger.debug("未找到当前操作页面[" + shadowkey + "]对应的菜单配置，日志记录将跳过...");
				return;
			}
			if("导入资源管理".equals(menumname) && targetstr == null)
				targetstr = "upload";
			// A 保存 click after the page was opened with an objectId or put in edit mode is
			// recorded as 修改.
			if (isLiveShow(targetstr, event))
				targetstr = "修改";
			String user = (String) session
					.getAttribute("SPRING_SECURITY_LAST_USERNAME");
			// Only the first queued message becomes the log detail. With no message, no row is
			// written and the cache entry stays.
			Iterator<FacesMessage> it = event.getFacesContext().getMessages();
			if (it.hasNext()) {
				FacesMessage next = it.next();
				ShadowModel bean = new ShadowModel();
				bean.setUserid(user);
				bean.setMenumname(menumname);
				bean.setButtonname(targetstr);
				bean.setMessage(next.getDetail());
				bean.setIp(ip);
				String node = FacesUtils.getCurrentNode();
				String sql = "addShadow";
				bean.setNodeId(node);
				sqlsession =  DAOFactory.getInstance().getSqlSession();
				sqlsession.insert(sql, bean);
				sqlsession.commit();
				deleteCach(session, shadowkey, preshadowkey);
				if (logger.isDebugEnabled())
					logger.debug("按钮名称 [" + targetstr + " ]--->操作结果 ["
							+ next.getDetail() + "]");
			}
		} catch (Exception e) {
			if (logger.isErrorEnabled())
				logger.error("记录操作日志出错...");
			deleteCach(session, shadowkey, preshadowkey);
		} finally {
			if (sqlsession != null)
				sqlsession.close();
		}
	}

	public PhaseId getPhaseId() {
		return PhaseId.ANY_PHASE;
	}

	/**
	 * Rebuilds the same directory key as beforePhase and returns true only for a 保存 click when a
	 * non-empty value is cached for this session and directory.
	 */
	private boolean isLiveShow(String targetstr, PhaseEvent event) {
		HttpSession session = FacesUtils.getHttpSession(false);
		String shadowkey = event.getFacesContext().getViewRoot()
				.getViewId();
		shadowkey = changeShadowKey(event, shadowkey);
		String objid = cach.get(session.getId() + shadowkey);
		return objid != null && objid.length() > 0 && targetstr != null
				&& targetstr.equals("保存");
	}
	
	private void deleteCach(HttpSession session, String shadowkey,
			String preshadowkey)
	{
		// Nothing is removed when the current and previous keys are equal.
		if(session == null || shadowkey == null || shadowkey.equals(preshadowkey))
		return;
		// Trimming at the last "/" and swapping "/" for "A" reproduces changeShadowKey's key,
		// because the appended suffixes contain no "/".
		shadowkey = shadowkey.substring(0, shadowkey.lastIndexOf("/"));
		shadowkey = shadowkey.replace("/", "A");
		cach.remove(session.getId() + shadowkey);
	}
	
	private String changeShadowKey(PhaseEvent event, String shadowkey) {
		String newShadowkey = shadowkey;
		String queryString = ((HttpServletRequest)event.getFacesContext().getExternalContext().getRequest()).getQueryString();
		String key = "";
		String val = "";
		if(queryString != null)
		{
			String[] qus = queryString.split("=");
			if(qus !=null && qus.length == 2)
			{
				key = qus[0];
				val = qus[1];
			}
		}
		if("busiServiceManageId".equals(val))
		{
			newShadowkey = newShadowkey+"businessservice";
		}
		else if("baseServiceManageId".equals(val))
		{
			newShadowkey = newShadowkey+"baseservice";
		}
		else if(shadowkey.contains("faultmaintenance/second.xhtml")
				|| shadowkey.contains("faultmaintenance/first.xhtml"))
		{
			if("true".equals(val))
			{
				newShadowkey = newShadowkey+"serfaultmaintenance";
			}
			else
			{
				newShadowkey = newShadowkey+"chafaultmaintenance";
			}
		}
		if(newShadowkey != null)
			newShadowkey = newShadowkey.substring(0, shadowkey.lastIndexOf("/"));
		newShadowkey = newShadowkey.replace("/", "A");
		return newShadowkey;
	}
}
