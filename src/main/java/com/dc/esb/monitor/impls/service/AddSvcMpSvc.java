/*
 * Registers service mappings. doService takes each bean in order and calls addConfig, then
 * execute. addConfig adds a mapping struct, with the service's address settings nested inside it,
 * to the "SVMPList" array of the shared cd field. execute writes business-service and group rows
 * through DBProcessHelper, then registers a service route if the bean's location has none.
 * doNotifyKernal packs that same cd into an ADD_SVMP admin message for the kernel location.
 * Failures are collected in msg for getMessage instead of being thrown.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.GroupBean;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.beans.ServiceMappingBean;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.SvcMPBeanUtil;
import com.dc.esb.monitor.interfaces.IPageService;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.config.beans.Service;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IPAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AddSvcMpSvc implements IPageService{
	private static final MyLog log = MyLogHelper.getFactory().getLog(AddSvcMpSvc.class);
	private CompositeData cd;
	/**
	 * Group names whose session count has already been emitted. It is never cleared, so it spans
	 * every doService call on this instance.
	 */
	private List<String> hasRegGroupSet;
	/**
	 * Collects failure and debug text, each entry prefixed with "\r". It is never reset, so
	 * getMessage returns the text from all calls made so far.
	 */
	private StringBuffer msg = new StringBuffer();
	/**
	 * Optional override that execute copies onto each bean before writing its rows. It stays null
	 * unless setLocation is called first.
	 */
	private String location;
	
	
	public AddSvcMpSvc()
	{
		hasRegGroupSet = new ArrayList<String>();
	}
	
	/**
	 * A failure in one bean, whether reported by execute or thrown, is logged and recorded, and
	 * the loop moves on to the next bean. The method returns true even if every bean failed, so
	 * callers must inspect getMessage.
	 */
	public boolean doService(List<ServiceMappingBean> input) {
		// A fresh CompositeData on every call, so a later pack only holds the beans from this
		// call.
		cd = new CompositeData();
		for (int i = 0; i < input.size(); i++) {
			Object obj = input.get(i);
			// The list is typed, so this check only filters out null entries, and those are
			// skipped without any message.
			if(obj instanceof ServiceMappingBean){
				try {
					addConfig((ServiceMappingBean) obj,cd);//Map Config
					boolean isSuccess = execute((ServiceMappingBean)obj);
					if (!isSuccess){
						if (log.isWarnEnabled()){
							log.warn("服务映射记录失败:" + ((ServiceMappingBean) obj).getService().getName());
						}
						msg.append("\r服务映射记录失败:" + ((ServiceMappingBean) obj).getService().getName());
					}
				} catch (Throwable th) {
					if (log.isWarnEnabled()) {
						log.warn("服务映射记录失败:" + obj,th);
					}
					msg.append("\r服务映射记录失败:" + obj);
				}
			}
		}
		return true;
	}
	
	/**
	 * Only node types other than 4 at the current out location trigger the kernel call. The reply
	 * is unpacked into a ResultData solely to log its message, and a null reply is ignored.
	 */
	private void doNotify() {
		//xxx 是否需要根据local 和 target location 来判断
		if (needService(GlobalParam.getInstance().getCurOutLoc()))
		{
			if (log.isDebugEnabled()){
				log.debug("通知核心路由添加配置");
			}
			byte[] ret = doNotifyKernal();
			if (ret != null){
				NewConvertUtil util = new NewConvertUtil();
				CompositeData cd = util.unpack(ret);
				ResultData rd = new ResultData(cd);
				if (log.isDebugEnabled()){
					log.debug("核心路由响应:"+rd.getResultMsg());
				}
			}
		}
	}
	/**
	 * The three properties mark the payload as an ADD_SVMP admin message addressed to the current
	 * kernel location. The body comes from getRequest and is null if doService has not run.
	 */
	private byte[] doNotifyKernal() {
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_SVMP");
		prop.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurKernelLoc());
		return ManagerFactory.getManager().process(getRequest(), prop);
	}
	
	private byte[] getRequest() {
		if (cd != null){
			NewConvertUtil util = new NewConvertUtil();
			return util.pack(cd);
		}
		return null;
	}
	/**
	 * If the bean lacks a Service, one is looked up by the bean's name and stored back on the
	 * bean, so the later execute call sees it too. The SVMPList array is created on the first bean
	 * and appended to for later ones.
	 */
	public void addConfig(ServiceMappingBean bean,CompositeData cd) {
		CompositeData sm = new CompositeData();//Service Mapping 1
		CompositeData svc = new CompositeData();//Service 2
		if (bean.getService() == null)
		{			
			bean.setService(new SvcMPBeanUtil().getBeanByID(bean.getName()).getService());
		}
		Field name = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field category = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field type = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field methodname = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));//MethodName
		Field isArg = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));//isArg
		
		name.setValue(bean.getService().getName());
		category.setValue(bean.getCategory());
		methodname.setValue(bean.getMethodName());
		// Sent as the text "true" or "false".
		isArg.setValue(String.valueOf(bean.isArg()));
		type.setValue(bean.getServiceType());
		sm.addField("name", name);
		sm.addField("category", category);
		sm.addField("methodname", methodname);
		sm.addField("isarg", isArg);
		sm.addField("type", type);
		
		svc = addServiceConfig(bean);
		if (cd.getArray("SVMPList") == null){
			cd.addArray("SVMPList", new Array());
		}
		sm.addStruct("servicein", svc);
		cd.getArray("SVMPList").addStruct(sm);
	}
	
	private boolean needService (String location){
		if (DBProcessHelper.getNodeType(location) != 4)
			return true;
		return false;
	}
	
	/**
	 * Without an address, the method logs the problem, records it in msg and returns null. With an
	 * address, it fills in the queue name, session count, delivery mode and node id. PAddress
	 * instances also supply the JNDI and connection-factory settings.
	 */
	private CompositeData addServiceConfig(ServiceMappingBean svcMpBean) {
		Service svcBean = svcMpBean.getService();
		CompositeData svc = new CompositeData();
		Field addressID = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field queueueName = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field sessionCount = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field deliveryMode = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field factory = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field couFactory = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field providerUrl = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field nodeid = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		
		Field locationDepend = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field bm = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		
		IPAddress address = svcBean.getAddress();
		if (address != null) {
			addressID.setValue(address.getID());
			queueueName.setValue(address.getName());
			//只有非分区配置 该Group是否已经配置
			//xxx是否应判断configInDefaultPartition
			if (!(GroupBeanUtil.inGroup(svcBean.getName(), GlobalParam.getInstance().getCurOutLoc()))
					&& (svcMpBean.getCategory()==null || "".equals(svcMpBean.getCategory()))){
				//xxx是否应判断是否为默认地址
				if (isDefault(address.getID(), GlobalParam.getInstance().getCurOutLoc()))
					sessionCount.setValue(String.valueOf(0));
				else
					sessionCount.setValue(String.valueOf(svcBean.getSessionCount()));
			}else{
				// Here the category acts as the group name. Only the first mapping seen for a
				// group gets the service's session count, and later ones get 0. Example: two
				// mappings in category G with a session count of 5 yield 5, then 0.
				String groupName = svcMpBean.getCategory();
				if (hasRegGroup(groupName)){
					sessionCount.setValue(String.valueOf(0));
				}
				else{
					sessionCount.setValue(String.valueOf(svcBean.getSessionCount()));
					hasRegGroupSet.add(groupName);
				}
			}
			deliveryMode.setValue(svcBean.getDeliveryMode());
			nodeid.setValue(svcBean.getNodeId());
			// For any other address type, these five fields are still added below, just with no
			// value set.
			if (address instanceof PAddress) {
				factory.setValue(((PAddress) address).getJNDIContextFactory());
				providerUrl.setValue(((PAddress) address).getProviderURL());
				couFactory.setValue(((PAddress) address).getQueueConnFactory());
				locationDepend.setValue(((PAddress) address).getLocationDepend());
				bm.setValue(((PAddress) address).isBatchMessage()+"");
			}
			svc.addField("addressID",addressID);
			svc.addField("queueName",queueueName);
			
			svc.addField("sessionCount",sessionCount);
			String dm = svcBean.getDeliveryMode();
			// "1" maps to PERSISTENT and "2" to NON_PERSISTENT. Any other value, such as
			// "PERSISTENT", passes through unchanged.
			if (dm != null && (dm.equalsIgnoreCase("1") || dm.equalsIgnoreCase("2"))){
				if (dm.equalsIgnoreCase("1"))
					dm = "PERSISTENT";
				else
					dm = "NON_PERSISTENT";
				deliveryMode.setValue(dm);
			}else{
				deliveryMode.setValue(svcBean.getDeliveryMode());
			}
			svc.addField("deliveryMode",deliveryMode);
			svc.addField("nodeid",nodeid);
			svc.addField("factory",factory);
			svc.addField("providerUrl",providerUrl);
			svc.addField("conFactory",couFactory);
			svc.addField("locationDepend",locationDepend);
			svc.addField("isBatchMessage",bm);			
			return svc;
		}else{
			if (log.isWarnEnabled()){
				log.warn("服务未指定地址");
			}
			msg.append("\r服务未指定地址:" + svcBean.getName());
			return null;
		}
	}
	
	/**
	 * True when the ID equals the default inbound address of the location.
	 */
	private boolean isDefault(String inAddrId, String location) {
		return LocationUtil.getDefaultIn(location).getID()
				.equals(inAddrId);
	}
	
	/**
	 * A group whose configuration counts as the default one for the current out location is also
	 * recorded, so repeat calls skip the database lookup.
	 */
	private  boolean hasRegGroup(String groupName){
		if (hasRegGroupSet.contains(groupName)){
			return true;
		}
		if (isDefualtConfig(groupName,GlobalParam.getInstance().getCurOutLoc())){
			hasRegGroupSet.add(groupName);
			return true;
		}
		return false;
	}
	
	/**
	 * False when the group is unknown or when shouldBeSPartition reports a mismatch.
	 */
	private boolean isDefualtConfig(String groupName, String curOutLoc) {
		GroupBean gb = GroupBeanUtil.getGroup(groupName);
		if (gb == null || shouldBeSPartition(null, gb.getInAddressID(), gb.getOutAddressID(), 
				GlobalParam.getInstance().getCurOutLoc()))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Runs the "getCom" query for the location and inspects only the first row. If both address
	 * IDs match that row, ignoring case, the result is false; otherwise it is true. With no rows
	 * or a DBException, the result stays false.
	 */
	private boolean shouldBeSPartition(String svcId, String inId, String outId, String curOutLoc) {
		String sql = "getCom";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("location", curOutLoc);
		boolean flag = false;
		try {
			List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(
					sql, param));
			Iterator iterator  = rest.iterator();
			if(iterator.hasNext()) {
				Map<String,String> item = (Map<String,String>)iterator.next();
				if (inId.equalsIgnoreCase(item.get("inaddressid")) 
						&& outId.equalsIgnoreCase(item.get("outaddressid"))){
					return false;
				}else{
					return true;
				}
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return flag;
	}
	
	@Override
	public String getMessage() {
		return msg.toString();
	}
	
	/**
	 * Returns false when the bean has no Service, when a PROXY type has no proxyservices row, or
	 * when route registration returns null. A database failure in the business-service step is
	 * only recorded, and the route step still runs.
	 */
	private boolean execute(ServiceMappingBean obj) {
		ServiceMappingBean bean = obj;
		if (location != null){
			bean.setLocation(location);
		}
		if (bean.getService() != null) {
			Service svc = bean.getService();
			//1.添加到业务服务信息表或者修改业务信息表
			
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("serviceid", svc.getName());
			param.put("category", bean.getCategory());
			param.put("methodname", bean.getMethodName());
			param.put("isarg", bean.isArg());
			param.put("location", bean.getLocation()); 
			param.put("hubnodeid", FacesUtils.getCurrentNode());
			param.put("projectid", svc.getProjectid()==null?"":svc.getProjectid());

			String sql = "";
			DBProcessHelper helper = new DBProcessHelper();
			if (!"PROXY".equalsIgnoreCase(bean.getServiceType())) {					
				// The existence test is keyed by the mapping bean's name, while the written row's
				// serviceid is the service's name.
				if (!DBProcessHelper.hasExist("serviceid", obj.getName(),
						"bussservices")) {
					// 添加到业务服务表
					sql = "addBussSvc";
				} else {
					// 更新业务服务表
					sql = "updateBussSvc";
				}
				String sql1 = null;
				// A client-supplied group goes through updateGroup01 with the extra "groupname"
				// parameter, and an empty or null group uses updateGroup02.
				if (bean.getGroup() != null && !"".equalsIgnoreCase(bean.getGroup())) {
					// 根据客户端传来的组id更新服务组
					sql1 = "updateGroup01";
					param.put("groupname", bean.getGroup());
				} else {
					// 更新服务组
					sql1 = "updateGroup02";
				}
				// Both statements are queued and submitted together, so a failure leads to a
				// rollback of the whole batch.
				try {
					helper.addBatch(new DBGhost(sql, param));
					helper.addBatch(new DBGhost(sql1, param));
					helper.submit();
				} catch (DBException e) {
					if (log.isWarnEnabled()) {
						log.warn("保存服务映射信息失败:" + bean.getService().getName(), e);
					}
					msg.append("\r保存服务映射信息失败:" + bean.getService().getName());
					try {
						helper.rollback(null);
					} catch (Exception e1) {
						if (log.isErrorEnabled()) {
							log.error(e1, e1);
						}
					}
				} finally {
					// Closing runs on both paths, so the helper is never left open after this
					// block.
					try {
						helper.close();
					} catch (DBException e) {
						if (log.isErrorEnabled()) {
							log.error(e, e);
						}
					}
				}
			} else if ("PROXY".equalsIgnoreCase(bean.getServiceType())
					&& (!DBProcessHelper.hasExist("serviceid", obj
							.getName(), "proxyservices"))) {
				// 不允许添加没有映射的代理服务到服务实例表中
				if (log.isWarnEnabled()) {
					log.warn("未找到代理服务配置:" + bean.getService().getName());
				}
				msg.append("\r未找到代理服务配置:" + bean.getService().getName());
				return false;
			}

			// 2.添加到服务实例表中
			List<Map<String,String>> result = new ArrayList<Map<String,String>>();
			// Route registration is skipped when a route for this service name already exists at
			// the bean's location.
			if (!ServiceUtil.hasSvcRouteExists(bean.getService().getName(), bean.getLocation())) {
				RegServiceSvc addSvc = new RegServiceSvc();
				result = addSvc.add(svc,bean.getLocation());
				// The route result reaches msg only when debug logging is enabled.
				if(log.isDebugEnabled()){
					log.debug("添加服务路由信息:"+result);
					msg.append("\r添加服务路由信息:"+result);
				}
				if (result == null) {
					if (log.isDebugEnabled()) {
						log.debug("无法注册服务映射关系[注册服务路由信息失败]:" + bean);
					}
					msg.append("\r无法注册服务映射关系[注册服务路由信息失败]:" + bean);
					return false;
				}
			}
			return true;
		} else {
			if (log.isWarnEnabled()) {
				log.warn("未指定有效的Service:" + bean);
			}
			msg.append("\r未指定有效的Service:" + bean);
			return false;
		}
	}
	
	/**
	 * Must be called before doService to affect the beans that execute handles.
	 */
	public void setLocation(String location)
	{
		this.location = location;
	}
}
