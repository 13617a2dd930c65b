/*
 * Keeps the ServicePeriod table's validity-period settings for the current node and pushes
 * matching ServicePeriod objects to containers as admin messages. Query, add, update and remove
 * build SQL strings and run them through DBProcessHelper. They turn the rows into ServicePeriod
 * objects whose strategies come from createPeriodStrategy, wrap them in a DataSerializable tagged
 * with a "guidtype" of insert or delete, and send them through one of the two sendToContainer
 * overloads. Type "2" rows keyed by a ServiceSystem name are expanded to every serviceid mapped to
 * that name in ServiceSystemMap, except ids that have a type "1" row of their own. Callers get
 * back "success", a "warning:" string when sending fails, or an exception message.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.PeriodStrategy;
import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.container.serviceperiod.impl.DateIntervalStrategy;
import com.dc.esb.container.serviceperiod.impl.DayStrategy;
import com.dc.esb.container.serviceperiod.impl.MonthStrategy;
import com.dc.esb.container.serviceperiod.impl.WeekStrategy;
import com.dc.esb.container.serviceperiod.impl.YearStrategy;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.serviceperiod.ServicePeriodDataBean;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServicePeriodSvc {
	static MyLog logger = MyLogHelper.getFactory().getLog(ServicePeriodSvc.class);
	/**
	 * Set once by the constructor from the configured sleep time.
	 */
	private long time;
	
	/**
	 * Uses the configured sleep time only when it is positive; zero or a negative value falls back
	 * to 20*1000.
	 */
	public ServicePeriodSvc(){
		if (ESBConfig.getConfig().getSleepTime() > 0)
			time = ESBConfig.getConfig().getSleepTime();
		else
			time = 20*1000;
	}
	
	public void deleteServices(String serviceSystemName){
	}
	
	public void insertServices(String serviceSystemName){
	}
	
	/**
	 * 页面查询功能，返回所有的有效期配置。
	 * @param locationId
	 * @return List<ServicePeriod>
	 */
	public List<ServicePeriod> getServicePeriods(String locationId) {
		List<ServicePeriod> result = new ArrayList<ServicePeriod>();
		
		// All four queries filter on enabled rows, the current node and the location. They sort by
		// serviceid then periodtype so createServicePeriods can group rows that follow each other.
		String sql1 = "select serviceid,periodtype,expression from ServicePeriod " +
				"where ServiceType='1' and isenabled='1' and nodeid='"+FacesUtils.getCurrentNode()+"' and locationid='" + locationId + "' order by serviceid,periodtype";
		// Expands type "2" settings onto member service ids, skipping members that already have
		// their own type "1" row on this node.
		String sql2 = "select c.serviceid,a.periodtype,a.expression from ServicePeriod a,ServiceSystem b,ServiceSystemMap c " +
				"where  a.ServiceId=b.name and b.name=c.name and a.ServiceType='2' and a.nodeid='"+FacesUtils.getCurrentNode()+"' and a.isenabled='1' and " +
				"not exists(select ServiceId from ServicePeriod where servicetype='1' and ServiceId=c.Serviceid and nodeid='"+FacesUtils.getCurrentNode()+"') and " +
				"a.locationid='" + locationId + "' order by c.serviceid,a.periodtype"; 
		String sql3 = "select serviceid,periodtype,expression from ServicePeriod " +
				"where ServiceType='3' and isenabled='1' and nodeid='"+FacesUtils.getCurrentNode()+"'  and locationid='" + locationId + "' order by serviceid,periodtype";
		// The only query that returns channelId, and it also sorts by it, so createServicePeriods
		// opens a new group for each service and channel pair.
		String sql4 = "select serviceid,periodtype,expression,channelId from ServicePeriod " +
				"where ServiceType='4' and isenabled='1' and nodeid='"+FacesUtils.getCurrentNode()+"' and locationid='" + locationId + "' order by serviceid,channelid,periodtype";	
		List<Map<String, String>> data;
		// A DBException skips the remaining queries; periods already collected are still returned
		// and the error is only logged.
		try {
			data = DBProcessHelper.query(sql1);
			if (data!=null){
				result.addAll(createServicePeriods("1", data));
			}

			// Group rows are labelled type "1", so inherited member settings appear as ordinary
			// service periods.
			data = DBProcessHelper.query(sql2);
			if (data!=null)
				result.addAll(createServicePeriods("1", data));
			
			data = DBProcessHelper.query(sql3);
			if (data!=null)
				result.addAll(createServicePeriods("3", data));
			
			data = DBProcessHelper.query(sql4);
			if (data!=null)
				result.addAll(createServicePeriods("4", data));
		} catch (DBException e) {
			logger.error(e);
		} 
		
		return result;
	}
	
	/**
	 * 页面增加操作
	 * @param periodBean
	 * @param periods
	 *  Map<String, String> item
				String periodType = item.get("periodtype");
				String isEnabled = item.get("isenabled");
				String expression = item.get("expression");
	 * @return
	 */
	public String addServicePeriod(ServicePeriodDataBean periodBean, List<Map<String,String>> periods){
		// Stays "success" unless the cluster send reports failure ("warning:fail") or a
		// DBException replaces it with its message.
		String result = "success";
		
		// One helper instance holds the whole insert batch so commit, rollback and close all act
		// on the same unit.
		DBProcessHelper db = new DBProcessHelper();
		ArrayList<ServicePeriod> servicePeriods = new ArrayList<ServicePeriod>();
		List<PeriodStrategy> strategys = null;
		
		String locationId = periodBean.getLocationId();
		String serviceType = periodBean.getServiceType();
		String serviceId = periodBean.getServiceId();
		String channelId = periodBean.getChannelId();
		
		if (logger.isDebugEnabled()){
			logger.debug("添加有效期配置：locationid:"+locationId + " servicetype:" + serviceType 
					+ " serviceId:" + serviceId +" channelId:" + channelId + " period:" + periods.toString()+ " nodeid: "+FacesUtils.getCurrentNode());
		}
		try {
			strategys = new ArrayList<PeriodStrategy>();
			// Each map is one period row read through the keys "periodtype", "isenabled" and
			// "expression"; each one adds one INSERT.
			for (Map<String,String> item:periods) {
				String periodType = item.get("periodtype");
				String isEnabled = item.get("isenabled");
				String expression = item.get("expression");				
				// User values go through quote, which doubles single quotes; a null value is
				// concatenated as the text null.
				String sql = "insert into ServicePeriod(locationid,servicetype,serviceid,isenabled,periodtype,expression,channelid,nodeid) values('" 
						+ quote(locationId) + "','" + quote(serviceType) + "','" + quote(serviceId) + "','" + quote(isEnabled) + "','" + quote(periodType) + "','"+quote(expression)+"','" +quote(channelId)+"','"+FacesUtils.getCurrentNode()+"')";
				
				db.addBatch(sql);
				// Only rows with isenabled "1" become strategies, so disabled rows are stored but
				// left out of the pushed period.
				if(!serviceType.equals(ServicePeriodDataBean.PERIOD_SERVICESYSTEM) ){
					if (isEnabled.equals("1"))
						strategys.add(createPeriodStrategy(periodType, expression));
				}
			}
			// Commits before the group branch below, because that query reads back the rows just
			// inserted.
			db.commit();
			if(!serviceType.equals(ServicePeriodDataBean.PERIOD_SERVICESYSTEM) ){
				ServicePeriod servicePeriod = new ServicePeriod(serviceType, serviceId,channelId, strategys); 
				servicePeriods.add(servicePeriod);
			}else if(serviceType.equals(ServicePeriodDataBean.PERIOD_SERVICESYSTEM) ){
				// Re-reads the committed type "2" rows for this one group and expands them to
				// member ids that have no type "1" row of their own.
				String sql = "select c.serviceid,a.periodtype,a.expression from ServicePeriod a,ServiceSystem b,ServiceSystemMap c " +
				"where a.ServiceId=b.name and b.name=c.name and a.ServiceType='2' and a.nodeid='"+FacesUtils.getCurrentNode()+"' and a.isenabled='1' and " +
				"not exists(select ServiceId from ServicePeriod where servicetype='1' and c.Serviceid=ServiceId and nodeid='"+FacesUtils.getCurrentNode()+"') and " +
				"a.locationid='" + quote(locationId) + "' and a.serviceid='"+quote(serviceId)+"' order by c.serviceid,a.periodtype";
				
				List<Map<String, String>> data = DBProcessHelper.query(sql);
				List<ServicePeriod> list = createServicePeriods("1", data);
				if(list!=null && list.size()>0)
				servicePeriods.addAll(list);
			}
			// Sends only when something was built, and always as "insert".
			if (servicePeriods.size()>0){
				DataSerializable ds = new DataSerializable();
				ds.setProperty("guidtype", "insert");
				ds.addToList(servicePeriods);
				
				GlobalNodeSvc svc = new GlobalNodeSvc();
				// Broadcasts to every loop from getAllCenterLoopId; this overload returns only
				// "success" or "fail".
				String msg = sendToContainer(svc.getAllCenterLoopId(), locationId, ds);
				if(!msg.endsWith("success")){
					result = "warning:"+msg;
				}
			}
			
		} catch (DBException e) {
			// On a DB failure the caller gets the exception text and the batch is rolled back when
			// possible.
			result = e.getMessage();
			logger.error(e);
			try {
				db.rollback();
			} catch (DBException e1) {
				result = e.getMessage();
				logger.error(e1);
			}
		}finally{
			// Closes the helper on every path, including after a failed rollback.
			try {
				db.close();
			} catch (DBException e) {
				logger.error(e);
			}
		}
		
		return result;
	}
	
	/**
	 * 页面修改操作
	 * @param locationId
	 * @param serviceType
	 * @param serviceId
	 * @param periods
	 *  Map<String, String> item
				String periodType = item.get("periodtype");
				String isEnabled = item.get("isenabled");
				String expression = item.get("expression");
	 * @return
	 */
	public String updateServicePeriod(String locationId, String serviceType, String serviceId,
			List<Map<String,String>> periods){
		String result = "success";

		DBProcessHelper db = new DBProcessHelper();
		ArrayList<ServicePeriod> servicePeriods = new ArrayList<ServicePeriod>();
		List<PeriodStrategy> strategys = null;
		List<Map<String,String>> data = null;
	    
		if (logger.isDebugEnabled()){
			logger.debug("更新有效期配置：locationid:"+locationId + " servicetype:" + serviceType 
					+ " serviceId:" + serviceId + " period:" + periods.toString());
		}
		try {
			strategys = new ArrayList<PeriodStrategy>();
			for (Map<String,String> item:periods) {
				String periodType = item.get("periodtype");
				String isEnabled = item.get("isenabled");
				String expression = item.get("expression");				
				// One UPDATE per period entry, matched on location, service type, service id and
				// period type.
				String sql = "update ServicePeriod set isenabled='"+ quote(isEnabled) +
					"', expression='"+quote(expression) +"' where " +
					"locationid='" + quote(locationId) + "' and servicetype='" + quote(serviceType) +
					"' and serviceid='" + quote(serviceId) + "' and periodType='" + quote(periodType) +"'";
				
				db.addBatch(sql);
				// Strategies are built only for types "1" and "3"; other types are updated in the
				// table but are not sent from the branch below.
				if (serviceType.equals("1") || serviceType.equals("3") ){
					if (isEnabled.equals("1"))
						strategys.add(createPeriodStrategy(periodType, expression));
				}
			}
			db.commit();
			if (serviceType.equals("1") || serviceType.equals("3") ) {
				ServicePeriod servicePeriod = new ServicePeriod(serviceType, serviceId, strategys); 
				servicePeriods.add(servicePeriod);
			} else if (serviceType.equals("2")) {
				String sql = "select c.serviceid,a.periodtype,a.expression from ServicePeriod a,ServiceSystem b,ServiceSystemMap c " +
								"where a.ServiceId=b.name and b.name=c.name and a.ServiceType='2' and a.isenabled='1' and " +
								"not exists(select ServiceId from ServicePeriod where servicetype='1' and c.Serviceid=ServiceId) and " +
								"a.locationid='" + quote(locationId) + "' and a.serviceid='" + quote(serviceId) +"' order by c.serviceid,a.periodtype";
				data = DBProcessHelper.query(sql);
				List<ServicePeriod> list = createServicePeriods("1", data);
				if(list!=null && list.size()>0)
				servicePeriods.addAll(list);
			}
			if (servicePeriods.size()>0){
				DataSerializable ds = new DataSerializable();
				ds.setProperty("guidtype", "insert");
				ds.addToList(servicePeriods);
				
				// Uses the single-location overload through the manager rather than a cluster
				// broadcast.
				String msg = sendToContainer(locationId, ds);
				if(!msg.endsWith("success")){
					result = "warning:"+msg;
				}
			}
		} catch (DBException e) {
			result = e.getMessage();
			logger.error(e);
			try {
				db.rollback();
			} catch (DBException e1) {
				logger.error(e1);
				result = e.getMessage();
			}
		}finally{
			try {
				db.close();
			} catch (DBException e) {
				logger.error(e);
			}
		}
		
		return result;
	}
	
	/**
	 * 页面删除操作
	 * @param periodBean
	 */
	public String removeServicePeriod(ServicePeriodDataBean periodBean){
		String result = "success";
		ArrayList<ServicePeriod> servicePeriods = new ArrayList<ServicePeriod>();
		List<PeriodStrategy> strategys = null;
		// Becomes "insert" only when a removed type "1" service still inherits enabled group
		// periods.
		String guidType = "delete";
		List<Map<String,String>> data = null;
		String locationId = periodBean.getLocationId();
		String serviceType = periodBean.getServiceType();
		String serviceId = periodBean.getServiceId();
		String channelId = periodBean.getChannelId();//通道联动
		String channelSysid = "";//通道联动
		
		if (logger.isDebugEnabled()){
			logger.debug("移除有效期配置：locationid:"+periodBean.getLocation() + " servicetype:" + periodBean.getServiceType() 
					+ " serviceId:" + periodBean.getServiceId()+ " nodeid: "+FacesUtils.getCurrentNode());
		}
		try {
			// Removing a service's own row lets it fall back to its group. Example: if service S
			// belongs to a group with one enabled day rule, the message becomes insert with that
			// DayStrategy; with no group rows it is delete with an empty strategy list.
			if (serviceType.equals("1")){
				//子服务已修改，选取有效的父服务有效期重新发送
				String sql = "select c.serviceid,a.periodtype,a.expression from ServicePeriod a,ServiceSystem b,ServiceSystemMap c " +
								"where  a.ServiceId=b.name and b.name=c.name and a.ServiceType='2' and a.nodeid = '"+FacesUtils.getCurrentNode()+"' and a.isenabled='1' and " +
								"a.locationid='" + quote(locationId) + "' and c.serviceid='"+quote(serviceId)+"' order by c.serviceid,a.periodtype";
				data = DBProcessHelper.query(sql);
				strategys = new ArrayList<PeriodStrategy>();

				if (data == null || data.size() == 0){
					guidType = "delete";
				} else {
					guidType = "insert";
					for (Map<String, String> item:data){
						String periodType = item.get("periodtype");
						String expression = item.get("expression");
						strategys.add(createPeriodStrategy(periodType, expression));
					}
				}
				servicePeriods.add(new ServicePeriod(serviceType, serviceId, strategys));
			} else if (serviceType.equals("2")){
				// 子服务中没有自身有效期配置的，发送删除
				String sql = "select distinct c.serviceid from ServiceSystem b,ServiceSystemMap c " +
								"where b.name=c.name and " +
								"not exists(select ServiceId from ServicePeriod where servicetype='1' and nodeid = '"+FacesUtils.getCurrentNode()+"' and " +
								"ServiceId =c.Serviceid and LocationId='" + quote(locationId)+"') and b.name='"+quote(serviceId)+"'";
				data = DBProcessHelper.query(sql);

				guidType = "delete";
				strategys = new ArrayList<PeriodStrategy>();
				if (data != null){
					for (Map<String, String> item:data){
						// Every member shares the same empty strategy list.
						servicePeriods.add(new ServicePeriod("1", item.get("serviceid"), strategys));
					}
				}
				
			} else if (serviceType.equals("3")){
				guidType = "delete";
				strategys = new ArrayList<PeriodStrategy>();
				servicePeriods.add(new ServicePeriod(serviceType, serviceId, strategys));
			}else if(serviceType.equals(ServicePeriodDataBean.PERIOD_CHANNEL_SERVICE)){
				strategys = new ArrayList<PeriodStrategy>();
				if (data == null || data.size() == 0){
					guidType = "delete";
				}
						
				servicePeriods.add(new ServicePeriod(serviceType, serviceId, channelId, strategys));
				// Only this branch sets channelSysid, so noteOuter runs only when a channel
				// service period is removed.
				channelSysid = channelId;
			}else if(serviceType.equals(ServicePeriodDataBean.PERIOD_CHANNELSYS_SERVICE)){
				strategys = new ArrayList<PeriodStrategy>();
				if (data == null || data.size() == 0){
					guidType = "delete";
				}
						
				servicePeriods.add(new ServicePeriod(serviceType, serviceId, channelId, strategys));
				}
			// The container is notified before the row is deleted; a send failure only adds a
			// warning and the delete still runs.
			if (servicePeriods.size()>0){
				DataSerializable ds = new DataSerializable();
				ds.setProperty("guidtype", guidType);
				ds.addToList(servicePeriods);
				GlobalNodeSvc svc = new GlobalNodeSvc();
				String msg = sendToContainer(svc.getAllCenterLoopId(), locationId, ds);
				if(!msg.endsWith("success")){
					result = "warning:"+msg;
				}
			}
			
			if (!"".equals(channelSysid)){
				// Passes the empty strategy list built for the channel branch.
				noteOuter(channelSysid,strategys,locationId);
			}
			
			// Deletion is limited to this location, service type, node and service id.
			String sql = "delete from ServicePeriod where locationid='" + quote(locationId) +
			"' and servicetype='" + quote(serviceType) + "' and nodeid = '"+FacesUtils.getCurrentNode()+"' and serviceid='" + quote(serviceId) +"'";
			// For channel services the delete also matches the channel, so other channels of the
			// same service keep their rows.
			if(serviceType.equals(ServicePeriodDataBean.PERIOD_CHANNEL_SERVICE)){ //通道联动相关功能
				sql = sql + " and channelId='"+quote(channelId)+"'";
			}
			
			DBProcessHelper.doExecute(sql);
			
		} catch (DBException e) {
			result = e.getMessage();
			logger.error(e);			
		}
		return result;
	}
	
	/**
	 * 如果修改的服务与通道下游系统服务对应，则重新下发通道对应的通道系统有效期(包括原来通道下游系统服务有效期)
	 * @param channelId
	 * @param strategys
	 * @param locationId
	 * @throws DBException
	 */
	public String noteOuter(String channelId,List<PeriodStrategy> strategys,String locationId) throws DBException{
		String msg = "";
		String sqlCondition = "select locationid,servicetype,serviceid,channelid, periodtype,isenabled,expression from ServicePeriod " +
						"where locationid='" + GlobalParam.getInstance().getCurInLoc() + "' and nodeid = '"+FacesUtils.getCurrentNode()+"' and " +
						"channelid = " +
						"(select t.name from servicesystemmap t where t.serviceid='" +quote(channelId)+"')";
		
		ArrayList<ServicePeriod> add_servicePeriods = new ArrayList<ServicePeriod>();
		List<Map<String,String>> l = DBProcessHelper.query(sqlCondition);
		if(l!=null&&l.size()>0){
			for (Map<String,String> item:l){
				add_servicePeriods.add(new ServicePeriod(item.get("servicetype"), item.get("serviceid"), item.get("channelid"), strategys));
			}
			DataSerializable ds = new DataSerializable();
			ds.setProperty("guidtype", "insert");
			ds.addToList(add_servicePeriods);
			
			msg = sendToContainer(locationId, ds); 
			logger.debug("重新下发渠道"+channelId+"对应的渠道系统 "+msg);
		}
		return msg;
		
	}
	
	/**
	 * 服务变更功能，通过修改服务Id，如果被删除的服务没有任何有效期的配置，则查询父服务配置有，该服务没有的有效期配置信息。
	 * @param locationId
	 * @param serviceSystemId
	 * @return
	 */
	public List<ServicePeriod> getAvailablePeriods(String locationId, String serviceSystemId){
		// Returns an empty list when the group has no type "2" row at any location, or when a
		// query fails.
		List<ServicePeriod> result = new ArrayList<ServicePeriod>();
		List<PeriodStrategy> strategys = null;
		
		List<Map<String,String>> data = null;
		
		try {
			String sql = "select count(*) ct from ServicePeriod where servicetype='2' and ServiceId='"
				+ serviceSystemId + "'";
			
			data = DBProcessHelper.query(sql);   //查询该父服务是否在数据库ServicePeriod中有对应的条目
			if (data==null || data.size()==0)
				return result;
			else if (data.get(0).get("ct").equals("0"))
				return result;
		
			sql = "select distinct c.serviceid from ServiceSystem b,ServiceSystemMap c " +
			"where b.name=c.name and " +
			"not exists(select ServiceId from ServicePeriod where servicetype='1' and " +
			"ServiceId =c.Serviceid and LocationId='" + locationId+"') and b.name='"+serviceSystemId+"'";
			data = DBProcessHelper.query(sql);
			
			// Takes strategies from every enabled row of this id at the location, whatever its
			// service type.
			strategys = getPeriodStrategy(locationId, serviceSystemId);
			
			if (data != null)
				for (Map<String, String> item:data){
					// All returned periods share one strategy list instance and are typed "1".
					result.add(new ServicePeriod("1", item.get("serviceid"), strategys));
				}
		} catch (DBException e) {
			logger.error(e);
		}
		
		return result;		
	}
	/**
	 * strategys is never assigned, so every ServicePeriod here is built with a null strategy list
	 * and type "1". The result holds one entry per matching type "4" row (by channel id) plus one
	 * per matching type "3" row (by service id), so duplicates are possible.
	 */
	public List<ServicePeriod> getAvailablePeriods4Qdxt(String locationId, String serviceSystemId){//通道联动
		List<ServicePeriod> result = new ArrayList<ServicePeriod>();
		List<PeriodStrategy> strategys = null;
		
		List<Map<String,String>> data = null;
		
		try {
			String sql = "select channelid from ServicePeriod where (servicetype='4' and ChannelId='"
				+ serviceSystemId + "')";
			
			data = DBProcessHelper.query(sql);   //查询该通道是否在数据库ServicePeriod中有有效期条目
			if (data!=null && data.size()>0){
				for (Map<String, String> item:data){
					result.add(new ServicePeriod("1", item.get("channelid"), strategys));
				}
			}
			sql = "select serviceid from ServicePeriod where (servicetype='3' and ServiceId='"
				+ serviceSystemId + "')";
			
			data = DBProcessHelper.query(sql);   //查询该服务是否在数据库ServicePeriod中有有效期条目
			if (data!=null && data.size()>0){
				for (Map<String, String> item:data){
					result.add(new ServicePeriod("1", item.get("serviceid"), strategys));
				}
			}
		} catch (DBException e) {
			logger.error(e);
		}	
		return result;		
	}
	/**
	 * The cast needs an ArrayList; any other List type throws ClassCastException. An empty list
	 * returns "success" without sending.
	 */
	public String sendPeriodToContainer(String  locationId, String guidType, List<ServicePeriod> servicePeriods){
		String result = "success";
		if (servicePeriods.size()>0){
			DataSerializable ds = new DataSerializable();
			ds.setProperty("guidtype", guidType);
			ds.addToList((ArrayList<ServicePeriod>)servicePeriods);
			
			String msg = sendToContainer(locationId, ds);
			if(!msg.endsWith("success")){
				result = "warning:"+msg;
			}
		}
		return result;
	}
	
	/**
	 * 根据父服务Id，取出所有有效的服务有效期配置信息
	 * @param locationId
	 * @param serviceId
	 * @return
	 */
	private List<PeriodStrategy> getPeriodStrategy(String locationId, String serviceId){
		List<PeriodStrategy> result = new ArrayList<PeriodStrategy>();
		List<Map<String,String>> data = null;
		PeriodStrategy stategy = null;
		String isEnabled = "";

		try {
			String sql = "select servicetype,serviceid,periodtype,isenabled,expression from ServicePeriod where " +
				"LocationId='" +locationId+"' and ServiceId='"+ serviceId + "'  order by serviceid,periodtype";
			data = DBProcessHelper.query(sql);
			if (data != null)
				for(Map<String, String> item: data){
					isEnabled = item.get("isenabled");
					if ("1".equals(isEnabled)){
						stategy = createPeriodStrategy(item.get("periodtype"), item.get("expression"));
						if (stategy != null)
							result.add(stategy);
					}							
				}
		} catch (DBException e) {
			logger.error(e);
		}		
		
		return result;
	}
	
	/**
	 * 根据周期类型对象 创建有效期策略对象
	 * @param periodType
	 * @param expression
	 * @return
	 */
	private PeriodStrategy createPeriodStrategy(String periodType, String expression){
		PeriodStrategy result = null;
		if (periodType.equals("1"))
			result = new DateIntervalStrategy(expression);
		if (periodType.equals("2"))
			result = new DayStrategy(expression);
		if (periodType.equals("3"))
			result = new WeekStrategy(expression);
		if (periodType.equals("4"))
			result = new MonthStrategy(expression);
		if (periodType.equals("5"))
			result = new YearStrategy(expression);
		
		return result;
	}

	/**
	 * Doubles each single quote for SQL string literals, so a'b becomes a''b; null passes through
	 * unchanged.
	 */
	private static String quote(String value){
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 根据重数据库中取出的多条服务有效期配置信息，构造服务有效期对象集合
	 * @param serviceType
	 * @param data
	 * @return
	 */
	private List<ServicePeriod> createServicePeriods(String serviceType, List<Map<String,String>> data){
		List<ServicePeriod> result = new ArrayList<ServicePeriod>();
		List<PeriodStrategy> strategys = null;
		
		String oldServiceId = "";
		String newServiceId = "";
		String oldChannelId = "";
		String newChannelId = "";
		
		if (data!=null) {
			strategys = null;
			for (Map<String,String> item:data){
				newServiceId = item.get("serviceid");
				// Rows without a channelid column get "", so queries lacking that column group by
				// serviceid alone.
				newChannelId = item.get("channelid")==null?"":item.get("channelid");   //通道联动，如果没有channelid字段则赋值为空
				String periodType = item.get("periodtype");
				String expression = item.get("expression");
				
				if (!newServiceId.equals(oldServiceId) ||!newChannelId.equals(oldChannelId)){
					strategys = new ArrayList<PeriodStrategy>();
					ServicePeriod servicePeriod = new ServicePeriod(serviceType, newServiceId, newChannelId, strategys); //添加渠道
					result.add(servicePeriod);
				}
				// Unlike getPeriodStrategy, a null strategy from an unknown period type is added
				// as is.
				strategys.add(this.createPeriodStrategy(periodType, expression));
				oldServiceId = newServiceId;
				oldChannelId = newChannelId;
			}
		}
		return result;
	}
	
	/**
	 * 通过管理器将有效期更新命令发送到指定位置
	 * @param locationId
	 * @param ds
	 */
	private String sendToContainer(String locationId, DataSerializable ds){
		String result = "success";
		
		Properties header = new Properties();
		header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		header.setProperty("MXSD_ADMIN_SUB_TYPE", "SERVICEPERIOD_UPDATE_COMMAND");
		header.setProperty("MXSD_DISTINCT_TO", locationId);	
		byte[] respBytes = DataSerializable.toBytes(ds);
		try {
			ManagerFactory.getManager().process(respBytes, header);
		} catch (Exception e) {
			result = e.getMessage();
			logger.error(e);
		}
		return result;
	}
	
	/**
	 * Sends to the given loops with a 20000 ms timeout. An exception is only logged and leaves
	 * response null, so ESBNotifyHelper.isSuccess alone decides between "success" and "fail".
	 */
	private String sendToContainer(List<String> loops, String locationId, DataSerializable ds){
		byte[] response = null;
		Properties header = new Properties();
		header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		header.setProperty("MXSD_ADMIN_SUB_TYPE", "SERVICEPERIOD_UPDATE_COMMAND");
		header.setProperty("MXSD_DISTINCT_TO", locationId);	
		byte[] respBytes = DataSerializable.toBytes(ds);
		try {
			response = ClusterNotifyClient.instance().send(loops,respBytes,header,20000L);
		} catch (Exception e) {
			logger.error(e);
		}
		if(ESBNotifyHelper.isSuccess(response)){
			return "success";
		}			
		return "fail";
	}
}
