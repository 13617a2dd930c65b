/*
 * Removes deployed contribution units (Jar entries) from the console database and from the runtime
 * containers. Each undeploy call handles the given jars one at a time. For each jar it first
 * checks that no other component or service still uses the jar's services. For non-BASE jars it
 * then tells the kernel and the hub router to drop those services. Next it deletes the version
 * records, the deploy file, the service periods, the priorities, the database rows queued in a
 * DBProcessHelper batch, and the pass-through settings. Last, it asks the owning container to
 * unload the jar. Text for the caller collects in msg, which each undeploy call resets and getMsg
 * returns. The two-argument overload also limits the service lookup to a node and stops the unit
 * before the kernel is notified.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.beans.JarExt;
import com.dc.esb.monitor.impls.beans.PTService;
import com.dc.esb.monitor.impls.beans.ServicePriorityBean;
import com.dc.esb.monitor.impls.util.BaseServiceBeanUtil;
import com.dc.esb.monitor.impls.util.ContributionUtil;
import com.dc.esb.monitor.impls.util.DataAdapterBeanUtil;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.ReferenceUtil;
import com.dc.esb.monitor.view.hubrouter.HubRouterBean;
import com.dc.esb.monitor.view.hubrouter.HubRouterSvc;
import com.dc.esb.monitor.view.serviceMng.Jar;
import com.dc.esb.monitor.view.serviceperiod.ServicePeriodDataBean;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

/**
 * The only instance state is msg, which each undeploy call replaces, so concurrent calls on one
 * instance share and overwrite it.
 */
public class UndeploySvc {
	
	private static final MyLog log=MyLogHelper.getFactory().getLog(UndeploySvc.class);
	
	/**
	 * Holds text for the caller, appended to by the checks, container replies and DB errors.
	 * Exceptions thrown for references reuse its whole content, so their messages also carry text
	 * from earlier jars in the same call.
	 */
	private StringBuffer msg;
	
