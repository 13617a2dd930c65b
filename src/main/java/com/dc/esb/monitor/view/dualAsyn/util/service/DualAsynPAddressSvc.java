/*
 * Keeps queue-address records for the dual asynchronous component in the database through named
 * statement templates run by DBGhost and DBProcessHelper, and pushes address changes to running
 * nodes. The add, update, remove, status and query methods read or write rows. The two-address
 * update writes the new URL and then calls notifyNode, which uses the inner NotifyHelper to pack
 * CompositeData messages for mailboxes, routers and containers and send them. The instance field
 * msg carries the text of the last operation for getMessage; most public operations reset it
 * first, but some only append to it. controlDualAsynQueue and sendConfigToDualAsyn send key/value
 * text to a node and return the first reply that is not "success", or null.
 */
package com.dc.esb.monitor.view.dualAsyn.util.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.security.keystore.KeyUtil;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.PTService;
import com.dc.esb.monitor.impls.service.LocationSvc;
import com.dc.esb.monitor.impls.service.MailboxSvc;
import com.dc.esb.monitor.impls.service.PTServiceSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.PAddressUtil;
import com.dc.esb.monitor.impls.util.RouterUtil;
import com.dc.esb.monitor.interfaces.IPageService;
import com.dc.esb.monitor.view.dualAsyn.util.CommonHelper;
import com.dc.esb.monitor.view.dualAsyn.util.DualAsynPAddressUtil;
import com.dc.esb.monitor.view.dualAsyn.util.MessageAction;
import com.dc.esb.monitor.view.dualAsyn.util.MessageUtil;
import com.dc.esb.monitor.view.dualAsyn.util.beans.DualAsynPAddress;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.config.beans.Mailbox;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IPAddress;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Each call writes its result text into the msg field, so one instance used by several callers at
 * the same time would mix their messages.
 */
