/*
 * Loads queue address data for the monitor from the database and turns rows into Address, PAddress
 * and Service objects. Most lookups run named statements through DBProcessHelper.execute with a
 * DBGhost; getServiceRoutes builds SQL text filtered by the in, out and kernel locations from
 * GlobalParam, and getAllAddress uses a MyBatis SqlSession from DAOFactory. getPreMailbox,
 * getMailbox and getAllInAddress share one row conversion: every column is copied into Properties,
 * then the provider URL, JNDI context factory and queue connection factory are taken from a
 * PAddress built from the url column. Database errors are logged or printed and give an empty
 * list, null or empty string.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.config.beans.Service;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IPAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

public class PAddressUtil {
	private static final MyLog log = MyLogHelper.getFactory()
			.getLog(PAddressUtil.class);

	/**
	 * 获取预报文
	 * 
	 * @return
	 */
	public static List<Address> getPreMailbox() {
		List<Address> list = new ArrayList<Address>();
		String sql = "getPaddress7";
		try {
			List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(
					sql, null));
			// Null column values are stored as "" because Properties, a Hashtable, throws
			// NullPointerException on a null value.
			for (Map<String, String> item : rest) {
				Properties prop = new Properties();
				if (item.size() > 0) {
					Iterator<String> keys = item.keySet().iterator();
					while (keys.hasNext()) {
						String key = keys.next();
						if (item.get(key) == null) {
							prop.setProperty(key, "");
						} else {
							prop.setProperty(key, item.get(key));
						}
					}
				}
				// A PAddress built from addressid and url supplies the three JNDI settings added
				// below.
				PAddress tmp = new PAddress(item.get("addressid"), item
						.get("url"), "");
				prop.setProperty("id", item.get("addressid"));
				// Any Throwable while deriving these settings or building the Address skips only
				// this row; the loop goes on.
				try {
					prop.setProperty("ProviderURL", tmp.getProviderURL());
					prop
							.setProperty("JNDIContextFactory", tmp
									.getJNDIContextFactory());
					prop.setProperty("QueueConnectionFactory", tmp
							.getQueueConnFactory());
					tmp = null;
					Address address = new Address(prop);
					list.add(address);
				} catch (Throwable e) {

				}
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("PreMailBox共:" + list.size());
		}
		return list;
	}
	
	/**
	 * 获取报文
	 * 
	 * @return
	 */
	public static List<Address> getMailbox() {
		List<Address> list = new ArrayList<Address>();
		String sql = "getPaddress";
		try {
			// Same conversion as getPreMailbox, but the getPaddress statement is filtered by
			// routername, the current kernel location from GlobalParam.
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("routername", GlobalParam
					.getInstance().getCurKernelLoc());
			List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(
					sql, param));
			for (Map<String, String> item : rest) {
				Properties prop = new Properties();
				if (item.size() > 0) {
					Iterator<String> keys = item.keySet().iterator();
					while (keys.hasNext()) {
						String key = keys.next();
						if (item.get(key) == null) {
							prop.setProperty(key, "");
						} else {
							prop.setProperty(key, item.get(key));
						}
					}
				}
				PAddress tmp = new PAddress(item.get("addressid"), item
						.get("url"), "");
				prop.setProperty("id", item.get("addressid"));
				try {
					prop.setProperty("ProviderURL", tmp.getProviderURL());
					prop
							.setProperty("JNDIContextFactory", tmp
									.getJNDIContextFactory());
					prop.setProperty("QueueConnectionFactory", tmp
							.getQueueConnFactory());
					tmp = null;
					Address address = new Address(prop);
					list.add(address);
				} catch (Throwable e) {

				}
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("MailBox共:" + list.size());
		}
		return list;
	}
	/**
	 * 获取所有入队列表
	 * @return
	 */
	public static List<Address> getAllInAddress() {
		List<Address> list = new ArrayList<Address>();
		String sql = "getAllInPaddress";
		try {
			// Runs getAllInPaddress without parameters and converts rows the same way as
			// getPreMailbox.
			List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(
					sql, null));
			for (Map<String, String> item : rest) {
				Properties prop = new Properties();
				if (item.size() > 0) {
					Iterator<String> keys = item.keySet().iterator();
					while (keys.hasNext()) {
						String key = keys.next();
						if (item.get(key) == null) {
							prop.setProperty(key, "");
						} else {
							prop.setProperty(key, item.get(key));
						}
					}
				}
				PAddress tmp = new PAddress(item.get("addressid"), item
						.get("url"), "");
				prop.setProperty("id", item.get("addressid"));
				try {
					prop.setProperty("ProviderURL", tmp.getProviderURL());
					prop
							.setProperty("JNDIContextFactory", tmp
									.getJNDIContextFactory());
					prop.setProperty("QueueConnectionFactory", tmp
							.getQueueConnFactory());
					tmp = null;
					Address address = new Address(prop);
					list.add(address);
				} catch (Throwable e) {

				}
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("in队列共:" + list.size());
		}
		return list;
	}
	
	/**
	 * 获取服务队列
	 * 
	 * @return
	 */
	public static List<PAddress> getServiceBox() {
		List<PAddress> list = new ArrayList<PAddress>();
		String sql = "getPaddress2";
		try {
			List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(
					sql, null));
			for (Map<String, String> item : rest) {
				// Here the PAddress name is the queuename column, with url and locationdepend;
				// addressid is set separately as its ID, and no JNDI settings are derived.
				PAddress address = new PAddress(item.get("queuename"), item
						.get("url"), item.get("locationdepend"));
				address.setID(item.get("addressid"));
				list.add(address);
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("服务可用路由地址:" + list.size());
		}
		return list;
	}
	/**
	 * 获取服务路由
	 * 
	 * @return
	 */
	public static Map<Service, PAddress> getServiceRoutes() {
		// An empty map adds no optional filters, leaving only the location and router conditions.
		return getServiceRoutes(new HashMap<String, String>());
	}
	public static Map<Service, PAddress> getServiceRoutes(
			Map<String, String> params) {
		// LinkedHashMap keeps the rows in the query's queuename order.
		Map<Service, PAddress> list = new LinkedHashMap<Service, PAddress>();
		StringBuffer sb = new StringBuffer();

		// The three GlobalParam values are spliced into the text, keeping services whose location
		// is the current in or out location and whose paddressext row belongs to the current
		// kernel router; optional filters below use #name# placeholders bound from params.
		String sql = "select * from  services,paddress,paddressext where services.INADDRESSID =paddress.ADDRESSID  and services.location =paddressext.location and (paddressext.location='"
				+ GlobalParam.getInstance()
						.getCurInLoc()
				+ "' or paddressext.location='"
				+ GlobalParam.getInstance()
						.getCurOutLoc()
				+ "') and paddressext.ROUTERNAME='"
				+ GlobalParam.getInstance().getCurKernelLoc() + "' ";
		sb.append(sql);
		// Each non-null key adds one equality filter; e.g. {name=S1, nodeid=N2} appends
		// services.name=#name# and services.nodeid=#nodeid#.
		if(null!=params && params.size()>0){
			if (params.get("name")!=null) {
				sb.append(" and services.name=#name#");
			}
			if (params.get("projectid")!=null) {
				sb.append(" and services.projectid=#projectid#");
			}
			if (params.get("nodeid")!=null) {
				sb.append(" and services.nodeid=#nodeid#");
			}
			if (params.get("addressid")!=null) {
				sb.append(" and services.inaddressid=#addressid#");
			}
			if (params.get("sessioncount")!=null) {
				sb.append(" and services.sessioncount=#sessioncount#");
			}
			if (params.get("deliverymode")!=null) {
				sb.append(" and services.deliverymode=#deliverymode#");
			}
			if (params.get("queuename")!=null) {
				sb.append(" and paddress.queuename=#queuename#");
			}
			if (params.get("locationdepend")!=null) {
				sb.append(" and paddress.locationdepend=#locationdepend#");
			}
			// jndifactory, providerurl and connectionfactory are joined with '#' into one
			// substring of paddress.url; e.g. jndifactory=F and providerurl=P give url like
			// '%F#P#%'.
			StringBuffer url = new StringBuffer();
			if (params.get("jndifactory")!=null) {
				url.append(params.get("jndifactory"));
				url.append("#");
			}
			if (params.get("providerurl")!=null) {
				url.append(params.get("providerurl"));
				url.append("#");
			}
			if (params.get("connectionfactory")!=null) {
				url.append(params.get("connectionfactory"));
			}
			if(url.toString().length()>0){
				sb.append(" and paddress.url like '%"+url.toString()+"%'  ");
			}
		}
		sb.append(" order by paddress.queuename asc");
		try {
			List<Map<String, String>> rest = DBProcessHelper.doQuery(sb
					.toString(), params);
			for (Map<String, String> item : rest) {
				PAddress address = new PAddress(item.get("queuename"), item
						.get("url"), item.get("locationdepend"));
				address.setID(item.get("addressid"));
				// sessioncount must be numeric; a parse failure reaches the Exception handler
				// below, which ends the loop and keeps the routes already read.
				Service svc = new Service(item.get("name"), address, Integer
						.parseInt(item.get("sessioncount")), item
						.get("deliverymode"), item.get("nodeid"), item
						.get("projectid"));
				svc.setLocation(item.get("location"));
				list.put(svc, address);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("MailBox共:" + list.size());
		}
		return list;
	}
	/**
	 * 获取地址ID
	 * 
	 * @param address
	 * @return
	 */
	public static String getAddressID(IPAddress address) {
		if (address == null) {
			if (log.isInfoEnabled()) {
				log.info("无效的Paddress :null");
			}
			return null;
		}
		String url = address.getUrl();
		String queueName = address.getName();
		Map<String, Object> paramMap = new HashMap<String, Object>();

		paramMap.put("url", url);
		paramMap.put("queuename", queueName);
		if (address instanceof PAddress) {
			String localDepend = ((PAddress) address).getLocationDepend();
			paramMap.put("locationdepend", localDepend);
		}
		try {
			// Returns null at once when no paddress row has this queue name, before running
			// getPaddress4.
			if (!DBProcessHelper
					.hasExist("queuename", queueName, "paddress")) {
				return null;
			}
			String sql = "getPaddress4";
			List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(sql,
					paramMap));

			// Only the first matching row is used.
			if (rest != null && rest.size() > 0) {
				Map<String, String> m = rest.get(0);
				if (log.isDebugEnabled()) {
					log.debug("PAddress ID :\t" + m.get("addressid"));
				}
				address.setID(m.get("addressid"));
				return m.get("addressid");
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		// No matching row or a query failure ends here with a warning and null.
		if (log.isWarnEnabled()) {
			log.warn("无法获取Paddress的ID :\t" + address.getName());
		}
		return null;
	}

	/**
	 * 根据邮箱ID获取地址ID
	 * 
	 * @param mailboxId
	 * @return
	 */
	public static String getAddrIDbyMailboxID(String mailboxId) {
		// A null or empty mailboxId, no rows or a query failure all give ""; otherwise the first
		// row's addressid is returned.
		if (mailboxId != null && !"".equalsIgnoreCase(mailboxId)) {

			String sql = "getPaddress5";
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("mailboxid", mailboxId);

			try {

				List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
				for (Map<String, String> item : rest) {
					return item.get("addressid");
				}
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
				return "";
			}
		}
		return "";
	}

	public static boolean isVliable(PAddress address) {
		return false;
	}

	/**
	 * 获取地址关联定位依赖
	 * 
	 * @param id
	 * @return
	 */
	public static String getLDType(String id) {
		String sql = "getPaddress6";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("addressid", id);

		try {

			// Returns the first row's locationdepend for the address ID, or "" when there is no
			// row or the query fails.
			List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
			for (Map<String, String> item : rest) {

				return item.get("locationdepend");
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			return "";
		}

		return "";
	}
	/**
	 * 获取地址列表
	 * @return
	 */
	public static List<PAddress>  getAllAddress(){
		// The session is closed in finally whether or not the query or mapping fails.
		SqlSession session = null;
		List<PAddress> retlist=new ArrayList<PAddress>();
		try {
			session = DAOFactory.getInstance().newSqlSession();
			// Column keys are upper case here, and String.valueOf turns a missing column into the
			// text "null" rather than null.
			List<HashMap> list=session.selectList("selectAllPAddress");
			if (list!=null && !list.isEmpty()) {
				for (HashMap map : list) {
					PAddress addr=new PAddress();
					addr.setId(String.valueOf(map.get("ADDRESSID")));
					addr.setName(String.valueOf(map.get("QUEUENAME")));
					addr.setUrl(String.valueOf(map.get("URL")));
					addr.setLocationdepend(String.valueOf(map.get("LOCATIONDEPEND")));
					retlist.add(addr);
				}
			}
		} catch (Exception e) {
			// Any exception prints the stack trace and returns the addresses mapped so far.
			e.printStackTrace();
		}finally{
			if (session!=null) {
				session.close();
			}
		}
		return retlist;
	}
}
