/*
 * Imports project packages and removes ("undeploys") everything a project installed on the current
 * node. The save and update methods serialize beans with Gson, pass them to a REST resource, and
 * turn the JSON reply into null on success or the server's message on failure. Each undeploy
 * method finds the resources tied to a project id, through MyBatis sessions, DBGhost queries or
 * in-memory lists, and deletes them one by one. A failure does not stop the loop: it writes an
 * error row through toDelBean and addErrorProjectLog, and the method returns false at the end. The
 * only state is the static logger, and the current node from FacesUtils scopes every query and log
 * row.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.ActionBean;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.AdapterTemplate;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.floweditor.TemplateImpl;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.channelMng.Channel;
import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleBean;
import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleDBUtil;
import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleMng;
import com.dc.esb.monitor.view.importZipResource.ProjectBean;
import com.dc.esb.monitor.view.importZipResource.ProjectsLogBean;
import com.dc.esb.monitor.view.importZipResource.PublicCfgBean;
import com.dc.esb.monitor.view.importZipResource.rollback.BackupUtil;
import com.dc.esb.monitor.view.importZipResource.rollback.CompareUtil;
import com.dc.esb.monitor.view.serviceMng.Jar;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.DBResourceModel;
import com.dc.esb.rest.resource.Adapter;
import com.dc.esb.rest.resource.ChannelResource;
import com.dc.esb.rest.resource.DBResource;
import com.dc.esb.rest.resource.IdentifyRuleResource;
import com.dc.esb.rest.resource.ProjectResource;
import com.dc.esb.rest.resource.Protocol;
import com.dc.esb.rest.resource.PublicResource;
import com.dc.esb.rest.resource.ServiceCastResource;
import com.dc.esb.rest.resource.ServiceInterfaceResource;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import edu.emory.mathcs.backport.java.util.Arrays;

import framework.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.ibatis.session.SqlSession;

public class ImportZipSvc{
	private static final MyLog log = MyLogHelper.getFactory().getLog(ImportZipSvc.class); 
	
	/**
	 * Reads the project listing as JSON and keeps only its "rows" array. Gson converts that array
	 * with a TypeToken, so the elements come out as ProjectBean objects rather than untyped maps.
	 */
	public List<ProjectBean> getAllProject(){
		String ret = new ProjectResource().getAllProject();
		String x = JSONObject.fromObject(ret).get("rows").toString();
		List<ProjectBean> projectList = (List<ProjectBean>)new Gson().fromJson(x, new TypeToken<List<ProjectBean>>(){}.getType());
		return projectList;
	}
	
	/**
	 * Follows the reply contract used by all the save and update methods here: null means the
	 * resource reported status "success", and any other value is the "message" field of its reply.
	 */
	public String addOrUpdateProject(ProjectBean pb) {
		String response = new ProjectResource().addorupdate(new Gson().toJson(pb));
		if(isSuccess(response)) {
			return null;
		}
		else {
			return getMsg(response);
		}
	}
	
	public String updateProject(ProjectBean pb){
		String response = new ProjectResource().modify(new Gson().toJson(pb));
		if(isSuccess(response)) {
			return null;
		}
		else {
			return getMsg(response);
		}
	}
	
	/**
	 * Unlike the save methods, this returns only the success flag and drops the server's message.
	 */
	public boolean undeployProjectInfo(String projectid) {
		String response = new ProjectResource().deleteProject(projectid);
		return isSuccess(response);
	}
	
	public String savePublicResource(List<PublicCfgBean> list){
		String response = new PublicResource().addPublicResourceByModel(list);
		if(isSuccess(response)) {
			return null;
		}
		else {
			return getMsg(response);
		}
	} 
	
	public String saveServiceCastResource(List<PublicCfgBean> list){
		String response = new ServiceCastResource().addPublicResourceByModel(list);
		if(isSuccess(response)) {
			return null;
		}
		else {
			return getMsg(response);
		}
	} 
	
	public String saveServicePackResource(List<PublicCfgBean> list){
		String response = new ServiceInterfaceResource().addPublicResourceByModel(list);
		if(isSuccess(response)) {
			return null;
		}
		else {
			return getMsg(response);
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<?> getImportResource(int type, String projectName){
		List<?> list = new ArrayList();
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("nodeid", FacesUtils.getCurrentNode());
			map.put("projectid", projectName);
			switch (type) {
			//Protocol 
			case 1:{
				list = session.selectList("getAllProtocol", map);
				break;
			}//Channel
			case 2:{
				// Channels are looked up at the inbound location, while business services in case
				// 3 use the outbound location.
				map.put("location", GlobalParam.getInstance().getCurInLoc());
				list = session.selectList("selectChannelList", map);
				break;
			}//Buss Svc jar
			case 3:{
				map.put("location", GlobalParam.getInstance().getCurOutLoc());
				list = session.selectList("selectBussSevices", map);
				break;
			}//Flow Template
			case 4:{
				list = session.selectList("queryAllTemplateList", map);
				break;
			}//Base Svc jar
			case 5:{
				// Base services bypass the session and go through a DBGhost query. Each row's
				// "serviceid" and "location" columns become a Service name and location.
				map.put("SERVICETYPE", "BASE");
				List l = new ArrayList();
				List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost("getSvcByPid", map));
   			 	for (Map<String, String> maps : result) {
   			 		Service svc = new Service();
   			 		svc.setName(maps.get("serviceid"));
   			 		svc.setLocation(maps.get("location"));
   			 		l.add(svc);
   			 	}
   			 	// The rows are appended to the list created at the start, so this case returns
   			 	// that same list, now filled.
   			 	list.addAll(l);
				break;
			}
			default: {
				break;
			}
			}
		} catch(Exception e) {
			log.debug(e.getMessage());
			e.printStackTrace();
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return list;
	}
	
	/**
	 * 删除该项目关联的日志
	 * @param projectid
	 * @return
	 */
	public boolean clearLogsAndPublicResources(String projectid){
		SqlSession session = DAOFactory.getInstance().getSqlSession();
		try { 
			ProjectsLogBean bean = new ProjectsLogBean();
			bean.setProjectid(projectid);
			bean.setNodeid(FacesUtils.getCurrentNode());
			session.delete("deleteProjectsLog", bean);
			session.commit();
		} catch(Exception e) {
			session.rollback();
			e.printStackTrace();
			log.error("卸载工程异常信息异常："+"["+ projectid + "]" + e.getMessage());
			return false;
		} finally {
			if (session != null) {
		        session.close();  
		    } 
		}
		return true;
	}
	
	
	/**
	 * 卸载委托服务和适配器
	 * @param projectid
	 * @return
	 */
	public boolean undeployProtocolByProject(String projectid){
		// Each protocol is deleted on its own. A failed delete is logged under the type tag
		// "protocol.client" and the loop continues with the next id.
		boolean result = true;
		// 根据项目编号获取委托协议
		List<String> protocolList = ProtocolManager.getInstance()
				.getAllProtocolsByProjectid(projectid);
		// 删除委托协议 
		for (String id : protocolList) { 
			String msg = new Protocol().delete(id,projectid); 
			if (!isSuccess(msg)) {
				result =false;
				addErrorProjectLog(toDelBean(id, projectid, "protocol.client",getMsg(msg)));
			}  
		}
		return result;
	}

	/**
	 * 卸载基础服务
	 * @param projectid
	 * @throws Exception 
	 */
	public boolean undeployBaseSvcByProject(String projectid) throws Exception{
		// With a null projectid the query is sent without a projectid parameter. Exceptions from
		// the query or the jar lookup are caught and logged, and the flag is returned as it stood,
		// so a failure before the loop still yields true.
		boolean flag = true;
		Map<String, Object> m  = new HashMap<String, Object>(1);
		m.put("SERVICETYPE", "BASE");
		if(projectid!=null){
			m.put("projectid", projectid);
		}
		m.put("nodeid", FacesUtils.getCurrentNode());
		List<Service> tempList = new ArrayList<Service>();
		try{
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost("getSvcByPid", m));
			for (Map<String, String> maps : result) {
		 		Service svc = new Service();
		 		svc.setName(maps.get("serviceid"));
		 		svc.setLocation(maps.get("location"));
		 		tempList.add(svc);
		 	}
			List<DataObject> selectedServices = new ArrayList<DataObject>();  
			selectedServices.addAll(tempList);
			List<Jar> svcs = Util.getSvcMngAdaptor().getJarsList("BASE",selectedServices);    
			for (int i = 0; i < svcs.size(); i++) { 
				// A fresh one-element list is passed for each jar, so one jar that fails does not
				// hold back the others. A non-null failedJars list counts as a failure and is
				// stored as text in the error row.
				List<Jar> deleteList = new ArrayList<Jar>();
				Jar s = svcs.get(i); 
				// The project id is stamped on the jar before it is passed to undeployJars.
				s.setProjectid(projectid);
				deleteList.add(s); 
				List<String> failedJars = Util.getSvcMngAdaptor().undeployJars(deleteList);
				if (failedJars != null) {
					flag=false;
					addErrorProjectLog(toDelBean(s.getName(), projectid, "service.base",failedJars.toString()));
				} 
			}
		}catch (Exception e) {
			e.printStackTrace();
			log.debug("===工程[ " + projectid + " ]卸载基础服务失败"); 
		}  
		return flag;
	}
	
	/**
	 * 卸载业务服务
	 * @param projectid
	 * @throws Exception
	 */
	public boolean undeployBussSvcByProject(String projectid) throws Exception{
			boolean flag = true;
			List<DataObject> selectedServices = new ArrayList<DataObject>();
			Map<String, Object> m  = new HashMap<String, Object>();
			m.put("SERVICETYPE", "BUSS");
			m.put("projectid", projectid);
			m.put("nodeid", FacesUtils.getCurrentNode());
			try{
				List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost("getSvcByPid", m));
				for (Map<String, String> maps : result) {
			 		DataObject s = new DataObject();
			 		s.setName(maps.get("serviceid"));
			 		// Business services always take the outbound location, whereas base services
			 		// keep the location stored in each row.
			 		s.setLocation(GlobalParam.getInstance().getCurOutLoc());
			 		selectedServices.add(s);
			 	} 
				List<Jar> svcs = Util.getSvcMngAdaptor().getJarsList("BUSS",selectedServices);   
				List<Jar> deleteList = new ArrayList<Jar>();
				for (int i = 0; i < svcs.size(); i++) {
					Jar s = svcs.get(i);
					// The single deleteList is reused, so it must be cleared each time; otherwise
					// later calls would also undeploy the jars already handled.
					deleteList.clear();
					deleteList.add(s); 
					List<String> failedJars = Util.getSvcMngAdaptor().undeployJars(deleteList); 
					if (failedJars != null) {
						flag = false;
						addErrorProjectLog(toDelBean(s.getName(), projectid, "service.buss",failedJars.toString()));
					} 
				}
			}catch (Exception e) {
				e.printStackTrace();
				log.debug("===工程[ " + projectid + " ]卸载业务服务失败"); 
			}   
		return flag;
	}
	/**
	 * 卸载PT定义
	 * @param projectid
	 * @throws Exception
	 */
	public boolean undeployPTByProject(String projectid) throws Exception{
		// Deletes each binding type definition of the project and then tells the containers. A
		// definition that fails to delete is logged as a storage error. One that deletes but fails
		// the container notice is logged as a notification error. Success messages build up in
		// buffer, which is logged at debug level, or at error level if an exception escapes.
		boolean flag =true;
		 ProtocolManager manager=ProtocolManager.getInstance();
		 // The shared ProtocolManager singleton is given the project name before its definitions
		 // are read and deleted, so this state is visible to every other user of the manager.
		 manager.setProjectName(projectid);
		 Map<String, BindingDefine> map = manager.getBindTypeDefine(projectid);
		 StringBuffer buffer = new StringBuffer();
		 try {
		 for(Map.Entry<String, BindingDefine> name:map.entrySet()){ 
			 BindingDefine define = name.getValue();
			 if(manager.deleteBindTypeDefine(define)){
				 buffer.append("[" + name.getKey() + "]删除成功" + "\t");
				 ActionBean bean = new ActionBean<BindingDefine>();
				 bean.setActionType("delete_define");
				 bean.setCommand("UPDATE_BINGDING");
				 ArrayList<String> locationList = new ArrayList<String>();
				 // Target locations come from the definition's containerType bits; see
				 // getLocations.
				 locationList.addAll(getLocations(define.getContainerType()));
				 bean.setLocationList(locationList);
				 bean.setSource(define);
				 // The delete action is queued on the manager first, and only then is
				 // doNotifyContainer called. Its boolean result decides whether this definition
				 // counts as updated in the containers.
				 manager.pushItem(bean);
				 if (manager.doNotifyContainer()) {
					 buffer.append("[" + name.getKey() + "]更新容器成功" + "\t");
				 }else{
					 flag =false;
					 addErrorProjectLog(toDelBean(name.getKey(), projectid, "protocoltype","通知容器异常"));
				 }
				 
			 }else{
				 flag =false;
				 addErrorProjectLog(toDelBean(name.getKey(), projectid, "protocoltype","存库异常"));
			 }
		 } 
		 log.debug(buffer.toString()); 
		 // The accumulated flag is returned both after a normal loop and when an exception is thrown.
		 return flag;
		 }catch (Exception e) {
			 log.error(buffer.toString()); 
			 return flag;
		}
	}
	/**
	 * Treats containerType as a bit set. Bit 1 adds the type-1 locations, and bit 2 adds the
	 * type-2 locations not already present. For example, 3 yields the union of both lists with no
	 * repeats, 2 yields only the type-2 list, and 0 yields an empty list.
	 */
	private ArrayList<String> getLocations(int containerType) {
        ArrayList<String> list = new ArrayList<String>();
        if ((containerType & 1) == 1) {
            list.addAll(LocationUtil.getLocationList(1));
        }
        if ((containerType & 2) == 2) {
            List<String> l2 = LocationUtil.getLocationList(2);
            if (l2 != null && l2.size() > 0) {
                for (String l : l2) {
                    if (!list.contains(l)) {
                        list.add(l);
                    }
                }
            }
        }
        return list;
    }
	
     
	/**
	 * Creates the error row only when no row yet matches project, node, operation type, resource
	 * type and name. Then, on a separate JDBC connection, it always overwrites content, msg and
	 * optdate of the rows matching project, node, name and resource type. A repeated failure for
	 * the same resource therefore replaces the older message instead of adding a row.
	 */
	public void addErrorProjectLog(ProjectsLogBean bean) {
	  SqlSession session =  DAOFactory.getInstance().getSqlSession(); 
	  Connection  con=null;
	  try {  
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("projectid", bean.getProjectid());
			map.put("nodeid", bean.getNodeid());
			map.put("opttype", bean.getOpttype());
			map.put("resourcetype",bean.getResourcetype());
			map.put("name",bean.getName());
		    List<?> queryList = session.selectList("getAllProjectsLogs",map); 
		    if(queryList.isEmpty()){
		    	session.insert("addProjectsLog", bean);
		    	session.commit(); 
			} 
		    
			con = DBConnection.getIndependentConnection("esbmonitor"); 
			con.setAutoCommit(false);
			 
			PreparedStatement st =con.prepareStatement("update ESB_PROJECTSLOG set content=?,msg=?,optdate=? where projectid=? and nodeid=? and name=? and resourcetype=?");
			// Null content is stored as an empty byte array, and a null message is replaced by a
			// fixed placeholder text.
			st.setBytes(1, bean.getContent()==null?"".getBytes():bean.getContent());
			st.setString(2, bean.getMsg()==null?"may be NullPointerException or see backLog":bean.getMsg());
			// The bean's optdate must be set, or this line fails; toDelBean always sets it to the
			// current time.
			st.setDate(3, new java.sql.Date(bean.getOptdate().getTime()));
			st.setString(4,bean.getProjectid());
			st.setString(5,bean.getNodeid());
			st.setString(6,bean.getName());
			st.setString(7, bean.getResourcetype());
			st.executeUpdate();
			con.commit();
		 
		} catch(Exception e) {
			// Failures are only logged: the session is closed, the JDBC update is rolled back, and
			// the caller is not told that the log row may be missing.
			if (log.isErrorEnabled()) {
	        	log.error("更新errorProjectLog失败,开始回滚数据", e);
	        }
			if (session != null) {
		        session.close(); 
		    } 
			 	if (con != null) {
					try {
						con.rollback(); 
					} catch (Exception e1) {
					}
				}
		} finally {
			if(session != null) {
				session.close(); 
			}
			if (con != null) {
				try {
					con.close(); 
				} catch (Exception e) {
				}
			}
		}
	} 
	/**
	 * Uses the same delete statement as clearLogsAndPublicResources, but with the caller's bean,
	 * so any extra fields it carries are passed as criteria. Returns false after a rollback.
	 */
	public  boolean deleteProjectLog(ProjectsLogBean bean) {
		SqlSession session =  DAOFactory.getInstance().getSqlSession();
		try { 
			session.delete("deleteProjectsLog", bean);
			session.commit();
		} catch(Exception e) {
			session.rollback();
			e.printStackTrace();
			log.error("卸载工程异常信息异常："+"["+ bean.getProjectid() + "]"+"类型["+ bean.getResourcetype()+" ]" + e.getMessage());
			return false;
		} finally {
			if (session != null) {
		        session.close();  
		     } 
		}
		
		return true;
	}
	
	/**
	 * 卸载适配服务
	 * @param projectid
	 * @return
	 * @throws Exception 
	 */
	public boolean undeployAdapterByProject(String projectid) throws Exception{
	    // The template list is fully loaded and the session closed before any adapter is removed.
	    // A query failure propagates as an exception, while a failed removal is logged under
	    // "adapterFlow".
	    boolean flag= true;
		SqlSession session =  DAOFactory.getInstance().getSqlSession();
		Map<String, String> map = new HashMap<String, String>();
		map.put("nodeid", FacesUtils.getCurrentNode());
		map.put("projectid", projectid);
		List<AdapterTemplate> list;
		try {
			list = session.selectList("queryAllTemplateList",map);
		} finally {
			session.close();
		}
		for (AdapterTemplate temp : list) { 
			String response = new Adapter().removeAdapter(temp.getName());
			if (!isSuccess(response)) {
				flag =false;
				addErrorProjectLog(toDelBean(temp.getName(), projectid, "adapterFlow",getMsg(response)));
			}
		} 
		return flag;
		
	}
	
	/**
	 * 卸载通道
	 * @param projectid
	 * @return
	 * @throws Exception 
	 */
	public boolean undeployChannelByProject(String projectid) throws Exception{
		// Channels are found at the inbound location, as in getImportResource, and each is deleted
		// by name through ChannelResource. A failure is logged under the "channel" tag.
		boolean flag= true;
		SqlSession session =  DAOFactory.getInstance().getSqlSession();
		Map<String, String> map = new HashMap<String, String>();
		map.put("nodeid", FacesUtils.getCurrentNode());
		map.put("projectid", projectid);
		map.put("location", GlobalParam.getInstance().getCurInLoc());
		List<Channel> list;
		try {
			list = session.selectList("selectChannelList",map);
		} finally {
			session.close();
		}
		new ChannelSvc();
		for (Channel n : list) { 
			String response =new ChannelResource().deleteChannel(n.getName());
			if (!isSuccess(response)) {
				flag =false;
				addErrorProjectLog(toDelBean(n.getName(), projectid, "channel",getMsg(response)));	
			}
		} 
		return flag;
		
		
	}
	
	/**
	 * 卸载识别规则
	 * @param projectid
	 * @return
	 * @throws Exception 
	 */
	public boolean undeployIdentifyByProject(String projectid, String location) throws Exception{
		// Location "in" maps to the log tag "identify.service", and any other value maps to
		// "identify.system". All rules for the location are loaded and processed with the project
		// id, then narrowed to this project's rules. Those are deleted as one batch, and
		// containers are notified only if the delete returned no error. Either failure produces a
		// single log row named after the first rule in the batch.
		boolean flag= true;
		String loc = location.equalsIgnoreCase("in")?"identify.service":"identify.system";
		List<IdentifyRuleBean> deleteList = IdentifyRuleDBUtil.query(location);
		IdentifyRuleResource r = new IdentifyRuleResource();
		r.process(deleteList,projectid);
		List<IdentifyRuleBean> l = r.getIdentifyByProjectId(deleteList,projectid);
		String error =IdentifyRuleDBUtil.delete(l);
		if (error == null) {
			String msg = new IdentifyRuleMng().doNotify(l, location, "DELETE");
			if(msg!=null){
				flag=false; 
				addErrorProjectLog(toDelBean(l.get(0).getName(), projectid, loc,msg));		
			}
		} else {
			flag=false;
			addErrorProjectLog(toDelBean(l.get(0).getName(), projectid, loc, error));
		}
		return flag;
	}
	 
	/**
	 * 卸载组合服务
	 * @param projectid
	 * @throws Exception 
	 */
	public boolean undeployproxySvcByProject(String projectid) throws Exception{
		// Each proxy service row is deleted through its own TemplateImpl, one service per call.
		// Exceptions are logged and swallowed, and the flag is returned as it stood.
		boolean flag=true;
		Map<String, Object> m  = new HashMap<String, Object>(4);
		m.put("SERVICETYPE", "PROXY");
		m.put("projectid", projectid);
		m.put("nodeid", FacesUtils.getCurrentNode());
		try{
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost("getSvcByPid", m));
			for (Map<String, String> maps : result) { 
				List<Service> servicesList = new ArrayList<Service>();
				Service svc = new Service();
				svc.setName(maps.get("serviceid"));
				svc.setLocation(maps.get("location"));
				servicesList.add(svc);
				TemplateImpl       templateImpl  = new            TemplateImpl(); 
				if (!templateImpl.deleteService(servicesList)){
					flag=false; 
					addErrorProjectLog(toDelBean(svc.getName(), projectid, "service.proxy","卸载组合服务失败"));
				} 
			}
		}catch (Exception e) {
			e.printStackTrace();
			log.debug(e.getMessage());
		}  
		return flag;
	}

	/**
	 * 卸载渠道系统或者外围系统
	 * @param projectid
	 * @param isChannelSys
	 * @throws Exception 
	 */
	public boolean undeploySysByProject(String projectid,boolean isChannelSys) throws Exception{
		// Loads every channel system (true) or service system (false) and keeps those whose
		// project id equals the given one. Each match is deleted alone, and a non-null message
		// counts as failure. projectid must not be null, because equals is called on it.
		boolean flag=true;
		ServiceSystemSvc svc = new ServiceSystemSvc();
		if(isChannelSys) {
			List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(true);
			for(ServiceSys bean : list) {
				if(projectid.equals(bean.getProjectid())) {
					List serviceNames = new ArrayList();
					serviceNames.add(bean.getName());
					String msg = svc.deleteServiceSystem(serviceNames);
					if (msg != null) {
						flag=false; 
						addErrorProjectLog(toDelBean(bean.getName(), projectid, "system.channel",msg));	
					}
				}
			}
		} else {
			List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(false);
			for(ServiceSys bean : list) {
				if(projectid.equals(bean.getProjectid())) {
					List serviceNames = new ArrayList();
					serviceNames.add(bean.getName());
					String msg = svc.deleteServiceSystem(serviceNames);
					if (msg != null) {
						flag=false; 
						addErrorProjectLog(toDelBean(bean.getName(), projectid, "system.service",msg));	
					}
				}
			}
		}
		
		return flag;
	}
	
	public boolean undeployDBResourceByProject(String projectid) throws Exception{
		// All database resources are read, and only those owned by this project are removed. The
		// project id is passed along with each resource name.
		boolean flag=true;
		DBResource resource = new DBResource();
		DBResourceSvc resourceSEJB = new DBResourceSvc();
		List<DBResourceModel> list = resourceSEJB.getAll();
		for(DBResourceModel bean : list) {
			if(projectid.equals(bean.getProjectid())) {
				String msg = resource.remove(bean.getDbResourceName(), projectid);
				if (!isSuccess(msg)) {
					flag=false; 
					addErrorProjectLog(toDelBean(bean.getDbResourceName(), projectid, "dbresource",getMsg(msg)));	
				}
			}
		}
		return flag;
	}
	
	public boolean undeployCommonResourceByProject(String projectid) throws Exception{
		// One call removes every public resource of the project. A failure here is returned but
		// not written to the project log.
		boolean flag=true;
		PublicResource resource = new PublicResource();
		String msg = resource.deleteByPid(projectid);
		if (!isSuccess(msg)) {
			flag=false;  
		}  
		return flag;
	}
	
	/**
	 * 卸载接口jar
	 * @param projectid
	 * @return
	 */
	public boolean undeployServiceInterfaceResource(String projectid){
		// The reply is checked with isSuccess, but on failure the whole raw reply, not its
		// "message" field, is stored in the error row. The row gets a fixed name and the "pack"
		// tag.
		boolean flag=true;
		ServiceInterfaceResource sifr=new ServiceInterfaceResource();
		String msg=sifr.deleteServiceInterfaceByProject(projectid);
		if(!isSuccess(msg)){
			flag=false;
			addErrorProjectLog(toDelBean("接口jar包", projectid, "pack", msg));
		}
		
		return flag;
	}
	
	/**
	 * 卸载cast资源
	 * @param projectid
	 * @return
	 */
	public boolean undeployServiceCastResource(String projectid){
		// Same pattern as the interface jar removal, with a fixed name and the "cast" tag.
		boolean flag=true;
		ServiceCastResource scr=new ServiceCastResource();
		String msg=scr.deleteServiceCastByProject(projectid);
		if(!isSuccess(msg)){
		  flag=false;
		  addErrorProjectLog(toDelBean("Cast资源", projectid, "cast", msg));
		}
		return flag;
	}

	public boolean undeployInterface(String projectid) throws Exception {
		 // The three runtime deletes share one session and commit together, so a failure in any of
		 // them rolls back all three and the method returns false. A null projectid leaves that
		 // parameter out.
		 SqlSession session = null;
		    try {
			session = DAOFactory.getInstance().getSqlSession(); 
			Map<String, Object> param = new HashMap<String, Object>();
			if(projectid!=null){
				param.put("projectid", projectid);
			}
			param.put("nodeid", FacesUtils.getCurrentNode());

			session.delete("deleteEsbRunTimeService", param);
			session.delete("deleteEsbRunTimeFile", param); 
			session.delete("deleteEsbRunTimeFileContent", param);
	
			session.commit();
			return true;
	        } catch (Exception e) {
	            session.rollback();
	            if (log.isErrorEnabled()) {
	            	log.error("更新esbruntimefile失败,开始回滚数据", e);
	            }
	            log.debug("===工程[ " + projectid + " ]卸载esbruntimefile失败===");
	        } finally {
	            if (session != null) {
	                session.close();
	            }
	        }
	    return false;
	}
	 
	public List<ProjectsLogBean> getProjectLogByPid(String projectid,String opttype){
		// The opttype filter is added only when Util.isNull rejects it as empty. On an exception
		// the list is empty, or whatever the query had returned.
		List<ProjectsLogBean> queryList = new ArrayList<ProjectsLogBean>();
		SqlSession session =  DAOFactory.getInstance().getSqlSession();    
		try{
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("projectid", projectid);
			map.put("nodeid", FacesUtils.getCurrentNode());
			if(!Util.isNull(opttype)){
				map.put("opttype", opttype);
			}
		    queryList = session.selectList("getAllProjectsLogs",map);  
		} catch(Exception e) {
			log.debug(e.getMessage());
			e.printStackTrace();
		} finally{
			if (session != null) {
		        session.close();  
		     } 
		}
		return queryList;
	}
	/**
	 * 判断新版接口返回结果是否成功。
	 * @param result
	 * @return
	 */
	public boolean isSuccess(String result) {
		// Returns false when the reply is null or empty. Otherwise it parses the reply and
		// compares "status" with "success". For example, {"status":"success"} gives true, and
		// {"status":"fail","message":"x"} gives false.
		if(!Util.isNull(result)&&!Util.isNull(JSONObject.fromObject(result)))
			return JSONObject.fromObject(result).get("status").toString().equals("success");
		else
			return false;
	}
	/**
	 * 获取新版返回结果中的msg
	 * @param result
	 * @return
	 */
	public String getMsg(String result) {
		// Reads the "message" field from the same kind of reply, so
		// {"status":"fail","message":"x"} gives "x". A null or empty reply gives null.
		if(!Util.isNull(result)&&!Util.isNull(JSONObject.fromObject(result)))
			return JSONObject.fromObject(result).get("message").toString();
		else 
			return null;
	}
	
	/**
	 * Builds the error row used by every undeploy failure. Operation type "-1" marks it as such an
	 * entry, and it carries the current node and the current time. That time is what
	 * addErrorProjectLog later writes as optdate.
	 */
	private ProjectsLogBean toDelBean(String name,String projectid,String type,String msg){
		ProjectsLogBean newBean = new ProjectsLogBean();
		newBean.setName(name);
		newBean.setNodeid(FacesUtils.getCurrentNode());
		newBean.setResourcetype(type);
		newBean.setProjectid(projectid);
		newBean.setOpttype("-1");
		newBean.setOptdate(new java.util.Date());
		newBean.setMsg(msg);
		return newBean;
	}


    public boolean undeployRollBackFile(String projectid) {
        // Removes the project's entries from both the current and the history backup folders of
        // this node.
        boolean result = true;
        File currentFolder = new File(BackupUtil.CURRENT_BACKUP+FacesUtils.getCurrentNode());
        result = deleteFileContainProjectid(currentFolder, projectid);
        File hisFolder = new File(BackupUtil.HIS_BACKUP+FacesUtils.getCurrentNode());
        result = deleteFileContainProjectid(hisFolder, projectid);
        // A missing current folder makes list() return null, which is handled like an empty
        // folder.
        String[] filenames = currentFolder.list();
        // If the current backup folder is left empty, the last history file in CompareUtil's sort
        // order is copied into it so that a rollback point still exists.
        if (filenames == null || filenames.length <= 0) {
            String[] hisFiles = hisFolder.list();
            if (hisFiles != null && hisFiles.length > 0) {
                CompareUtil comp = new CompareUtil();
                Arrays.sort(hisFiles, comp);
                File hisfile = new File(hisFolder, hisFiles[hisFiles.length - 1]);
                try {
                    FileUtil.copy(hisfile,currentFolder);
                    // The history file is deleted only after the copy succeeded.
                    hisfile.delete();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 删除目录下文件名包含"[projectid]"的文件或目录
     * @param currentFolder
     * @param projectid
     * @return
     */
    private boolean deleteFileContainProjectid(File currentFolder, String projectid) {
        String[] filenames;
        boolean result = true;
        if (currentFolder.exists()) {
            filenames = currentFolder.list();
            if (filenames != null && filenames.length > 0) {
                for (String filename : filenames) {
                    if (filename.contains("[" + projectid + "]")) {
                        File f2d = new File(currentFolder, filename);
                        result = com.dc.esb.monitor.impls.util.FileUtil.deleteAll(f2d);
                    }
                }
            }
        }
        return result;
    }
}