public class DualAsynPAddressSvc implements IPageService {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			DualAsynPAddressSvc.class);
	
	/**
	 * Holds the human-readable outcome of the most recent operation; getMessage returns its text.
	 */
	private StringBuffer msg = new StringBuffer();
	
	/**
	 * These three values are sent as the MXSD_ADMIN_SUB_TYPE property: the mailbox command goes to
	 * router client locations, the router command to routers and the container command to service
	 * containers.
	 */
	public static String NOTIFY_ROUTER_UP_MAILBOX = "UPDATE_MAILBOX"; 
	public static String NOTIFY_ROUTER_UP_SVC_ADDR = "UPDATE_ROUTER_SVC_ADDR";
	public static String NOTIFY_CONTER_UP_SVC_ADDR = "UPDATE_CONTER_SVC_ADDR";


	/**
	 * 删除队列
	 */
	public boolean remove(DualAsynPAddress address) {
		// The message is reset here, so getMessage afterwards describes only this removal.
		msg = new StringBuffer();
		if (address != null) {
			DBGhost hostObj = null;
			DBProcessHelper helper = new DBProcessHelper();
			// 根据地址体
			try {
				final String templateName = "removeDualAsynPaddress";				
				Map<String,Object> param = new HashMap<String,Object>();
				// The template receives the id under the upper-case key ADDRESSID.
				param.put("ADDRESSID", address.getID());				
				hostObj = new DBGhost(templateName, param);
				helper.addBatch(hostObj);				
				// True is returned only when commit reports success; a false commit falls through
				// to return false with nothing appended to msg.
				if (helper.commit()) {
					msg.append("已删除队列[" + address.getID() + "]");
					return true;
				}
			} catch (DBException ex) {
				if (log.isErrorEnabled()) {
					log.error(ex, ex);
				}				
				// The database error text becomes the message, and the method still returns false
				// at the end.
				msg.append(ex.getMessage());
			} finally {
				try {
					// The helper is closed on every path; a close failure is only logged and does
					// not change the return value.
					helper.close();
				} catch (DBException e) {					
					if (log.isErrorEnabled()) {
						log.error(e, e);
					}
				}
			}
		}
		return false;
	}

	public boolean remove(String addressId) {		
		// A null or empty id returns false without touching the database or the message.
		if (addressId==null||addressId.equals("")) {			
			return false;
		}
		DBGhost hostObj = null;
		DBProcessHelper helper = new DBProcessHelper();
		// 根据地址体
		try {
			final String templateName = "removeDualAsynPaddress";			
			Map<String,Object> param = new HashMap<String,Object>();
			param.put("addressid", addressId);
			hostObj = new DBGhost(templateName, param);
			helper.addBatch(hostObj);
			// Unlike the other removals, msg is not reset here, so remove(List) can collect one
			// confirmation line per deleted id.
			if (helper.commit()) {
				msg.append("已删除队列[" + addressId + "]");
				return true;
			}
		} catch (DBException ex) {
			// A database error is only logged; no failure text is added to msg.
			if (log.isErrorEnabled()) {
				log.error(ex, ex);
			}
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
		}
		return false;
	}

	/**
	 * Loads every row through the template getAllDualAsynPaddress with an empty parameter map and
	 * turns each row into an address object.
	 */
	public List<DualAsynPAddress> getPAddressList(DualAsynPAddress curObject) {
		List<DualAsynPAddress> paddressList = new ArrayList<DualAsynPAddress>();
		Map<String ,Object> param = new HashMap<String,Object>();
		String sql = "getAllDualAsynPaddress";
		try {
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(sql, param));
			if (result != null && result.size() > 0) {// 如果查询结果不为空
				Iterator<Map<String,String>> it = result.iterator();
				while (it.hasNext()) {
					Map<String,String> map = it.next();
					
					DualAsynPAddress address = new DualAsynPAddress(map.get("queuename"), map
							.get("url"), map.get("locationdepend"));					
					address.setID(map.get("addressid"));
					address.setDualAsynId(map.get("dualasynid"));
					// Location is filled from the dualasynid column too, so for listed rows
					// getLocation equals getDualAsynId, which is the value add stores as
					// DUALASYNID and hashId mixes into the id.
					address.setLocation(map.get("dualasynid"));
					address.setStatus(map.get("status"));
					// A missing queue type becomes an empty string so callers never see null here.
					address.setQueueType(map.get("queuetype")==null?"":map.get("queuetype"));
					address.setSessionCount(map.get("sessioncount"));
					// Only the exact lower-case text "true" marks a logical address; "TRUE", any
					// other text or null gives false.
					if (map.get("logicaddress")!=null&&"true".equals(map.get("logicaddress"))) {
						address.setLogic(true);
					}else {
						address.setLogic(false);
					}
					paddressList.add(address);
				}
				if (log.isDebugEnabled()) {
					log.debug("Paddress 共:" + paddressList.size());
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Service 查询结果为空");
				}
			}
		} catch (DBException ex) {
			if (log.isErrorEnabled()) {
				log.error(ex, ex);
			}
		}
		// The list is never null; a query failure or an empty result both yield an empty list.
		return paddressList;
	}

	/**
	 * Same row mapping as the other listing but filtered by the DUALASYNID parameter, and location
	 * is left unset.
	 */
	public List<DualAsynPAddress> getPAddressList(String dualAsynId) {
		List<DualAsynPAddress> paddressList = new ArrayList<DualAsynPAddress>();
		Map<String ,Object> param = new HashMap<String,Object>();
		String sql = "getAllPaddressByDualAsynIdIsNull";
		param.put("DUALASYNID", dualAsynId);
		try {
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(sql, param));
			if (result != null && result.size() > 0) {// 如果查询结果不为空
				Iterator<Map<String, String>> it = result.iterator();
				while (it.hasNext()) {
					Map<String, String> map = it.next();
					DualAsynPAddress address = new DualAsynPAddress(map.get("queuename"), map
							.get("url"), map.get("locationdepend"));					
					address.setID(map.get("addressid"));
					address.setDualAsynId(map.get("dualasynid"));
					address.setStatus(map.get("status"));
					address.setQueueType(map.get("queuetype") == null ? "" : map
							.get("queuetype"));
					address.setSessionCount(map.get("sessioncount"));
					if (map.get("logicaddress")!=null&&"true".equals(map.get("logicaddress"))) {
						address.setLogic(true);
					}else {
						address.setLogic(false);
					}
					paddressList.add(address);
				}
				if (log.isDebugEnabled()) {
					log.debug("Paddress 共:" + paddressList.size());
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Service 查询结果为空");
				}
			}
		} catch (DBException ex) {
			if (log.isErrorEnabled()) {
				log.error(ex, ex);
			}
		}
		return paddressList;
	}

	/**
	 * Returns null for a null address, with the reason left in msg; otherwise it returns msg's
	 * text, which is the success notice or an empty string when the database call fails, because
	 * that failure is only logged.
	 */
	public String updateStauts(DualAsynPAddress address) {
		msg = new StringBuffer();
		if (address == null) {
			msg.append("\r\n无效的队列配置");
			return null;
		}
		Map<String,Object> paramMap = new HashMap<String,Object>();
		paramMap.put("QUEUENAME", address.getName());
		paramMap.put("STATUS", address.getStatus());
		paramMap.put("ADDRESSID", address.getID());
		DBGhost ghost = new DBGhost("updateDualAsynPAddressStatus",paramMap);		
		try {
			DBProcessHelper.execute(ghost);
			msg.append("状态修改成功!");
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error("更新通讯机队列状态异常!",e);
			}
		}
		return msg.toString();
	}

	/*
	 * 添加paddress 获取addressId
	 */
	public String add(DualAsynPAddress address) {
		// Returns the new address id on success and null on a duplicate or database error; the
		// reason is in msg.
		msg = new StringBuffer();
		if (address == null) {
			msg.append("\r\n无效的队列配置");
			return null;
		}
		final String queueName = address.getName();
		Map<String,Object> paramMap = new HashMap<String,Object>();
		paramMap.put("URL", address.getUrl());
		paramMap.put("QUEUENAME", address.getName());
		paramMap.put("LOGICADDRESS",address.isLogic());
		paramMap.put("LOCATIONDEPEND", address.getLocationDepend());
		paramMap.put("BATCHMESSAGE",address.getBatchMessage());
		// DUALASYNID is taken from getLocation, matching how the listing fills location from that
		// same column.
		paramMap.put("DUALASYNID", address.getLocation());
		paramMap.put("QUEUETYPE", address.getQueueType());
		paramMap.put("SESSIONCOUNT",Integer.valueOf(address.getSessionCount()));
		// The id is computed and set on the caller's object before the duplicate check, so the
		// object carries it even when nothing is inserted.
		String addressid = hashId(address);
		address.setID(addressid);
		paramMap.put("ADDRESSID", addressid);
		DBProcessHelper helper= new DBProcessHelper();
		try {
			
				// 查询当前队列配置是否已存在
				if(DualAsynPAddressUtil.getAddressID(address) == null) {
					final String sql = "addDualAsynPaddress";
					helper.addBatch(new DBGhost(sql, paramMap));
					// The boolean from submit is not checked, so success is reported whenever no
					// DBException is thrown.
					helper.submit();
					if (log.isDebugEnabled()) {
						log.debug("添加队列配置完成:" + queueName);
					}
					msg.append("添加队列配置完成:" + queueName);
					return addressid;
				} else {
					if (log.isDebugEnabled()) {
						log.debug("已存在相同配置的队列:" + queueName);
					}
					// On a duplicate the code continues below, so msg ends with both the duplicate
					// notice and the generic failure line.
					msg.append("\r\n已存在相同配置的队列:" + queueName);
				}
			
		} catch (DBException ex) {
			try {
				// Rollback errors are swallowed so that the original failure is the one logged and
				// reported.
				helper.rollback(null);
			} catch (DBException exx) {				
			}
			if (log.isErrorEnabled()) {
				log.error(ex, ex);
			}	
			msg.append("\r\n添加队列配置失败:" + queueName + " " + ex.getMessage());
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
		}
		// Reached after a duplicate or a database error; both cases return null.
		if (log.isDebugEnabled()) {
			log.debug("添加队列配置失败:" + queueName);
		}
		msg.append("\r\n添加队列配置失败:" + queueName);
		return null;
	}

	/**
	 * 由队列名、url和location生成MD5地址id，摘要失败时返回拼接的原文
	 * @param address
	 * @return
	 */
	private String hashId(DualAsynPAddress address) {
		StringBuffer sb = new StringBuffer();
		sb.append(address.getName());
		sb.append(address.getUrl());
        sb.append(address.getLocation());
		try {			
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so names with non-ASCII characters can
			// hash differently on JVMs with different defaults.
			byte [] bt = md.digest(sb.toString().getBytes());
			return KeyUtil.byteArr2HexStr(bt);
		} catch (Exception cnse) {
			// If the digest cannot be made, the raw concatenation is used as the id, so ids are
			// not of a fixed length.
			return sb.toString();
		}
	}

	public static String getAddressID(IPAddress address) {
		return PAddressUtil.getAddressID(address);
	}

	/**
	 * 删除队列
	 */
	public boolean remove(List<String> list) {
		// The message is reset once for the whole batch; each successful remove(String) then
		// appends its own confirmation.
		msg = new StringBuffer();
		// A null or empty list returns false with a message and deletes nothing.
		if (list == null || list.size() < 1) {
			msg.append("未指定删除对象");
			return false;
		}
		boolean flag = true;
		for (String name : list) {
			try {
				// A false result does not stop the loop; later ids are still tried and the overall
				// result becomes false.
				if (!remove(name)) {
					flag = false;
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
				msg.append("删除队列队列配置失败:" + name);
				msg.append("\r\n" + e.getMessage());
				// An unexpected exception stops the batch, so ids after the failing one are not
				// attempted.
				return false;
			} 
		}
		return flag;
	}

	/**
	 * The params map must not be null; each of the three recognised keys adds one filter and
	 * absent keys are ignored.
	 */
	public List<DualAsynPAddress> query(Map<String, String> params) {
		List<DualAsynPAddress> list = new ArrayList<DualAsynPAddress>();
		StringBuffer sql = new StringBuffer();
		sql.append("select * from DUALASYNPADDRESS where ");
		// 单引号转义，防止拼接的条件改变SQL语句
		if (params.get("queuename") != null) {
			// Single quotes are doubled before the value is put into the text; for example o'k
			// becomes upper(queuename) like upper('o''k%'), a case-insensitive prefix match.
			sql.append("upper(queuename) like upper('" + params.get("queuename").replace("'", "''")
					+ "%') and ");
		}
		if (params.get("locationdepend") != null) {
			sql.append("upper(locationdepend)=upper('"
					+ params.get("locationdepend").replace("'", "''") + "') and ");
		}
		if (params.get("logic") != null) {
			sql.append("upper(logicaddress)=upper('"
					+ params.get("logic").replace("'", "''") + "') and ");
		}
		// The closing 1=1 ends the chain of trailing "and" clauses, so the statement stays valid
		// even when no filter is given.
		sql.append("1=1 order by queuename asc");
		String sqlTxt = sql.toString();
		try {
			List<Map<String,String>> result = DBProcessHelper.doQuery(sqlTxt, params);
			for (Map<String,String> item : result) {
				DualAsynPAddress address = new DualAsynPAddress(item.get("queuename"),
						item.get("url"), item.get("locationdepend"));				
				address.setID(item.get("addressid"));
				// Only a true value is set; otherwise the logic flag stays as the constructor left
				// it.
				if (item.get("logicaddress")!=null&&"true".equals(item.get("logicaddress"))) {
					address.setLogic(true);
				}
				address.setBatchMessage(item.get("batchmessage"));
				address.setId(item.get("addressid"));
				address.setDualAsynId(item.get("dualasynid"));
				address.setName(item.get("queuename"));
				address.setQueueType(item.get("queuetype"));
				address.setSessionCount(item.get("sessioncount"));
				address.setUrl(item.get("url"));
				list.add(address);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}

	/**
	 * Only a URL or location-dependency change under the same queue name is accepted; it is
	 * written to the database and then pushed to running nodes.
	 */
	public boolean update(DualAsynPAddress oldPAddress,
			DualAsynPAddress newPAddress) {
		msg = new StringBuffer();		
		// Equal hashes (name, URL and location) plus equal location dependency mean nothing
		// changed, and true is returned without database work; the old address must have a
		// non-null location dependency.
		if (hashId(oldPAddress).equalsIgnoreCase(hashId(newPAddress))
				&& oldPAddress.getLocationDepend().equals(newPAddress.getLocationDepend())) { 		
			// no change;
			return true;
		}		
		if (oldPAddress.getName().equals(newPAddress.getName())) {
			// 对象名称一致,修改url，修改为不需要重启						
			// 更新配置			
		    DualAsynPAddress tempAddr = oldPAddress;
		    // From here both variables point to the new object, which receives the old id, so the
		    // caller's new address is modified; tempAddr keeps the original old address for the
		    // notification.
		    oldPAddress = newPAddress;
		    oldPAddress.setID(tempAddr.getID());//保持id不变
			// The updateAddr template is given only url, locationdepend and addressid, so other
			// columns keep their stored values.
			final String templateName = "updateAddr";			
			HashMap<String,Object> map= new HashMap<String,Object>();
			map.put("url",newPAddress.getUrl());
			map.put("locationdepend",newPAddress.getLocationDepend());
			map.put("addressid", oldPAddress.getID());
			DBGhost ghost = new DBGhost(templateName,map);			
			try {
				DBProcessHelper.execute(ghost);
			} catch (DBException e1) {
				if (log.isErrorEnabled()) {
					log.error(e1, e1);
				}
				msg.append("\r\n更新队列配置失败:" + newPAddress.getName() + " " + e1.getMessage());
				return false;
			}
			// 更新运行时内存
			try {				
				// Nodes are notified only after the row is written; a notification failure returns
				// false but leaves the database change in place.
				notifyNode(newPAddress,tempAddr);
				if (log.isInfoEnabled()) {
					log.info("队列更新完成");
				}
				msg.append("队列更新完成,无需重启");
				return true;
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
				msg.append("跟新队列异常");
				return false;
			}			
		} else {
			// 对象名称不一致
			msg.append("新队列与原队列对象名称不符");
			if (log.isWarnEnabled()) {
				log.warn("新队列与原队列对象名称不符");
			}
		}
		return false;
	}

	/**
	 * Returns the first matching row, or null for a null or empty id, no match or a database
	 * error; only name, URL, location dependency, id, queue type and dualAsynId are filled.
	 */
	public DualAsynPAddress getAddrByID(String id){
		if (id == null || "".equalsIgnoreCase(id)) {
			return null;
		}		
		final String sql = "dualAsynGetaddrbyaddrid";		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("id",id);
		try {
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql,params));			
			for (Map<String,String> item : result) {				
				final String queueName = item.get("queuename");
				final String url = item.get("url");
				final String locationdepend = item.get("locationdepend");				
				DualAsynPAddress address = new DualAsynPAddress(queueName, url, locationdepend);
				address.setID(id);
				address.setQueueType(item.get("queuetype"));
				address.setDualAsynId(item.get("dualasynid"));
				return address;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			return null;
		}
		return null;
	}

	/**
	 * msg is reset here only when the id is unknown; otherwise the two-address update resets it.
	 */
	public boolean update(String id, DualAsynPAddress newAddress) {
		DualAsynPAddress oAddr = getAddrByID(id);
		if (oAddr == null){
			msg = new StringBuffer();
			msg.append("指定索引的队列不存在:" + id);
			return false;
		}
		return update(oAddr, newAddress);
	}

	/**
	 * Maps null to an empty string so the update template never receives null for these text
	 * columns.
	 */
	private String nullProcess(String val){
		if (val == null) {
			val = "";
		}
		return val;

	}

    /**
     * Rewrites every column of the row found by ADDRESSID; a null address fails with a message,
     * and on other paths msg is appended to without a reset.
     */
    public boolean update(DualAsynPAddress address) {
		
		if (address == null) {
			msg = new StringBuffer();
			msg.append("指定索引的队列不存在");
			return false;
		}
		
		final String sql = "updateDualAsynPaddress";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("URL", nullProcess(address.getUrl()));
		paramMap.put("QUEUENAME", nullProcess(address.getName()));
		paramMap.put("LOGICADDRESS", address.isLogic());
		paramMap.put("LOCATIONDEPEND", nullProcess(address.getLocationDepend()));
		paramMap.put("BATCHMESSAGE", nullProcess(address.getBatchMessage()));
		// Unlike add, DUALASYNID here comes from getDualAsynId rather than getLocation.
		paramMap.put("DUALASYNID", nullProcess(address.getDualAsynId()));
		paramMap.put("QUEUETYPE", nullProcess(address.getQueueType()));
		paramMap.put("SESSIONCOUNT", Integer.valueOf(address.getSessionCount()));
		paramMap.put("ADDRESSID", nullProcess(address.getID()));
		DBProcessHelper helper = new DBProcessHelper();
		try {
			helper.addBatch(new DBGhost(sql, paramMap));
			// A false result from submit is treated as a failure, unlike in add.
			if (helper.submit()) {
				if (log.isDebugEnabled()) {
					log.debug("更新队列配置完成:" + address.getName());
				}
				msg.append("更新队列配置完成:" + address.getName());
				return true;
			} else {
				if (log.isDebugEnabled()) {
					log.debug("更新队列配置的队列失败:" + address.getName());
				}
				msg.append("\r\n更新队列配置的队列失败:" + address.getName());
			}
		} catch (DBException ex) {
			try {
				// Rollback errors are ignored so the update error is the one reported.
				helper.rollback(null);
			} catch (DBException exx) {				
			}
			if (log.isErrorEnabled()) {
				log.error(ex, ex);
			}
			msg.append("\r\n更新队列配置的队列失败:" + address.getName() + " " + ex.getMessage());
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);				
				}
			}
		}
		return false;
	}

	@Override
	public String getMessage() {
		return msg.toString();
	}
	
	//--------------------- 双工单运行时节点操作
	
	public void notifyNode(DualAsynPAddress newAddress,DualAsynPAddress oldAddress){
		NotifyHelper notifyHelper = new NotifyHelper();
		MailboxSvc mboxsvc = new MailboxSvc();
		List<Mailbox> arrMbox = mboxsvc.queryMailboxByAddress(newAddress.getID());
		// 通知router 更新入口地址
		byte[] body = notifyHelper.getRequest(newAddress, oldAddress, null, new ArrayList<String>());										
		for (Mailbox mbox:arrMbox) {			
			// 通知通讯机
			// 发送更改地址到指定的通讯机
			notifyHelper.doNotifyLocation(mbox.getRouter().getClientLocation().getLocation(), 
					NOTIFY_ROUTER_UP_MAILBOX, body);			
		}	
		// 取到相关服务
		List<String[]> arrService = ServiceUtil.getSvcByInAddress(newAddress.getID());
		LocationSvc locaSvc = new LocationSvc();
		// 取到相关容器 
		arrService.addAll(locaSvc.getLocationsByInAddress(newAddress.getID()));				
		Map<String,List<String>> routerService = new HashMap<String,List<String>>();
		Map<String,List<String[]>> arrInService = new HashMap<String,List<String[]>>();
		for (String[] service:arrService) {
			final String svcName = service[0];
			final String svcLocation = service[1];
			final String svcType = service[2];
			final String nodeType = service[3];
			// Inbound entries are grouped by location so that each container later receives one
			// message.
			if (arrInService.containsKey(svcLocation)) {
				arrInService.get(svcLocation).add(service);
			}else{
				ArrayList<String[]> temp = new ArrayList<String[]>();
				temp.add(service);
				arrInService.put(svcLocation, temp);
			}
			// The node type is parsed only when the service type is null; for example "5" gives 5
			// & 4 = 4, so the name itself is used as the router key, while "3" gives 0 and its
			// routers are looked up. A non-numeric node type would throw here.
			if (svcType==null&&(Integer.parseInt(nodeType)&4)==4) {
				// 节点类型含4时直接按该名称通知
				if (routerService.containsKey(svcName)) {
					routerService.get(svcName).add(svcName);					
				} else {
					ArrayList<String> temp = new ArrayList<String>();
					temp.add(svcName);
					routerService.put(svcName, temp);
				}
				continue;
			}
			// Otherwise the service name is filed under every router that routes it, so each
			// router receives the list of its own services.
			List<String> arrRouters = RouterUtil.getRoutersByService(svcName);
			for (String router:arrRouters) {
				if (routerService.containsKey(router)) {
					routerService.get(router).add(svcName);					
				} else {
					ArrayList<String> temp = new ArrayList<String>();
					temp.add(svcName);
					routerService.put(router, temp);
				}
			}			
		}
		for (String router:routerService.keySet()) {
			// 发送更改地址到指定的路由
			body = notifyHelper.getRequest(newAddress,oldAddress,null,routerService.get(router));
			notifyHelper.doNotifyLocation(router, NOTIFY_ROUTER_UP_SVC_ADDR, body);
		}
		List<String[]> outServiceList = ServiceUtil.getSvcByOutAddress(newAddress.getID());		
		// 取出相关容器 
		outServiceList.addAll(locaSvc.getLocationsByOutAddress(newAddress.getID()));
		Map<String,List<String[]>> arrOutService = new HashMap<String,List<String[]>>();
		// Outbound entries are grouped by location in the same way as inbound ones.
		for (String[] service:outServiceList) {
			final String svcLocation = service[1];
			if (arrOutService.containsKey(svcLocation)) {
				arrOutService.get(svcLocation).add(service);
			} else {
				ArrayList<String[]> temp = new ArrayList<String[]>();
				temp.add(service);
				arrOutService.put(svcLocation, temp);
			}
		}
		// 获取PTService更改
		PTServiceSvc svc = new PTServiceSvc();
		// All pass-through service definitions are scanned; each one must have a non-null
		// in-address id, and a non-null out-address id when the in-address does not match.
		List<PTService> pt = svc.query(null, false);
		for (PTService ptservice:pt) {			
			// For an inbound match with service S1 and channel C1, the entry "S1+C1" is added
			// under the service location and "C1+S1" under the channel location, both typed
			// SERVICE_PARTITION with an empty node type.
			if (ptservice.getInAddressId().equalsIgnoreCase(newAddress.getID())) {
				if (arrInService.containsKey(ptservice.getServiceLocation())) {
					arrInService.get(ptservice.getServiceLocation()).add(
							new String[]{ptservice.getServiceId() + "+" + ptservice.getChannelId(),
							ptservice.getServiceLocation(),"SERVICE_PARTITION",""});
				} else {
					ArrayList<String[]> temp = new ArrayList<String[]>();
					temp.add(new String[]{ptservice.getServiceId() + "+" + ptservice.getChannelId(),
							ptservice.getServiceLocation(),"SERVICE_PARTITION",""});
					arrInService.put(ptservice.getServiceLocation(), temp);
				}
				if (arrOutService.containsKey(ptservice.getChannelLocation())) {
					arrOutService.get(ptservice.getChannelLocation()).add(
							new String[]{ptservice.getChannelId() + "+" + ptservice.getServiceId(),
							ptservice.getChannelLocation(),"SERVICE_PARTITION",""});
				} else {
					ArrayList<String[]> temp = new ArrayList<String[]>();
					temp.add(new String[]{ptservice.getChannelId() + "+" + ptservice.getServiceId(),
							ptservice.getChannelLocation(),"SERVICE_PARTITION",""});
					arrOutService.put(ptservice.getChannelLocation(), temp);
				}
			} else if (ptservice.getOutAddressId().equalsIgnoreCase(newAddress.getID())) {
				if (arrInService.containsKey(ptservice.getChannelLocation())) {
					arrInService.get(ptservice.getChannelLocation()).add(
							new String[]{ptservice.getChannelId() + "+" + ptservice.getServiceId(),
							ptservice.getChannelLocation(),"CHANNEL_PARTITION",""});
				} else {
					ArrayList<String[]> temp = new ArrayList<String[]>();
					temp.add(new String[]{ptservice.getChannelId() + "+" + ptservice.getServiceId(),
							ptservice.getChannelLocation(),"CHANNEL_PARTITION",""});
					arrInService.put(ptservice.getChannelLocation(),temp);
				}
				if (arrOutService.containsKey(ptservice.getServiceLocation())) {
					arrOutService.get(ptservice.getServiceLocation()).add(
							new String[]{ptservice.getServiceId() + "+" + ptservice.getChannelId(),
							ptservice.getServiceLocation(),"CHANNEL_PARTITION",""});
				} else {
					ArrayList<String[]> temp = new ArrayList<String[]>();
					temp.add(new String[]{ptservice.getServiceId() + "+" + ptservice.getChannelId(),
							ptservice.getServiceLocation(),"CHANNEL_PARTITION",""});
					arrOutService.put(ptservice.getServiceLocation(),temp);
				}
			}
		}
		// Each container with inbound entries gets its inbound and outbound lists in one message,
		// and its outbound list is then removed.
		for (String container:arrInService.keySet()) {
			body = notifyHelper.getContainerRequest(newAddress,arrInService.get(container),arrOutService.get(container));
			notifyHelper.doNotifyLocation(container, NOTIFY_CONTER_UP_SVC_ADDR, body);
			arrOutService.remove(container);
		}
		// Only containers that have outbound entries but no inbound ones remain, so no container
		// is sent a second message.
		for (String container:arrOutService.keySet()) {
			body = notifyHelper.getContainerRequest(newAddress,null,arrOutService.get(container));
			notifyHelper.doNotifyLocation(container, NOTIFY_CONTER_UP_SVC_ADDR, body);
		}		
	}
	
	// 处理消息发送
    class NotifyHelper{

		// 发送到localtion
		public byte[] doNotifyLocation(String location,String cmd,byte[] body){
			// The message type, the admin sub-type command and the target location are carried as
			// properties beside the body, and the manager's reply bytes are returned.
			Properties prop = new Properties();
			prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			prop.setProperty("MXSD_ADMIN_SUB_TYPE", cmd);
			
			// 获取Location路由			
			prop.setProperty("MXSD_DISTINCT_TO", location);
			return ManagerFactory.getManager().process(body, prop);
		}

		// 生产异步队列变更通知报文
		public byte[] getRequest(DualAsynPAddress newAddress,DualAsynPAddress oldAddress,
				String pType,List<String> arrService){
			CompositeData cd = new CompositeData();
			
			CompositeData dcNewAddr = makeCompDataAddress(newAddress);
			
			CompositeData dcOldAddr = makeCompDataAddress(oldAddress);
			
			cd.addStruct("newAddress", dcNewAddr);
			cd.addStruct("oldAddress", dcOldAddr);
					
			Array svcList = new Array();
			for (String svcName:arrService) {
				CompositeData cdService = new CompositeData();
				// Each service name goes into a string field declared with length 32.
				Field serviceName = new Field(new FieldAttr(FieldType.FIELD_STRING, 32));
				serviceName.setValue(svcName);				
				cdService.addField(
						"ServiceName", serviceName);
				svcList.addStruct(cdService);
			}
			cd.addArray( "serviceList", svcList );
			NewConvertUtil util = new NewConvertUtil();
			return util.pack(cd);
		}
		
		/**
		 * Null in or out lists become empty arrays, so both list names are always present in the
		 * packed message.
		 */
		public byte[] getContainerRequest(DualAsynPAddress newAddress,List<String[]> arrInService,List<String[]> arrOutService){
			CompositeData cd = new CompositeData();			
			CompositeData dcNewAddr = makeCompDataAddress(newAddress);			
			cd.addStruct("newAddress", dcNewAddr);
			Array inService = makeArrayService(arrInService);
			Array outService = makeArrayService(arrOutService);
			cd.addArray( "inServiceList", inService );
			cd.addArray( "outServiceList", outService );
			NewConvertUtil util = new NewConvertUtil();
			return util.pack(cd);
		}
		
		/**
		 * Each entry needs at least four elements; index 1, the location, is not sent, because the
		 * message is already addressed to that location.
		 */
		private Array makeArrayService(List<String[]> arrService) {
			Array svcList = new Array();
			if (arrService == null){
				return svcList;
			}
			for (String[] svc:arrService) {
				CompositeData cdService = new CompositeData();
				Field serviceName = new Field(new FieldAttr(FieldType.FIELD_STRING, 32));
				Field serviceType = new Field(new FieldAttr(FieldType.FIELD_STRING, 32));
				Field nodeType = new Field(new FieldAttr(FieldType.FIELD_STRING, 32));
				
				serviceName.setValue(svc[0]);
				serviceType.setValue(svc[2]);
				nodeType.setValue(svc[3]);
				
				cdService.addField(
						"ServiceName", serviceName);
				cdService.addField(
						"servicetype", serviceType);
				cdService.addField(
						"nodetype", nodeType);
				svcList.addStruct(cdService);
			}
			return svcList;
		}
		
		/**
		 * Packs the id, JNDI factory, provider URL, connection factory, queue name and location
		 * dependency as string fields of widths 32, 50, 50, 20, 20 and 20; the URL sent is
		 * getProviderURL, not getUrl.
		 */
		private CompositeData makeCompDataAddress(DualAsynPAddress address) {
			CompositeData cd = new CompositeData();			
			Field addId = new Field(new FieldAttr(FieldType.FIELD_STRING, 32));
			Field jndi = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
			Field url = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
			Field connFactory = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
			Field queueName = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
			Field locationdepend = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
			
			addId.setValue(address.getID());
			jndi.setValue(address.getJNDIContextFactory());
			url.setValue(address.getProviderURL());
			connFactory.setValue(address.getQueueConnFactory());
			queueName.setValue(address.getName());
			locationdepend.setValue(address.getLocationDepend());
			
			cd.addField("ID", addId);
			cd.addField("JNDIContextFactory",jndi);
			cd.addField("ProviderURL",url);
			cd.addField("QueueConnectionFactory",connFactory);
			cd.addField("QueueName",queueName);
			cd.addField("LocationDepend",locationdepend);
			return cd;
		}
	}

	public String controlDualAsynQueue(List<DualAsynPAddress> queues,String command) {
		String rs = null;
		List<MessageAction> actions = new ArrayList<MessageAction>();
		StringBuffer qsb = new StringBuffer();
		for(DualAsynPAddress q:queues){
			// A new buffer for each queue keeps the message bodies separate.
			qsb = new StringBuffer();
			qsb.append("command=").append(command).append("\n");
			qsb.append("providerurl=").append(q.getProviderURL()).append("\n");
			qsb.append("queue=").append(q.getName()).append("\n");
			try {
				actions.add(new MessageAction(qsb.toString().getBytes("UTF-8"), "dual_properties_update", CommonHelper.getCurrentDualAsynLocationName()));
			} catch (UnsupportedEncodingException e) {			
				e.printStackTrace();
			}
		}
		// All actions are sent in one batch, and the returned actions carry the replies.
		actions = MessageUtil.sendToNode(actions);
		String rsstr = null;
		for(MessageAction act:actions){
			try {
				rsstr = new String(act.getResponse(),"UTF-8");
				// The first reply that is not exactly "success" is returned; null means every
				// reply succeeded or the queue list was empty.
				if(!"success".equals(rsstr)){rs = rsstr;break;}
			} catch (UnsupportedEncodingException e) {			
				e.printStackTrace();
				return e.getMessage();
			}
		}
		return rs;
	}

	/**
	 * Sends the address's key/value configuration for the given command to the node named by the
	 * address's location, as a dual_update_queue action.
	 */
	public String sendConfigToDualAsyn(DualAsynPAddress address, String command) {
		String rs = null;
		MessageAction action = null;
		try {
			action = new MessageAction(address.toConfigKeyValue(command).getBytes("UTF-8"), "dual_update_queue", address.getLocation());
			action = MessageUtil.sendToNode(action);
			String rsstr = null;
			try {
				rsstr = new String(action.getResponse(),"UTF-8");
				// A reply that is not "success" is returned as the error text; null means success.
				if(!"success".equals(rsstr)){rs = rsstr;return rs;}
			} catch (UnsupportedEncodingException e) {			
				e.printStackTrace();
				return e.getMessage();
			}
		} catch (UnsupportedEncodingException e1) {
			// UTF-8 is a charset every Java platform must support, so this branch and the other
			// encoding catches return only the exception text.
			return e1.getMessage();
		}
		return rs;
	}

	}
