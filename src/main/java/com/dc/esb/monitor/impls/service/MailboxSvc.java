/*
 * Manages mailbox records that bind a queue address to a router. Each add, update, delete and
 * query runs a named SQL statement through DBProcessHelper, wrapped in a DBGhost with a parameter
 * map. Add paths register a missing address first, insert the row, and some of them then broadcast
 * an ADD_MAILBOX admin message to every router through notifyServers, asking for a rollback when
 * that fails. The msg buffer is instance state that getMessage reports, written by several methods
 * on the same instance.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.security.keystore.KeyUtil;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.util.PAddressUtil;
import com.dc.esb.monitor.impls.util.ReferenceChecker;
import com.dc.esb.monitor.impls.util.RouterUtil;
import com.dc.esb.monitor.interfaces.AlreadyExistsException;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.config.beans.Mailbox;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.config.beans.Router;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.renribex.interfaces.esb.admin.IPAddress;

import java.io.InvalidObjectException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MailboxSvc {

	private static final MyLog log = MyLogHelper.getFactory().getLog(MailboxSvc.class);
	/**
	 * Holds readable failure text for getMessage. addMailBox(PAddress...) and
	 * deleteMailboxByAddressID replace it with a new buffer. updateMailbox appends to it and
	 * creates it only while it is still null.
	 */
	private StringBuffer msg;

	public String addMailBox(PAddress addr, int sessionCount, String deliveryMode) 
	throws AdminServiceException {
        // Refuses to continue without a current kernel router, so no mailbox row is written with a
        // null router name.
        if(GlobalParam.getInstance().getCurKernelLoc() == null){
            throw new AdminServiceException("未指定当前核心路由节点");
        }
            
        return addMailBox(addr, sessionCount, deliveryMode, GlobalParam.getInstance().getCurKernelLoc());
    }
    
    public String addMailBox(PAddress addr, int sessionCount, String deliveryMode, String routerName) throws
            AdminServiceException {
        
        // Reset here so getMessage reports only the failures of this call.
        msg = new StringBuffer();
        
        // Normalised because notifyServers puts the mode into a Properties (a Hashtable), which
        // rejects null values with a NullPointerException.
        if (deliveryMode == null) {
            deliveryMode = "";
        }
        // An unknown address is registered first as location-independent, and its new id becomes
        // the addressid for the mailbox row.
        String id = PAddressUtil.getAddressID(addr);
        if (id == null) {
            PAddressSvc addSvc = new PAddressSvc();
            addr.setLocationDepend(false);
            id = addSvc.add(addr);
        }

        if (id != null) {
            // A mailbox for this address on this router already exists, so the call fails. The
            // reason is also kept in msg.
            if (RouterUtil.getMailboxID(addr, routerName) != null) {
                msg.append("\r\n无法重复添加:"+addr);
                throw new AdminServiceException("无法重复添加:"+addr);
            }
            
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("sessioncount", sessionCount);
            param.put("deliverymode", deliveryMode);
            param.put("addressid", id);
            param.put("routername", routerName);
            // The id depends only on the address hash and the router name, so the same pair always
            // hashes to the same mailbox id.
            String mailBoxId = this.hashId(addr, routerName);
            param.put("mailboxid",mailBoxId);         
            String sql = "addMailbox";
            DBProcessHelper helper = new DBProcessHelper();
            
            try {
                // The row is submitted first, then read back with getMailboxID so that the stored
                // mailbox id is the one broadcast to the routers.
                helper.addBatch(new DBGhost(sql, param));
                helper.submit();
                
                sql = "getMailboxID";
                List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
                // only the first mailbox found is notified; no result yields null
                for(Map<String, String> item: rest){
                    // If the broadcast fails, a rollback is requested, but the address id is still
                    // returned to the caller.
                    boolean flag = this.notifyServers(item.get("id"), id, sessionCount, deliveryMode);
                    if(!flag){
                        helper.rollback(null);
                    }
                    return id;
                }
            } catch (DBException e) {
                try {
                    helper.rollback(null);
                } catch (DBException e1) {
                }
                msg.append("\r\n添加路由入口失败:"+e.getMessage());
                throw new AdminServiceException("添加路由入口失败" + e.getMessage());
            } finally {
                try {
                    // Runs on every exit path. A close failure is only logged, so it never masks
                    // the result or the exception.
                    helper.close();
                } catch (DBException e) {
                    if (log.isErrorEnabled()) log.error(e, e);
                }
            }
        }
        else {
            // The address could not be resolved or created. Nothing is thrown; the failure is
            // recorded and null is returned.
            msg.append("无法添加队列配置:"+addr);
        }
        return null;
    }

    
    /**
     * 哈希求得mailbox的id
     * @param ipaddress 地址对象
     * @param rn 路由名称
     * @return mailbox的id
     */
    private String hashId(IPAddress ipaddress ,String rn){
        // Example: router "R1" with address hashCode 12345 hashes the default-charset bytes of
        // "R1_12345" with MD5, hex-encoded by KeyUtil. If the digest throws, the fallback is the
        // plain concatenation "R112345", without the underscore. A negative hashCode keeps its
        // minus sign, e.g. "-7".
        String fHash = String.valueOf(ipaddress.hashCode());
        StringBuffer sb = new StringBuffer();
        sb.append(rn);
        sb.append(fHash);
        
        try {
           MessageDigest md = MessageDigest.getInstance("MD5");
           byte[] bt = md.digest((rn+"_"+fHash).getBytes());
           return KeyUtil.byteArr2HexStr(bt);
        }
        catch (Exception ex) {
            return sb.toString();
        }
    }

    private boolean notifyServers(String mailboxid, String id, int sessioncount,
            String dm) {
        
        // The address loaded by id provides the connection and queue settings that each router
        // needs to open the mailbox.
        PAddress address = DBProcessHelper.getAddrByID(id);
        Properties prop = new Properties() ;
        prop.setProperty("JNDIContextFactory", address.getJNDIContextFactory()) ;
        prop.setProperty("ProviderURL", address.getProviderURL()) ;
        prop.setProperty("QueueConnectionFactory", address.getQueueConnFactory()) ;
        prop.put("QueueName", address.getName());
        prop.put("SessionCount", String.valueOf(sessioncount)) ;
        prop.put("DeliveryMode", dm) ;
        prop.put("isBatchMessage", address.isBatchMessage() + "");
        // Properties.toString yields "{k=v, k2=v2}" in hash order, not insertion order. Cutting
        // the braces and turning commas into newlines gives one "k=v" per line; for example "{a=1,
        // b=2}" becomes "a=1\n b=2", keeping the space after each newline.
        String msg = prop.toString();
        msg = msg.substring(1, msg.length() - 1);
        msg = msg.replaceAll(",", "\n");
        
        try {
            byte[] body = msg.getBytes("UTF-8");
            IManageComponent manager = ManagerFactory.getManager();
            Properties appHeaders = new Properties();
            appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
            appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_MAILBOX");
            @SuppressWarnings("unchecked")
            List<String> locations = RouterUtil.getAllRouters();
            for (String location : locations) {
                // Cloning gives each send its own header set, carrying that router's location as
                // MXSD_DISTINCT_TO.
                Properties header = (Properties) appHeaders.clone();
                header.setProperty("MXSD_DISTINCT_TO", location);
                manager.process(body, header);
            }
            return true;
        }
        catch (Exception e) {
            log.error(e,e);
            return false;
        }
    }
    
    /**
	 * 添加Mailbox项目
	 * 
	 * @param addrId	路由地址编号
	 * @param sessionCount 会话数量
	 * @param deliverymode 投递模式
	 * @return	返回编号(MAILBOX.id)
	 * @throws AdminServiceException
	 */
	public String addMailbox(String addrId, int sessionCount,
			String deliverymode) throws AdminServiceException {
        
        // Uses the current kernel location directly, without the null check that addMailBox
        // performs.
        return this.addMailbox(addrId, sessionCount, deliverymode, GlobalParam.getInstance().getCurKernelLoc());
	}

	/**
	 * 添加Mailbox项目
	 * 
	 * @param addrId	路由地址编号
	 * @param sessionCount 会话数量
	 * @param deliverymode 投递模式
	 * @param router 路由名称
	 * @return	返回编号(MAILBOX.id)
	 * @throws AdminServiceException
	 */
	public String addMailbox(String addrId, int sessionCount,
			String deliverymode, String router) throws AdminServiceException {
		// The stored address is loaded by id. It is cast to PAddress for the duplicate check and
		// hashed for the mailbox id.
		IPAddress address = DBProcessHelper.getAddrByID(addrId);

        if (RouterUtil.getMailboxID((PAddress)address, router) != null) {
			throw new AdminServiceException("无法重复添加:" + addrId);
		}

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("sessioncount", sessionCount);
		param.put("deliverymode", deliverymode);
		param.put("addressid", addrId);
		param.put("routername", router);
		String mailBoxId = this.hashId(address, router);
		param.put("mailboxid", mailBoxId);

		String sql = "addMailbox";
		DBProcessHelper helper = new DBProcessHelper();
		try {
			helper.addBatch(new DBGhost(sql, param));
			helper.submit();
			// Returns the hashed mailbox id, whereas addMailBox returns the address id. This path
			// sends no router notification.
			return mailBoxId;
		} catch (DBException e) {
			// Cleanup on failure: delMailBox runs with the same parameters to remove any row that
			// was written, then a rollback is attempted. Errors from both steps are ignored so
			// that the original error is the one thrown.
			sql = "delMailBox";
			try {
				DBProcessHelper.execute(new DBGhost(sql, param));
			} catch (DBException e1) {
			}
			try {
				helper.rollback(null);
			} catch (DBException e1) {
			}
			throw new AdminServiceException("添加路由入口失败:" + e.getMessage());
		} finally {
			try {
				helper.close();
			} catch (DBException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
			}
		}
	}
	
	/**
	 * 添加Mailbox项目
	 * 
	 * @param mb	Mailbox对象
	 * @return	添加结果
	 * @throws InvalidObjectException
	 * @throws DBException
	 */
	public boolean addMailbox(Mailbox mb) throws java.io.InvalidObjectException, DBException {
			String sql = "";
			Map<String, Object> params = new HashMap<String, Object>();

			// Checks run in order. A missing address is rejected first. Then hasReg runs, which
			// can register the address as a side effect. Then the router is created if the routers
			// table lacks it.
			if (mb.getAddress() == null)
			throw new java.io.InvalidObjectException("无效的地址");

			if (hasReg(mb.getAddress(), mb.getRouter().getRouterName()) ) {
			throw new java.io.InvalidObjectException("Mailbox已经注册:" + mb.getAddress().getName());
			}
			// If adding the router reports failure, the method returns false.
			// AlreadyExistsException is only logged and processing continues, since the router
			// then exists.
			if (!DBProcessHelper.hasExist("routername", mb.getRouter().getRouterName()
			, "routers")) {
			RouterListSvc svc = new RouterListSvc();
			try {
				if (!svc.addRouter(mb.getRouter())) {
					if (log.isErrorEnabled())
						log.error("注册Router失败:" + mb.getRouter().getRouterName());
					return false;
				} else {
					if (log.isDebugEnabled()) {
						log.debug("注册Router:" + mb.getRouter().getRouterName());
					}
				}
			} catch (AlreadyExistsException e2) {
				if (log.isErrorEnabled())
					log.error(e2, e2);
			}
		}

		// 摘取ID

		String id = mb.getAddress().getID();
		if (id == null) {
			throw new java.io.InvalidObjectException("无法识别地址编号(PAddress.addressid)");
		} else {
			params.put("addressid", id);
			params.put("routername", mb.getRouter().getRouterName());
			params.put("deliverymode", mb.getDeliveryMode());
			params.put("sessioncount", mb.getSessionCount());
			// The mailbox id comes from the Mailbox object as given, not from hashId.
			params.put("mailboxid", mb.getId());
			DBGhost ghost = new DBGhost(sql, params);
			DBProcessHelper helper = new DBProcessHelper();
			helper.addBatch(ghost);
			try {
				helper.submit();
				// Routers are notified only after the insert is submitted; a failed broadcast asks
				// for a rollback.
				boolean flag = notifyServers(mb.getId(), id,
						mb.getSessionCount(), mb.getDeliveryMode());
				if (!flag)
					helper.rollback(null);
			} catch (DBException e) {
				// A DBException thrown by this rollback is not caught here and propagates to the
				// caller, which the throws clause allows.
				helper.rollback(null);
			} finally {
				try {
					helper.close();
				} catch (DBException e) {
					if (log.isErrorEnabled())
						log.error(e, e);
				} 
			}
			 return false;
		}
	}
    
	/**
	 * 注册mailbox前测试项目是否注册
	 * 
	 * @param address	地址对象
	 * @param router	路由名称
	 * @return	true,false
	 */
	private boolean hasReg(IPAddress address, String router) {
		// For a known address, any row from getRouterName for this router and address means the
		// mailbox is already registered. A query error is logged and treated as not registered.
		if (DBProcessHelper.hasExist(address)) {
			String sql = "getRouterName";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("routername", router);
			params.put("addressid", address.getID());
			DBGhost ghost = new DBGhost(sql, params);

			try {
				List<Map<String, String>> result = DBProcessHelper
						.execute(ghost);
				return result.size() > 0;
			} catch (DBException e) {
				if (log.isErrorEnabled())
						log.error(e, e);
				return false;
			}
		} else {
			// 在router下面注册mailbox必须使用一个已经注册的地址
			if (log.isDebugEnabled()) {
				log.debug("添加Mailbox指定的地址:" + address.getName());
			}
			// An address that is not yet stored is added here, so the later insert can refer to
			// it. The mailbox itself is then reported as not registered.
			PAddressSvc svc = new PAddressSvc();
			svc.add(address);
			return false;
		}
	}
	
	/**
	 * 删除Mailbox
	 * 
	 * @param addressid
	 *            编号(MAILBOX.id)
	 * @return 删除成功或者失败
	 * @throws DBException
	 * @throws InvalidObjectException
	 */
	public boolean deleteMailbox(String addressid) throws DBException,
			java.io.InvalidObjectException {
		String sql = "delMailBoxByID";
		Map<String, Object> params = new HashMap<String, Object>();

		// A null id is rejected before any query. Otherwise true is returned whenever execute does
		// not throw, even if no row matched.
		if (addressid == null) {
			throw new java.io.InvalidObjectException("未指定编号(MAILBOX.id)");
		}
		params.put("id", addressid);
		DBGhost ghost = new DBGhost(sql, params);
		DBProcessHelper.execute(ghost);
		return true;
	}
	
	/**
	 * 删除Mailbox
	 * 
	 * @param addressid
	 *            地址唯一标示
	 * @param routeName
	 *            路由名称
	 * @return 删除成功或者失败
	 * @throws DBException
	 * @throws InvalidObjectException
	 */
	public boolean deleteMailboxByAddressID(String addressid, String routeName) throws DBException,
			java.io.InvalidObjectException {
        
        msg = new StringBuffer();
        
        // Deletion is blocked while other resources reference this address on the router. The
        // referring routers are named both in msg and in the exception.
        if (!ReferenceChecker.canbeDelMPAddress(addressid, routeName)) {
            msg.append("该队列被其他资源引用,不能删除:"+ReferenceChecker.getRefRouters(addressid));
            throw new java.io.InvalidObjectException("该队列被其他资源引用,不能删除"+ReferenceChecker.getRefRouters(addressid));
        }

		String sql = "delMailBoxByID";		
		// The mailbox row id is resolved from the address and the router, because delMailBoxByID
		// deletes by MAILBOX.id.
		String mailboxid = RouterUtil.getMailboxID(addressid, routeName);
		Map<String, Object> params = new HashMap<String, Object>();

		if (mailboxid == null) {
			throw new java.io.InvalidObjectException("未知的(MAILBOX.id)");
		}
		params.put("id", mailboxid);
		DBGhost ghost = new DBGhost(sql, params);
		DBProcessHelper.execute(ghost);
		return true;
	}
	
	/**
	 * 更新Mailbox
	 * @throws AdminServiceException 
	 */
	public boolean updateMailbox(String id, PAddress addr, int sessionCount, String deliveryMode)
			throws AdminServiceException {
        
		String sql = "updateMailbox02";
		// As in addMailBox, an unknown address is registered first and its new id is used as pid.
		String pid = PAddressUtil.getAddressID(addr);
        if (pid == null) {
            PAddressSvc addSvc = new PAddressSvc();
            pid = addSvc.add(addr);
        }

        if (pid != null) {
            // This duplicate check passes only the address, without a router name, unlike the
            // router-scoped check in addMailBox.
            if (RouterUtil.getMailboxID(addr) != null) {
                throw new AdminServiceException("无法重复添加:"+pid);
            }
            
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("sessioncount", sessionCount);
            param.put("deliverymode", deliveryMode);
            param.put("addressid", pid);
            // The router is always the current kernel location, so this path only updates the
            // mailbox on that router.
            param.put("routername", GlobalParam.getInstance().getCurKernelLoc());
            DBProcessHelper helper = new DBProcessHelper();
            
            try {
                helper.addBatch(new DBGhost(sql, param));
                helper.submit();
                
                sql = "getMailboxID02";
                List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
                // Unlike addMailBox, every row that getMailboxID02 returns is notified, and a
                // rollback is requested after each failed broadcast.
                for(Map<String, String> item: rest){
                    boolean flag = this.notifyServers(item.get("id"), pid, sessionCount, deliveryMode);
                    if(!flag){
                        helper.rollback(null);
                    }
                }
            } catch (DBException e) {
                try {
                    helper.rollback(null);
                } catch (DBException e1) {
                }
                throw new AdminServiceException("添加路由入口失败"+e.getMessage());
            } finally {
                try {
                    helper.close();
                } catch (DBException e) {
                    if (log.isErrorEnabled()) log.error(e, e);
                }
            }
        }
        else {
            // msg may not exist yet, because this method does not reset it the way addMailBox
            // does.
            if (msg == null) {
                msg = new StringBuffer();
            }
            msg.append("无法添加队列配置:"+addr);
        }
        return false;
        
	}

	/**
	 * 通过路由器名称返回下面所有的mailbox地址编号(PADDRESS.addressid addressid是唯一
	 * 标示地址的字段)
	 * 
	 * @param router 路由器名称,为空时查询全部
	 * @return 地址编号列表
	 */
	public List<String> queryMailboxByRouter(String router) {
		String sql;
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		List<String> ret = new ArrayList<String>();
		// A null or empty router name selects mailboxes from all routers.
		if (router == null || "".equals(router)) {
			sql = "getMbAddrAll";
			try {
				result = DBProcessHelper.execute(new DBGhost(sql, null));
			} catch (DBException e) {
				// Query errors are logged and leave the result empty, so callers get an empty list
				// instead of an exception.
				if (log.isErrorEnabled())
					log.error(e, e);
			}
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			sql = "getMbAddrByRouter";
			params.put("name", router);

			try {
				result = DBProcessHelper.execute(new DBGhost(sql, params));
			} catch (DBException e) {
				if (log.isErrorEnabled())
					log.error(e, e);
			}
		}
		for (Map<String, String> map : result) {
			// Only the addressid column is collected, one entry per returned row.
			ret.add(map.get("addressid"));
		}
		return ret;
	}

	/**
	 * 查询该地址属于那些路由器中的mailbox
	 * 
	 * @param addrId
	 *            地址id
	 * @return 所属路由器中的mailbox
	 */
	public List<Mailbox> queryMailboxByAddress(String addrId) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		List<Mailbox> ret = new ArrayList<Mailbox>();
		String sql = "getRouterNameByAddress";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("addressid", addrId);
		try {
			result = DBProcessHelper.execute(new DBGhost(sql, params));
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
		}

		// Builds one Mailbox per row from the mailbox id and the router looked up by name. The
		// other fields are left as null and 0.
		for (Map<String, String> map : result) {
			Router router = new RouterUtil().getRouterByName(map
					.get("routername"));
			Mailbox box = new Mailbox(map.get("mailboxid"), router
					, null, null, 0);
			ret.add(box);
		}
		return ret;
	}

    public String getMessage() {
       // Before any call has created the buffer, an empty string is returned instead of null.
       if(msg==null) return "";
       return msg.toString();
    }
}
