/*
 * Writes and reads cluster route records through MyBatis mapped statements, each method opening
 * its own SqlSession from DAOFactory and closing it in finally. Before a write, each
 * ServiceAddress pair of a bean is stamped with the bean's service name and flattened into the
 * bean's in and out address strings, with the loop id taken from the inbound address's id. Reads
 * can drop every route whose loop id appears in the getISOLATELoop result, and getHubRouterStr
 * joins the remaining routes into one string of inbound and outbound address text.
 */
package com.dc.esb.monitor.view.hubrouter;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.admin.config.beans.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public class HubRouterSvc {

	private static MyLog logger = MyLogHelper.getFactory().getLog(HubRouterSvc.class);

	/**
	 * Inserts each bean once per address, with an empty string for a missing address. No
	 * rollback runs on failure.
	 */
	public boolean addHubRouter(List<HubRouterBean> beans) {
		String sql = "addHubRouter";
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			// Because the one bean object is rewritten before each insert, every row reflects the
			// current pair; when a pair has no inbound address, the loop id left by an earlier
			// pair or set by the caller is kept.
			for (HubRouterBean bean : beans) {
				List<ServiceAddress> serviceAddress = bean
						.getServiceAddress();
				for (ServiceAddress address : serviceAddress) {
					Address inAddress = address.getInAddress();
					Address outAddress = address.getOutAddress();
					if(inAddress != null){
						inAddress.setServiceName(bean.getServicename());
						bean.setLoopid(inAddress.getId());
					}
					if(outAddress != null){
						outAddress.setServiceName(bean.getServicename());
					}
					bean.setInAddressStr(inAddress==null?"":inAddress.getInAddressString());
					bean.setOutAddressStr(outAddress==null?"":outAddress.getOutAddressString());
					session.insert(sql, bean);
				}
			}
			session.commit();
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("保存集群路由信息出错:" + e.getMessage());
			}
			return false;
		}finally{
			if(session != null){
				session.close();
			}
		}
		return true;
	}

	/**
	 * Folds all address pairs into the bean and issues a single update; with several pairs only
	 * the last non-null inbound and outbound values survive, and a null side leaves whatever
	 * string the bean already held.
	 */
	public boolean updateHubrouter(HubRouterBean bean)
			{
		String delsql = "updateHubRouter";
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			List<ServiceAddress> serviceAddress = bean
					.getServiceAddress();
			for (ServiceAddress address : serviceAddress) {
				Address inAddress = address.getInAddress();
				Address outAddress = address.getOutAddress();
				if(inAddress != null){
					inAddress.setServiceName(bean.getServicename());
					String inAddressStr = inAddress.getInAddressString();
					bean.setInAddressStr(inAddressStr);
					bean.setLoopid(inAddress.getId());
				}
				if(outAddress != null){
					outAddress.setServiceName(bean.getServicename());
					String outAddressStr = outAddress.getOutAddressString();
					bean.setOutAddressStr(outAddressStr);
				}
			}

			session.update(delsql, bean);
			session.commit();
		} catch (Exception e) {
			session.rollback();
			e.printStackTrace();
			if (logger.isErrorEnabled()) {
				logger.error("更新集群路由信息出错:" + e.getMessage(), e);
			}
			return false;
		}finally{
			if(session != null){
				session.close();
			}
		}
		return true;
	}
	
	/**
	 * Looks up routes matching the bean and reports whether any has the same loop id, comparing a
	 * null loop id on either side as the empty string; a failed lookup returns null and so gives
	 * false.
	 */
	public boolean isExits(HubRouterBean bean)
	{
		List<HubRouterBean> HubRouterBeans=getHubRouter(bean);
		if (HubRouterBeans != null && HubRouterBeans.size() > 0) {
			for(HubRouterBean b:HubRouterBeans)
			{
				String b1=b.getLoopid()==null?"":b.getLoopid();
				if(b1.equals((bean.getLoopid()==null)?"":bean.getLoopid()))
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * Deletes the rows the delete statement matches for this bean's fields; on failure it rolls
	 * back, logs and returns false.
	 */
	public boolean deleteHubRouter(HubRouterBean bean)
	{
		String delsql = "delesb_hubrouter";
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			session.delete(delsql, bean);
			session.commit();
		} catch (Exception e) {
			session.rollback();
			e.printStackTrace();
			if (logger.isErrorEnabled()) {
				logger.error("删除集群路由信息出错:" + e.getMessage(), e);
			}
			return false;
		}finally{
			if(session != null){
				session.close();
			}
		}
		return true;
	}

	/**
	 * Single-bean variant with one insert per address pair, but a missing side is not reset to an
	 * empty string, so it keeps the string from an earlier pair or from the caller.
	 */
	public boolean addHubRouter(HubRouterBean bean) {
		
		String sql = "addHubRouter";
		String delsql = "delesb_hubrouter";
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			List<ServiceAddress> serviceAddress = bean
					.getServiceAddress();
			for (ServiceAddress address : serviceAddress) {
				Address inAddress = address.getInAddress();
				Address outAddress = address.getOutAddress();
				if(inAddress != null){
					inAddress.setServiceName(bean.getServicename());
					String inAddressStr = inAddress.getInAddressString();
					bean.setInAddressStr(inAddressStr);
					bean.setLoopid(inAddress.getId());
				}
				if(outAddress != null){
					outAddress.setServiceName(bean.getServicename());
					String outAddressStr = outAddress.getOutAddressString();
					bean.setOutAddressStr(outAddressStr);
				}
				session.insert(sql, bean);
			}

			session.commit();
		} catch (Exception e) {
			e.printStackTrace();
			if (logger.isErrorEnabled()) {
				logger.error("保存集群路由信息出错:" + e.getMessage(), e);
			}
			return false;
		}finally{
			if(session != null){
				session.close();
			}
		}
		return true;
	}

	public List<HubRouterBean> getHubRouter(HubRouterBean bean) {
		// A null filter is replaced by a fresh bean whose fields are all null.
		if(bean == null) bean = new HubRouterBean();
		
		String sql = "getHubRouter";
		SqlSession session = null;
		List<HubRouterBean> list;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			list = session.selectList(sql, bean);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				e.printStackTrace();
			}
			// A failed query returns null rather than an empty list, so callers must null-check
			// the result.
			return null;
		} finally {
			if (session != null) {
				session.close();
			}
		}

		return list;
	}

	/**
	 * 查询集群路由，剔除处于ISOLATE状态的loop对应的记录。
	 * 只读操作。
	 */
	public List<HubRouterBean> getNoISOLATEHubRouter(HubRouterBean bean) {
		if(bean == null) bean = new HubRouterBean();
		
		String sql = "getHubRouter";
		String sql2 = "getISOLATELoop";
		SqlSession session = null;
		List<HubRouterBean> list = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			/*加载配置表所有的数据*/
			list = session.selectList(sql, bean);
			/*加载ISOLATE状态的loop*/
			List<LoopModel> loopList = session.selectList(sql2, bean);
			/*loopid在两个地方都存在*/
			List<HubRouterBean> sublist = new ArrayList<HubRouterBean>();
			// Collects each route whose loop id equals an isolated loop's id; for example routes
			// with loop ids [L1, L2, L1] and isolated loops [L1] collect both L1 routes, leaving
			// only the L2 route.
			if(loopList != null && list != null){
				for(LoopModel loop : loopList){
					if(loop.getLoopId() == null){
						continue;
					}
					for(HubRouterBean hb : list){
						if(hb.getLoopid() != null && hb.getLoopid().equals(loop.getLoopId())){
							sublist.add(hb);
						}
					}
				}
			}
			//在遍历list的循环之外做REMOVE，遍历中修改集合会抛出异常。
			if(sublist != null && !sublist.isEmpty()){
				for(HubRouterBean sb : sublist){
					// HubRouterBean does not override equals, so remove matches the exact object
					// loaded above.
					list.remove(sb);
				}
			}
			
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				e.printStackTrace();
			}
			// On an exception the list is returned as far as it got: null if the first query
			// failed, unfiltered if a later step failed.
			return list;
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return list;
	}
	
	public String getHubRouterStr(HubRouterBean bean,Map<String,Service> servicesMap) {
		// Filters out isolated routes the same way as getNoISOLATEHubRouter, then builds
		// "<Services>in strings</Services>&&&&<router>out strings</router>"; with no routes the
		// result is "<Services></Services>&&&&<router></router>", and any exception yields an
		// empty string.
		if(bean == null) bean = new HubRouterBean();
		
		String sql = "getHubRouter";
		String sql2 = "getISOLATELoop";
		SqlSession session = null; 
		StringBuffer inaddr,outaddr;
		
		try {
			session = DAOFactory.getInstance().getSqlSession();
			/*加载配置表所有的数据*/
			List<HubRouterBean> list = session.selectList(sql, bean);
			/*加载ISOLATE状态的loop*/
			List<LoopModel> loopList = session.selectList(sql2, bean);
			/*loopid在两个地方都存在*/
			List<HubRouterBean> sublist = new ArrayList<HubRouterBean>();
			if(loopList != null && list != null){
				for(LoopModel loop : loopList){
					if(loop.getLoopId() == null){
						continue;
					}
					for(HubRouterBean hb : list){
						if(hb.getLoopid() != null && hb.getLoopid().equals(loop.getLoopId())){
							sublist.add(hb);
						}
					}
				}
			}
			
			//在遍历list的循环之外做REMOVE，对于一个集合只能作迭代，不能在迭代中改变它的大小。
			if(sublist != null && !sublist.isEmpty()){
				for(HubRouterBean sb : sublist){
					list.remove(sb);
				}
			}
			
			inaddr = new StringBuffer();
			outaddr = new StringBuffer();
			inaddr.append("<Services>");
			outaddr.append("<router>");
			String sName;
			for(HubRouterBean r : list){
				sName=r.getServicename();
				// Removes each routed service name from the caller's map, so afterwards
				// servicesMap holds only services that have no remaining route.
				servicesMap.remove(sName);
				// StringBuffer appends a null address string as the text null.
				inaddr.append(r.getInAddressStr());
				outaddr.append(r.getOutAddressStr());
			}
			inaddr.append("</Services>");
			outaddr.append("</router>");
			
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				e.printStackTrace();
			}
			return "";
		} finally {
			if (session != null) {
				session.close();
			}
		}
		
		return inaddr.append("&&&&").append(outaddr.toString()).toString();
		
	}

}