	/**
	 * 卸载部署单元
	 * 
	 * 调用步骤 与区别参考UninstallCompSvc
	 * @param deploys  
	 * @return 返回关联异常的(未删除文件包在一组中返回)
	 */
	public List<String> undeploy(List<Jar> deploys)
			throws AdminServiceException {
		// Resetting here means getMsg reports only the latest run. Returns null for a null or
		// empty list; otherwise returns "name :  location" entries for jars whose deletion or
		// container notification failed. An AdminServiceException from any step ends the whole
		// loop, so later jars are not processed, though the finally block still closes the helper
		// and notifies the container.
		msg=new StringBuffer();
		
		if(deploys==null||deploys.size()<1)return null;
		List<String> ret = new ArrayList<String>();
		for(Iterator<Jar> jarIt=deploys.iterator();jarIt.hasNext();){
			final Jar jar=jarIt.next();
			// Per-jar map from container location to each jar and its file path; notifyServer
			// sends nothing while it is empty.
			Map<String, Map<Jar, String>> deployed = new HashMap<String, Map<Jar, String>>();
		// Queues delete statements so they run together at submit and can be rolled back on
		// DBException.
		DBProcessHelper helper=new DBProcessHelper();
		try{
			String location=jar.getLocation();
			String fileName=jar.getFilePath();
			if(location==null){
				throw new AdminServiceException("无法找到部署["+jar+"]所属的容器Location:"+location);
			}
			
			UninstallCompSvc svc=new UninstallCompSvc();
			//数据准备
			  Map<String,String> param=new HashMap<String,String>();
			  // Version is fixed to "0", which makes removeContribution pick the deleteDeployment
			  // statement.
			  String version="0";
			  List<String> servicesList=new ArrayList<String>();
			  // BASE units are blocked if any of their services is in use or referenced at all;
			  // other units ignore references that come from ADAPTER-type services.
			  if("BASE".equalsIgnoreCase(jar.getContributionType()))
			  {
				  List<String > usedSvcs=new ArrayList<String >();
				  servicesList=ContributionUtil.getSvcListByContrib(jar.getName(),location);
				//判断是否可被删除
					ReferenceUtil refUtil=new ReferenceUtil();
				  // A component reference aborts at once, while used services are only collected,
				  // so that the later message can list all of them.
				  for(String baseServiceId:servicesList){
									if(BaseServiceBeanUtil.beUsed(baseServiceId))
									{
										usedSvcs.add(baseServiceId);
									}
									List<AbstractService> list=refUtil.getServiceRef(baseServiceId,location);
									if(list!=null && list.size()>0){
										msg.append("删除部署单元时异常,下列组件正在使用");
										for(AbstractService refBy:list)
										{
											msg.append("<BR>:"+refBy);
										}
										throw new AdminServiceException(msg.toString());
									}
				  }
				  if(usedSvcs.size()>0)
				  {
					    msg.append("删除部署单元时异常,下列服务正在使用");
					  	for(String  baseServiceId :usedSvcs)
					  	{
					  		msg.append(" :"+baseServiceId);
					  	}
						throw new AdminServiceException(msg.toString()); 
				  }
				  
			  }//if
			  else
			  {
					servicesList=ContributionUtil.getSvcListByContrib2(jar.getName(),location,version);
					ReferenceUtil refUtil=new ReferenceUtil();
					for(String baseServiceId:servicesList)
					{
						  List<AbstractService> list=refUtil.getServiceRef(baseServiceId,location);
						  // flag turns false only for a reference whose type is not ADAPTER. A
						  // list holding only adapters lets the service pass, though the header
						  // text is still appended to msg.
						  boolean flag=true;
						  if(!list.isEmpty()){
							  msg.append("组件正在被以下组件使用:");
							  for(AbstractService obj:list)
							  {
								  //忽略适配器类型的引用
								  if(!obj.getServiceType().equalsIgnoreCase("ADAPTER"))
								  {
									  msg.append("<BR>:"+obj);
									  flag=false;
								    
								  }
							  }
							  
						  }
						  if(!flag){
							  throw new AdminServiceException(msg.toString());
						  }
					}
					//向kernel 发送要删除的服务
					notifyKernalRemoveService(servicesList);
					HubRouterSvc hubRS=new HubRouterSvc();
					HubRouterBean addressBean=new HubRouterBean();
					// One bean is reused, with its service name overwritten before each delete.
					for(String servicename :servicesList){
						addressBean.setServicename(servicename);
						hubRS.deleteHubRouter(addressBean);
					}
					
			  }//else

			  
			  ServiceVersionSvc vService=new ServiceVersionSvc();
			  // Any result other than "success" (case ignored) is appended to msg, and the jar is
			  // recorded as failed before the loop moves on. deployed is still empty then, so
			  // finally sends no container request.
			  String retMsg=vService.deleteContribution(location,jar.getName(),version);
			  if(!retMsg.equalsIgnoreCase("success")){
				  msg.append(retMsg);
				  ret.add(jar.getName()+" :  "+jar.getLocation());
				  continue;
			  }
			  
			  if(fileName!=null)
			  {
				  deleteDeployFile(fileName);
			  }
				  
				  // The location key is added before the remaining steps, so a DBException after
				  // this point leaves an empty inner map, which notifyServer still sends.
				  if(deployed.get(location)==null) deployed.put(location, new HashMap<Jar,String>());
				  
				  //如果删除成功再删除相关服务优先级和相关服务拨测 如果出现异常不往下执行
				  String svcResult=removeSvcPeriod(servicesList,location,version);
				  // A period or priority failure throws AdminServiceException, which the catch
				  // below does not handle. It ends the whole undeploy call before the batch is
				  // submitted.
				  if(svcResult!=null){
					  throw new AdminServiceException(svcResult);
				  }
				  boolean priority=removePriority(servicesList);
				  if(!priority){
					  throw new AdminServiceException("删除服务优先级失败。");
				  }
				  
				  // removeSvcs1 and removeContribution only add to the batch, which runs at
				  // submit; removePassThroughSvcs calls PTServiceSvc directly instead of using the
				  // helper.
				  removeSvcs1(helper,servicesList,location,version);
				  removeContribution(jar.getName(),version,location,helper);
				  //删除透传设置
					removePassThroughSvcs(servicesList,location);
				  helper.submit();
				  // The cache key is the current node id joined to "service.buss" with "#".
				  ConsoleCache.getInstance().remove(FacesUtils.getCurrentNode()+"#"+"service.buss", jar.getName());
				  // Each service is mapped to the jar's contribution type for
				  // UninstallCompSvc.uninstall.
				  for(String name:servicesList)
				   {
					   param.put(name, jar.getContributionType());
				   }
				   // Only a jar that reaches this point is listed in the container request sent
				   // from finally.
				   deployed.get(location).put(jar, fileName);
				   svc.uninstall(param, jar.getLocation(), jar.getProjectid());
				   if(log.isInfoEnabled())
					   log.info("卸载部署单元:"+jar);
		}catch(DBException e)
		{
			// On DBException the jar is recorded as failed and the queued statements are rolled
			// back; a rollback error is ignored.
			if(log.isErrorEnabled())
				log.error("删除部署单元时异常 :"+jar,e);
			msg.append("删除部署单元时异常 :"+jar+" "+e.getMessage());
			ret.add(jar.getName()+" :  "+jar.getLocation());
			try {
				helper.rollback(null);
			} catch (DBException e1) {
			}
		} finally
		{
			try {
				helper.close();
			} catch (DBException e) {
				if(log.isErrorEnabled()) log.error(e,e);
			}
			// finally runs after success, continue and thrown exceptions alike; a container reply
			// that is not success adds the jar to ret.
			List<String> failed=notifyServer(deployed);
			if(failed!=null&&!failed.isEmpty()) ret.add(jar.getName()+" :  "+jar.getLocation());
		}
		}
		 
		 return ret;
	}
	
	/**
	 * Sends admin message sub type 205 with the packed stop list to the current kernel location.
	 * Returns null on success and throws otherwise, so whenever it returns the byte[] result is
	 * null.
	 */
	private byte[] notifyKernalRemoveService(List<String> servicesList) throws AdminServiceException{
		NewConvertUtil util = new NewConvertUtil();
		byte[] req = util.pack(pack(servicesList));
		Properties appHeaders = new Properties();
		appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "205");
		appHeaders.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurKernelLoc());
		byte[] ret = ManagerFactory.getManager().process(req, appHeaders);

		if (ESBNotifyHelper.isSuccess(ret))
			return null;
		
		throw new AdminServiceException("受控端未响应("+GlobalParam.getInstance().getCurKernelLoc()+")");
	}
	
	/**
	 * Puts the current node id in field "nodeid" (string, length 10) and one length-20 string
	 * field per service in the "stoplist" array, in list order.
	 */
	private CompositeData pack(List<String> servicesList) {
		CompositeData cdData = new CompositeData();
		Field invokerF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		invokerF.setValue(FacesUtils.getCurrentNode());
		cdData.addField("nodeid", invokerF);
		
		Array array = new Array();
		cdData.addArray("stoplist", array);
		for (String svcname : servicesList) {
			Field contriField = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
			contriField.setValue(svcname);
			array.addField(contriField);
		}
		return cdData;
	}
	
	/**
	 * For each service, queries pass-through entries by service id and location and deletes every
	 * match; a null or empty list does nothing.
	 */
	private void removePassThroughSvcs(List<String> servicesList,
			String location) {
		if(servicesList!=null && servicesList.size()>0){
			for(String serviceName:servicesList){
				PTServiceSvc svc=new PTServiceSvc();
				PTService qObj=new PTService();
				qObj.setServiceId(serviceName);
				qObj.setServiceLocation(location);
				List<PTService> list=svc.query(qObj,false);
				for(PTService item:list){
					svc.delPTService(item);
				}
			}//for
		}
	}

	/**
	 * Loads the stored content for the jar's name, location and version through the MyBatis
	 * statement getSvcFileContent. Returns null when no row matches and closes the session on
	 * every path.
	 */
	private ByteArrayInputStream getInputStreamFrom(Jar jar)
	{
        Map<String,String> param=new HashMap<String,String>();
        param.put("name", jar.getName());
        param.put("location", jar.getLocation());
        param.put("version", jar.getVersion());
        SqlSession session=null;
		try{
			session=DAOFactory.getInstance().newSqlSession();
			JarExt content= session.selectOne("getSvcFileContent",param);
			
			if(content==null) return null;
			return new ByteArrayInputStream(content.getContent());
		}
		finally{				
			if(session!=null)session.close();
		}
	}

	/**
	 * For each service, removes its service period (type "1") and then every channel-service
	 * period whose name matches, all at the current in-location from GlobalParam. Returns the
	 * first result that is not "success" and stops there, or null when all succeed or the list is
	 * empty.
	 */
	private String removeSvcPeriod(List<String> servicesList,final String location,final String version){
		String loc=GlobalParam.getInstance().getCurInLoc();
		ServicePeriodSvc svc=new ServicePeriodSvc();
		// Loaded once before the loop, so removals made inside it do not change this list.
		List<ServicePeriod> allPeriod=svc.getServicePeriods(loc);
		for(String serviceId:servicesList){
			ServicePeriodDataBean bean=new ServicePeriodDataBean();
			bean.setLocationId(loc);
			bean.setServiceType("1");
			bean.setServiceId(serviceId);
			String svcResult=svc.removeServicePeriod(bean);
			if(!"success".equalsIgnoreCase(svcResult)){
			  return svcResult;
			}
			for(ServicePeriod p:allPeriod){
				if(ServicePeriodDataBean.PERIOD_CHANNEL_SERVICE.equals(p.getServiceType())
						&&serviceId.equals(p.getServiceName())){
					ServicePeriodDataBean bean2=new ServicePeriodDataBean();
					bean2.setLocationId(loc);
					bean2.setServiceType(ServicePeriodDataBean.PERIOD_CHANNEL_SERVICE);
					bean2.setServiceId(p.getServiceName());
					bean2.setChannelId(p.getChannelId());
					String channelResult=svc.removeServicePeriod(bean2);
					if(!"success".equalsIgnoreCase(channelResult)){
					  return channelResult;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Deletes the mode 0 priority config of each service at the current out-location, with one
	 * call per service, and stops at the first false. An empty list yields true.
	 */
	private boolean removePriority(List<String> servicesList){
		boolean res=true;
		String location=GlobalParam.getInstance().getCurOutLoc();
		PriorityManageSvc pms=new PriorityManageSvc();
		for(final String serviceId:servicesList){
			ServicePriorityBean spb=new ServicePriorityBean();
			spb.setLocation(location);
			spb.setServiceId(serviceId);
			spb.setMode(0);
			List<ServicePriorityBean> arr=new ArrayList<ServicePriorityBean>();
			arr.add(spb);
			res=	pms.deletePriorityCfgs(arr);
			if(!res){
			  return res;
			}
		}
		return res;
	}
	
	/**
	 * Queues deleteDeployment when version is null or "0", otherwise deleteDeployment2, with name,
	 * location, version and the current node id. Nothing runs until the helper is submitted.
	 */
	private void removeContribution(String name,String version,String location,DBProcessHelper helper) throws DBException{
		String sql="deleteDeployment";
		if(version!=null && !"0".equals(version)){
			sql="deleteDeployment2";
		}
		Map<String,Object> param=new HashMap<String,Object>();
		param.put("name", name);
		param.put("location", location);
		param.put("version", version);
		param.put("nodeid",FacesUtils.getCurrentNode());
		helper.addBatch(new DBGhost(sql,param));
	}
		
	//查询该服务的版本记录，没有记录时才可从运行数据中删除该服务
	private boolean canBeRemove(String svcName, String location, String version)
	{
		//根据服务ID查询，如果为空则可以删除，否则不能删除
		String sql="getServiceVers";
		// Only serviceid and location go into the query, so the version argument does not affect
		// the result. A null or empty result gives true; a DBException is logged and gives false,
		// so the caller keeps the service rows.
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("serviceid",svcName);
		params.put("location",location);
		try
		{
			List<Map<String,String>> result = DBProcessHelper.execute(sql,params);
			return result == null || result.size() == 0;
		} catch(DBException e)
		{
			if(log.isErrorEnabled()) 
				log.error(e,e);
			return false;
		}
	}
	
	/**
	 * Queues the same statements as removeSvcs1. In addition, inside the loop for each service, it
	 * sends a kernel stop notification for the whole list and deletes hub routes for every
	 * service. Kernel errors are printed and swallowed, so the batch is still built.
	 */
	public void removeSvcs(DBProcessHelper helper,List<String> servicesList,String location,String version) throws DBException{
		for(final String name:servicesList)
		{
			Map<String,Object> param=new HashMap<String,Object>();
			param.put("serviceid", name);
			param.put("name", name);
			param.put("location", location);
			param.put("hubnodeid", FacesUtils.getCurrentNode());
			param.put("version",(version==null||version=="")?"''":version);
			if(canBeRemove(name, location, version))
			{
				if(version==null) version="";

				param.put("name", name);
				String sqlBussSvc="deleteBussSvc";
				String sqlBaseSvc="deleteBaseSvc";
				String sqlProxySvc="deleteProxySvc";
				String sqlFromAdp="deleteFromAdp";
				String sqlFromSvc="deleteFromSvc";
				String sqlSvcInfo = "delFromSvcInfo";
				//judge if the service can be delete.
				boolean canbeDelete=DataAdapterBeanUtil.canbeDelete(name,location);
				if(canbeDelete){
				helper.addBatch(new DBGhost(sqlBussSvc,param));
				helper.addBatch(new DBGhost(sqlBaseSvc,param));
				}
							if (canbeDelete){
								helper.addBatch(new DBGhost(sqlProxySvc,param));
								helper.addBatch(new DBGhost(sqlFromAdp,param));
							}
				helper.addBatch(new DBGhost(sqlFromSvc,param));
				helper.addBatch(new DBGhost(sqlSvcInfo, param));
			}
				// delete from service bind information
			String sqlBindInfo = "delFromBindInfo";
			helper.addBatch(new DBGhost(sqlBindInfo, param));
			
			//向kernel 发送要删除的服务
			try {
				notifyKernalRemoveService(servicesList);
			} catch (AdminServiceException e) {
				e.printStackTrace();
			}
			HubRouterSvc hubRS=new HubRouterSvc();
			HubRouterBean addressBean=new HubRouterBean();
			for(String servicename :servicesList){
				addressBean.setServicename(servicename);
				hubRS.deleteHubRouter(addressBean);
			}
		}	
	}
	
	/**
	 * For each service, queues delete statements that share one param map. When canBeRemove allows
	 * it, the service tables are cleared; business, base, proxy and adapter rows are cleared only
	 * if DataAdapterBeanUtil.canbeDelete also agrees. The bind-info delete is queued for every
	 * service regardless.
	 */
	public void removeSvcs1(DBProcessHelper helper,List<String> servicesList,String location,String version) throws DBException{
		for(final String name:servicesList)
		{
			Map<String,Object> param=new HashMap<String,Object>();
			param.put("serviceid", name);
			param.put("name", name);
			param.put("location", location);
			param.put("hubnodeid", FacesUtils.getCurrentNode());
			// A null or empty version is passed as the literal two-quote string.
			param.put("version",(version==null||version=="")?"''":version);
			if(canBeRemove(name, location, version))
			{
				if(version==null) version="";

				param.put("name", name);
				String sqlBussSvc="deleteBussSvc";
				String sqlBaseSvc="deleteBaseSvc";
				String sqlProxySvc="deleteProxySvc";
				String sqlFromAdp="deleteFromAdp";
				String sqlFromSvc="deleteFromSvc";
				String sqlSvcInfo = "delFromSvcInfo";
				//judge if the service can be delete.
				boolean canbeDelete=DataAdapterBeanUtil.canbeDelete(name,location);
				if(canbeDelete){
				helper.addBatch(new DBGhost(sqlBussSvc,param));
				helper.addBatch(new DBGhost(sqlBaseSvc,param));
				}
							if (canbeDelete){
								helper.addBatch(new DBGhost(sqlProxySvc,param));
								helper.addBatch(new DBGhost(sqlFromAdp,param));
							}
				helper.addBatch(new DBGhost(sqlFromSvc,param));
				helper.addBatch(new DBGhost(sqlSvcInfo, param));
			}
				// delete from service bind information
			String sqlBindInfo = "delFromBindInfo";
			helper.addBatch(new DBGhost(sqlBindInfo, param));
		}	
	}
	
	
	/**
	 * Deletes a plain file, or empties a directory through _deleteDirs. Any Throwable, including
	 * one from a null path, is caught and logged at info level.
	 */
	private void deleteDeployFile(String fileName)
	{
		try
		{
			File file=new File(fileName);
			if (file.isFile())
			{ 
				if(file.delete())
				{
					if(log.isInfoEnabled())
						log.info("删除部署包:"+file.getName());
				}
				else
				{
					if(log.isInfoEnabled())
						log.info("无法删除部署包:"+file.getName());
				}
			}
			else if (file.isDirectory())
				_deleteDirs(file);
		}catch(Throwable th)
		{
			if(log.isInfoEnabled())
				log.info("无法删除部署包:"+fileName);
		}
	}
	
	/**
	 * Works depth-first: each subdirectory is emptied before its own delete is tried, so nested
	 * trees go bottom-up. The directory passed in is emptied but is not itself deleted.
	 */
	private void _deleteDirs(File file)
	{
		if(file.exists())
		{
			if(file.isDirectory())
			{
				File[] children=file.listFiles();
				for(int i=0;i<children.length;i++)
				{
					if(children[i].isDirectory())
						_deleteDirs(children[i]);
					try
					{
						if(children[i].delete())
						{
							if(log.isInfoEnabled())
								log.info("删除部署包:"+children[i].getName());
						}
						else
						{
							if(log.isInfoEnabled())
								log.info("无法删除部署包:"+children[i].getName());
						}
					}catch(Throwable th)
					{
						if(log.isInfoEnabled())
							log.info("无法删除部署包:"+children[i].getName());
					}
				}
			}
		}
	}
	/**
	 * 通知容器删除
	 */
	private List<String > notifyServer(Map<String, Map<Jar, String>> deployed){
		// Returns null when no location was recorded; otherwise returns the failed locations from
		// getRequestData.
		if(deployed.size()>0){
			
				return getRequestData(deployed);
		}
		return null;
	}

	/**
	 * 按容器组装卸载请求并发送
	 * @return 容器响应失败时返回的列表,成功或无响应时返回null
	 */
	private List<String > getRequestData(Map<String, Map<Jar, String>> deployed) {
		// Each jar under a location becomes a struct of contributionname, filename and version
		// inside the "deploys" array of one request for that location.
		if(deployed.size()>0){
			
			List<String > errList=new ArrayList<String>();
			
			for(Iterator<String> locations =deployed.keySet().iterator();locations.hasNext();){
				String location=locations.next();
				Map<Jar, String> deploys=deployed.get(location);
				CompositeData cd=new CompositeData();
				Array array = new Array();
				String projectid = null;
				for(Iterator<Jar> it=deploys.keySet().iterator();it.hasNext();){
					Jar contriName=it.next();
					CompositeData cdData=new CompositeData();
					Field contriField=new Field(new FieldAttr(FieldType.FIELD_STRING,20));
					contriField.setValue(contriName.getName());
					cdData.addField("contributionname", contriField);
					Field deployFile=new Field(new FieldAttr(FieldType.FIELD_STRING,20));
					Field version=new Field(new FieldAttr(FieldType.FIELD_STRING,20));
					deployFile.setValue(deploys.get(contriName));
					version.setValue(contriName.getVersion());
					cdData.addField("filename", deployFile);
					cdData.addField("version", version);
					array.addStruct(cdData);
					// Only the last jar's project id is kept, so the request for the location
					// carries that single value.
					projectid = contriName.getProjectid();
				}//for
				cd.addArray("deploys", array);
				//发送请求,公共服务需通知所有容器
				if("ESB_PUBLIC_SVC".equalsIgnoreCase(location)){
					List<String> locs1 = LocationUtil.getLocationList(1);
					List<String> locs2 = LocationUtil.getLocationList(2);
					locs1.addAll(locs2);
					for(String loc:locs1){
						List<String> ret=_sendRequest(loc,cd,projectid);
						if(ret!=null) errList.addAll(ret);
					}
					continue;
				}
				List<String> ret=_sendRequest(location,cd,projectid);
				// A null from _sendRequest, meaning success or no reply, returns null at once
				// without visiting further locations; each undeploy iteration builds deployed with
				// a single location.
				if(ret==null) return null;
				errList.addAll(ret);
			}//for
			return errList;
		}
		return null;
	}

	/**
	 * Sends the packed request as an UNDEPLOY_SVC admin message addressed to location, with
	 * MXSD_PROJECT set only when a project id is known. A success reply or no reply returns null.
	 * Any other reply is logged, added to msg and returned as a one-element list holding the
	 * location.
	 */
	private List<String> _sendRequest(String location,CompositeData cd,String projectid){
		NewConvertUtil util = new NewConvertUtil();
		Properties prop = new Properties();
		prop.setProperty("MXSD_ESB_LOCATION", location);
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_DISTINCT_TO", location);
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UNDEPLOY_SVC");
		if(projectid != null){
			prop.setProperty("MXSD_PROJECT", projectid);
		}
		byte[] ret = ManagerFactory.getManager().process(util.pack(cd), prop);
		if(ret!=null){
			String result = null;
			try {
				// The decoded text is used only for the log and msg; success is judged on the raw
				// bytes.
				result = new String(ret, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			//ret中格式非success则说明失败
			if(ESBNotifyHelper.isSuccess(ret)) return null;
			if(log.isErrorEnabled()) log.error("容器卸载失败:"+location+" "+result);
			msg.append("容器卸载失败:"+location+" "+result);
			List<String> errs=new ArrayList<String>();
			errs.add(location);
			return errs;
		}
		if(log.isErrorEnabled()) log.error("从数据库删除成功,已通知容器卸载,但无响应:"+location);
		msg.append("从数据库删除成功,已通知容器卸载,但无响应:"+location);
		return null;
	}

	/**
	 * Null until the first undeploy call.
	 */
	public StringBuffer getMsg() {
		return msg;
	}
	
	/**
	 * Looks up the contribution's file at the current out-location and returns {location, file
	 * name part}. The name part keeps its slash: "/opt/app/x.jar" gives "/x.jar". Returns null
	 * when no row matches.
	 */
	private String[] getLocation(String contributionName) throws DBException{
		String location=GlobalParam.getInstance().getCurOutLoc();
		String sql="getLocAndFile";
		Map<String,Object> params=new HashMap<String,Object>();
		params.put("name", contributionName);
		params.put("location", location);
		List<Map<String,String>> result=DBProcessHelper.execute(new DBGhost(sql,params));
		if(result!=null&&result.size()>0){
			String[] ret=new String[2];
			ret[0]=location;
			String fullPath=result.get(0).get("filepath");
			ret[1]=fullPath.substring(fullPath.lastIndexOf("/"),fullPath.length());
			return ret;
		}
		return null;
	}
	public List<String> undeploy(List<Jar> deploys, final String nodeid)
			throws AdminServiceException {
		// Follows the flow of the one-argument undeploy, with these differences. The location
		// entry is put into deployed up front. Non-BASE services are listed for nodeid. The unit
		// is stopped before the kernel is told. The file delete is tried even without a path. The
		// console cache is left alone.
		msg=new StringBuffer();
		if(deploys==null||deploys.size()<1)return null;
		List<String> ret = new ArrayList<String>();
		for(Iterator<Jar> jarIt=deploys.iterator();jarIt.hasNext();){
			final Jar jar=jarIt.next();
			Map<String, Map<Jar, String>> deployed = new HashMap<String, Map<Jar, String>>();
		DBProcessHelper helper=new DBProcessHelper();
		try{
			String location=jar.getLocation();
			String fileName=jar.getFilePath();
			if(location==null){
				throw new AdminServiceException("无法找到部署["+jar+"]所属的容器Location:"+location);
			}
			// Because the entry exists from here on, every exit from this iteration, including
			// continue, leads finally to send a container request for this location, with an empty
			// deploys array if the jar was not recorded.
			deployed.put(location, new HashMap<Jar,String>());
			
			UninstallCompSvc svc=new UninstallCompSvc();
			//数据准备
			  Map<String,String> param=new HashMap<String,String>();
			  String version="0";
			  List<String> servicesList=new ArrayList<String>();
			  if("BASE".equalsIgnoreCase(jar.getContributionType()))
			  {
				  List<String > usedSvcs=new ArrayList<String >();
				  servicesList=ContributionUtil.getSvcListByContrib(jar.getName(),location);
				//判断是否可被删除
					ReferenceUtil refUtil=new ReferenceUtil();
				  for(String baseServiceId:servicesList){
									if(BaseServiceBeanUtil.beUsed(baseServiceId))
									{
										usedSvcs.add(baseServiceId);
									}
									List<AbstractService> list=refUtil.getServiceRef(baseServiceId,location);
									if(list!=null && list.size()>0){
										msg.append("删除部署单元时异常,下列组件正在使用");
										for(AbstractService refBy:list)
										{
											msg.append("<BR>:"+refBy);
										}
										throw new AdminServiceException(msg.toString());
									}
				  }
				  if(usedSvcs.size()>0)
				  {
					    msg.append("删除部署单元时异常,下列服务正在使用");
					  	for(String  baseServiceId :usedSvcs)
					  	{
					  		msg.append(" :"+baseServiceId);
					  	}
						throw new AdminServiceException(msg.toString()); 
				  }
				  
			  }//if
			  else
			  {
				servicesList=ContributionUtil.getSvcListByContrib2(jar.getName(),location,version,nodeid);
				// A unit with no services for this node is skipped without being added to ret.
				if(servicesList!=null&&servicesList.size()>0)
				{
				
					ReferenceUtil refUtil=new ReferenceUtil();
					for(String baseServiceId:servicesList)
					{
						  List<AbstractService> list=refUtil.getServiceRef(baseServiceId,location);
						  boolean flag=true;
						  if(!list.isEmpty()){
							  msg.append("组件正在被以下组件使用:");
							  for(AbstractService obj:list)
							  {
								  //忽略适配器类型的引用
								  if(!obj.getServiceType().equalsIgnoreCase("ADAPTER"))
								  {
									  msg.append("<BR>:"+obj);
									  flag=false;
								    
								  }
							  }
							  
						  }
						  if(!flag){
							  throw new AdminServiceException(msg.toString());
						  }
					}
					// Stops the unit by its jar name at the matching in- or out-location, then
					// refreshes service status, since the type passed is "BUSS".
					stopService(jar.getName(),location,nodeid,"BUSS");
					notifyKernalRemoveService(servicesList);
					HubRouterSvc hubRS=new HubRouterSvc();
					HubRouterBean addressBean=new HubRouterBean();
					for(String servicename :servicesList){
						addressBean.setServicename(servicename);
						hubRS.deleteHubRouter(addressBean);
					}
				}
				else
				{
					continue;
				}

			  }//else

			  ServiceVersionSvc vService=new ServiceVersionSvc();
			  String retMsg=vService.deleteContribution(location,jar.getName(),version);
			  if(!retMsg.equalsIgnoreCase("success")){
				  msg.append(retMsg);
				  ret.add(jar.getName()+" :  "+jar.getLocation());
				  continue;
			  }
			  
				  // There is no null check here; a null path ends in deleteDeployFile's Throwable
				  // catch and is only logged.
				  deleteDeployFile(fileName);
				  
				  if(deployed.get(location)==null) deployed.put(location, new HashMap<Jar,String>());
				  
				  //如果删除成功再删除相关服务优先级和相关服务拨测 如果出现异常不往下执行
				  String svcResult=removeSvcPeriod(servicesList,location,version);
				  if(svcResult!=null){
					  throw new AdminServiceException(svcResult);
				  }
				  boolean priority=removePriority(servicesList);
				  if(!priority){
					  throw new AdminServiceException("删除服务优先级失败。");
				  }
				  
				  removeSvcs1(helper,servicesList,location,version);
				  removeContribution(jar.getName(),version,location,helper);
				  //删除透传设置
					removePassThroughSvcs(servicesList,location);
				  helper.submit();
				  for(String name:servicesList)
				   {
					   param.put(name, jar.getContributionType());
				   }
				   deployed.get(location).put(jar, fileName);
				   svc.uninstall(param, jar.getLocation(), jar.getProjectid());
				   if(log.isInfoEnabled())
					   log.info("卸载部署单元:"+jar);
		}catch(DBException e)
		{
			if(log.isErrorEnabled())
				log.error("删除部署单元时异常 :"+jar,e);
			msg.append("删除部署单元时异常 :"+jar+" "+e.getMessage());
			ret.add(jar.getName()+" :  "+jar.getLocation());
			try {
				helper.rollback(null);
			} catch (DBException e1) {
			}
		} finally
		{
			try {
				helper.close();
			} catch (DBException e) {
				if(log.isErrorEnabled()) log.error(e,e);
			}
			List<String> failed=notifyServer(deployed);
			if(failed!=null&&!failed.isEmpty()) ret.add(jar.getName()+" :  "+jar.getLocation());
		}
		}
		 
		 return ret;
	}
	
	

	/**
	 * Checks the out-location first, then the in-location; a location matching neither stops
	 * nothing. The status refresh runs only for the exact type "BUSS".
	 */
	private void stopService(final String serviceName, final String location,final String nodeid,final String curSvcType) throws AdminServiceException{
		final String name=serviceName;
		List<String> inService=new ArrayList<String>();
		List<String> outService=new ArrayList<String>();
		if(GlobalParam.getInstance().getCurOutLoc().equals(location))
			outService.add(name);
		else if(GlobalParam.getInstance().getCurInLoc().equals(location))
			inService.add(name);
		if(inService.size()>0) stopSvcs(inService,GlobalParam.getInstance().getCurInLoc());
		if(outService.size()>0) stopSvcs(outService,GlobalParam.getInstance().getCurOutLoc());
		if(	isBusiSvc(curSvcType))
			ServiceStatusMng.getInstance().refresh();
	}

	public boolean isBusiSvc(String curSvcType) {
		boolean isBusi="BUSS".equals(curSvcType);
		return isBusi;
	}
	
	/**
	 * Joins the names with commas and drops the trailing one: ["A","B"] gives "A,B". Null or empty
	 * input returns null without sending anything.
	 */
	public byte[] stopSvcs(List<String> svc,String location) throws AdminServiceException
	{
		if(svc==null||svc.size()<1) return null;
		StringBuffer sb=new StringBuffer();
		for(String svcname:svc)
		{
			sb.append(svcname);
			sb.append(",");
		}
		String svcs = null;
        if(sb.toString().endsWith(",")){
            svcs = sb.toString().substring(0, sb.toString().length()-1);
        }else{
            svcs = sb.toString();
        }
        return _stopSvcs(svcs,location);
	}

	  /**
	   * Sends the comma list as UTF-8 bytes with sub type STOP_SVCS to location, or to the current
	   * out-location when it is null. Any non-null reply is returned unchecked; no reply or an
	   * encoding failure throws AdminServiceException.
	   */
	  private byte[] _stopSvcs(String reqList,String location) throws AdminServiceException
	  {
		  //构造ESBMessage
		  if("".equals(reqList.toString().trim())) return null;
		  Properties prop = new Properties();
		  prop.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
		  if(location==null)
		  location = GlobalParam.getInstance().getCurOutLoc();
		  prop.setProperty("MXSD_DISTINCT_TO",location);
		  prop.setProperty("MXSD_ADMIN_SUB_TYPE","STOP_SVCS");  

		  try{
			  byte[] ret = ManagerFactory.getManager().process(reqList.toString().getBytes("utf-8"),prop);
			  if(ret!=null){
				  return ret;
			  }

		  }catch(UnsupportedEncodingException e){
			  if(log.isErrorEnabled()) log.error(e,e);
		  }
		  throw new AdminServiceException("停止服务失败");
	  }
}
