/*
 * Publishes a batch of services to the bus. doSubbmit hands each value in the caller's map to
 * dispatch, which stores it in a field. proccess then runs the steps in a fixed order: register in
 * and out adapters, notify the kernel of routes, create or update service partitions and
 * mailboxes, write out-container service mappings, bind protocols and record the service in
 * ConsoleCache. The steps share the fields filled by dispatch, and most database and container
 * work targets the current out location taken from GlobalParam. Failures are not thrown back; they
 * are logged or appended to a shared buffer that callers read through getMessage, since doSubbmit
 * always returns true. The overloads taking a nodeid repeat the same steps but address the kernel
 * notification, the hub node column, protocol binding and the cache key to that node.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.CompositeData;
import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.beans.GroupBean;
import com.dc.esb.monitor.impls.beans.ProtocolMapping;
import com.dc.esb.monitor.impls.beans.ServiceMappingBean;
import com.dc.esb.monitor.impls.beans.ServiceProtocolMapping;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.util.ChannelUtil;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.interfaces.IServiceProtocolMapping;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.config.beans.Service;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * 发布服务：增加适配器、通知添加路由信息、增加服务分区、增加服务映射、绑定协议。
 * 在协调者{@link #doSubbmit(Map)}参数中，取出来，执行相关的操作。
 * 执行的顺序在{@link #doSubbmit(Map)}依次实现
 * 
 */
public class SubmitSvc {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			SubmitSvc.class);
	/**
	 * These key constants are matched case-insensitively by dispatch. SERVICE_NAME is not among
	 * the keys it matches, so a value under it only produces a warning.
	 */
	public static final String SVC_MAPPINGS = "SVC_MAPPING";
	public static final String ADAPTERS = "ADAPTERS";
	public static final String JAR_FILE = "JAR_FILE";
	public static final String DEPLOY_NAME = "DEPLOY_NAME";
	public static final String CHANNEL_LIST = "CHANNEL_LIST";
	public static final String BIND_LIST = "BINDING_LIST";
	public static final String SERVICE_NAME = "SERVICE_NAME";

	/**
	 * Collects human-readable failure text from every step. It is recreated at the start of each
	 * doSubbmit call and read by getMessage.
	 */
	private StringBuffer message;
	@SuppressWarnings("unused")
	private File jarFile;
	private String deployName;
	/**
	 * proccess clears this as soon as it sees any adapter of type "in", and while it is false no
	 * service mappings are written for the out container. Nothing in this class sets it back to
	 * true, so the value carries over to later calls on the same instance.
	 */
	private boolean isOutContainer = true;
	
	/**
	 * Lists handed in through dispatch under SVC_MAPPING, ADAPTERS and CHANNEL_LIST; proccess
	 * iterates all three.
	 */
	private List<ServiceMappingBean> sm;
	private List<DataAdapterBean> dab;
	private List<ChannelBean> cb;

	/**
	 * getLocation overwrites this with the current out location every time it runs, so a value
	 * given through setLocation lasts only until the next getLocation call.
	 */
	private String location;
	private String serviceName;
	
	/**
	 * Group names whose session count has already been assigned during the current doSubbmit call,
	 * so later channels of the same group register with a count of 0. It also caches groups found
	 * to match the default configuration.
	 */
	private List<String> hasRegGroupSet;
	
	/**
	 * Protocols to bind for each service name, supplied under BINDING_LIST and read by the
	 * protocol step of proccess.
	 */
	private Map<String, List<Protocol>> bindList;

	/**
	 * While iterating, values are only stored, so the order of keys in the map does not matter and
	 * all work happens afterwards in proccess. Read getMessage for failures, because the return
	 * value is always true.
	 */
	public boolean doSubbmit(Map<String, Object> params) {
		this.hasRegGroupSet = new ArrayList<String>();
		this.message = new StringBuffer();
		if (params != null && params.size() > 0) {
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				dispatch(key, params.get(key));
			}
		}
		
		// proccess is passed the fields, so a key absent from params leaves whatever value an
		// earlier call on this instance stored.
		proccess(dab, sm, cb);
		
		return true;
	}
	
	/**
	 * Works like the one-argument form, except that the processing steps are directed at the given
	 * node.
	 */
	public boolean doSubbmit(Map<String, Object> params, String nodeid) {
		this.hasRegGroupSet = new ArrayList<String>();
		this.message = new StringBuffer();
		if (params != null && params.size() > 0) {
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				dispatch(key, params.get(key));
			}
		}
		
		proccess(dab, sm, cb, nodeid);
		
		return true;

	}

	/**
	 * The casts are unchecked, so a value of the wrong type under a known key fails with
	 * ClassCastException here. Unrecognized keys are logged at warn level and otherwise ignored.
	 */
	private void dispatch(String key, Object object) {
		if (SVC_MAPPINGS.equalsIgnoreCase(key)) {
			submitSm((List<ServiceMappingBean>) object);
		} else if (ADAPTERS.equalsIgnoreCase(key)) {
			submitAdapters((List<DataAdapterBean>) object);
		} else if (JAR_FILE.equalsIgnoreCase(key)) {
			jarFile = (File) object;
		} else if (CHANNEL_LIST.equalsIgnoreCase(key)) {
			submitChannels((List<ChannelBean>) object);
		} else if (DEPLOY_NAME.equalsIgnoreCase(key)) {
			deployName = (String) object;
		}
		else if(BIND_LIST.equalsIgnoreCase(key)){
			bindList = (Map<String, List<Protocol>>) object;
		}
		else if (log.isWarnEnabled()) {
			log.warn("未处理提交数据:" + key);
		}
	}

	private void submitChannels(List<ChannelBean> object) {
		cb = object;
	}

	private void submitSm(List<ServiceMappingBean> list) {
		sm = list;
	}

	private void submitAdapters(List<DataAdapterBean> list) {
		this.dab = list;
	}

	/**
	 * Runs the publish steps in order, and each service used appends its own message text. No step
	 * is made conditional on the outcome of an earlier one.
	 */
	private void proccess(List<DataAdapterBean> dab,
			List<ServiceMappingBean> sm, List<ChannelBean> cb) {
		
		Map<String, ServiceMappingBean> smMap = new HashMap<String, ServiceMappingBean>();
		// chMap lets the mapping and protocol steps find a channel by service name; if two
		// channels share a name, the later one wins.
		Map<String, ChannelBean> chMap = new HashMap<String, ChannelBean>();
		List<String> svcNames = new ArrayList<String>();
		for (ChannelBean chBean : cb) {
			svcNames.add(chBean.getName());
			chMap.put(chBean.getName(), chBean);
		}

		for(ServiceMappingBean smBean:sm){
			smMap.put(smBean.getName(), smBean);
		}
		
		//直接转发方式，生成服务映射bean
		if(sm == null || sm.size() == 0){
			// When no mappings were given, merge builds one PROXY mapping per channel, so the
			// out-container step below still has entries to write.
			sm = new ArrayList<ServiceMappingBean>();
			merge(cb, sm);
		}
		
		//初始化参数，提出内外adapter
		List<DataAdapterBean> out = new ArrayList<DataAdapterBean>();
		List<DataAdapterBean> in = new ArrayList<DataAdapterBean>();
		List<ServiceMappingBean> outSM = new ArrayList<ServiceMappingBean>();
		// Adapter types compare case-insensitively, and types other than in or out are dropped.
		// One "in" adapter is enough to clear isOutContainer for the rest of the run.
		for (DataAdapterBean bean : dab) {
			if (bean.getAdapterType().equalsIgnoreCase("in")) {
				in.add(bean);
				isOutContainer = false;
			} else if (bean.getAdapterType().equalsIgnoreCase("out"))
				out.add(bean);

		}
		// Out adapters are registered at the current out location and in adapters at the current
		// in location, each through its own AddAdapterSvc.
		if (out.size() > 0) {
			AddAdapterSvc svc = new AddAdapterSvc();
			svc.setLocation(GlobalParam.getInstance().getCurOutLoc());
			svc.doService(out);
			message.append(svc.getMessage());
			
		}
		if (in.size() > 0) {
			AddAdapterSvc svc = new AddAdapterSvc();
			svc.setLocation(GlobalParam.getInstance().getCurInLoc());
			svc.doService(in);
			message.append(svc.getMessage());
		}

		// 通知内核添加路由信息
		ChannelSvc scv = new ChannelSvc();
		CompositeData body = scv.getRequest(cb);
		// The reply map is keyed by the notified target. Each reply that ESBNotifyHelper does not
		// judge successful adds a failure line naming that target, and processing continues.
		Map<String, byte[]> result = scv.doNotifyKernal(body);
		Iterator<String> iterator = result.keySet().iterator();
		while (iterator.hasNext()) {
			String next = iterator.next();
			byte[] msg = result.get(next);
			if (!ESBNotifyHelper.isSuccess(msg)) {
				message.append("通知 [" + next + "] 路添加路由信息失败");
			}
		}
		
		// 关于服务分区包一层
		if (cb != null && cb.size() > 0) {
			// Maps each service name to its mapping category. addSvcPartition treats any non-null
			// entry, even an empty string, as registration by group.
			Map<String, String> byGroup = new HashMap<String, String>();
			for (ServiceMappingBean bean : sm) {
				byGroup.put(bean.getName(), bean.getCategory());
			}
			addSvcPartition(cb, "SERVICE",byGroup);
		}
		
		// This loop only runs when no in adapter was seen, and only BUSS or PROXY mappings pass. A
		// mapping whose Service has no address is rebuilt with the in-address of the channel of
		// the same service name, so that channel must be present in chMap.
		for(ServiceMappingBean bean : sm){
			if(isOutContainer){//只对out容器，容器类型proxy或buss进行配置入db
				if(!("BUSS".equalsIgnoreCase(bean.getServiceType())
					|| "PROXY".equalsIgnoreCase(bean.getServiceType()))){
					continue;
				}
				if(bean.getService() != null){//拼接in地址
					if(bean.getService().getAddress() == null){
						Service svc = bean.getService();
						bean.setService(new Service(svc.getName(), DBProcessHelper.getAddrByID(chMap.get(svc.getName()).getIn()), svc.getSessionCount(), svc.getDeliveryMode(), svc.getNodeId(), svc.getProjectid()));
					}
				}
				outSM.add(bean);
			}
		}
		
		//添加服务映射：用于out容器配置入db
		if(outSM.size() >0){
			AddSvcMpSvc svc = new AddSvcMpSvc();
			svc.setLocation(GlobalParam.getInstance().getCurOutLoc());
			svc.doService(outSM);
			message.append(svc.getMessage());
		}
		
		if (svcNames != null && !svcNames.isEmpty()) {
			ProtocolBindSvc svc = new ProtocolBindSvc();
			ProtocolManager manager = ProtocolManager.getInstance();

			// getLocation itself reloads the field from GlobalParam, so after this check location
			// holds the current out location.
			if (getLocation() == null) {
				this.setLocation(null);
			}
			
			Map<String, List<Protocol>> bindList = new HashMap<String, List<Protocol>>();
		
			for(String key : svcNames){
				String version = "0";			
				
				if(version != null){
					// Reads the BINDING_LIST field, not the local map declared above. Existing
					// SERVICE binds for the name are released before new ones are made, so a
					// service listed with no protocols ends this step with nothing bound by it.
					List<Protocol> protocols = this.bindList.get(key);
					svc.releaseBinds(key, location,"SERVICE");
					IServiceProtocolMapping map = new ServiceProtocolMapping();
					map.setBindType("SERVICE");
					map.setServiceId(key);
					// The flow id comes from the adapter template of the channel with this service
					// name.
					map.setFlowId(chMap.get(key).getAdapterTemplate());
					
					if(protocols != null && protocols.size() > 0)
						for(int i = 0; i < protocols.size(); i++){
							IProtocolMapping request = new ProtocolMapping();
							request.setProtocolId(protocols.get(i).getId());
							request.setLocation(location);
							request.setSType("SERVICE");
							request.setVersion("0");
							request.setServiceId(key);
							// Position in the list decides direction: for protocols [P1, P2, P3],
							// P1 is mapped as request, and P2 and P3 as response.
							if(i == 0)
								request.setMapType("request");
							else
								request.setMapType("response");
							map.addMapping(request);
							svc.bind(request);
							
						}
					// The mapping is pushed for update even when it holds no protocols. The
					// project name is taken from the first channel, and a failed container
					// notification is only logged.
					manager.pushItem(map, location, "update");
					manager.setProjectName(cb.get(0).getProjectid());
					if(!manager.doNotifyContainer())
						log.error("更新协议失败:启动协议失败");
				}
			}
			// Records the first mapping's name under the current console node and its service
			// type; node N1 with a PROXY mapping gives the key "N1#PROXY".
			String key = FacesUtils.getCurrentNode() + "#"
					+ sm.get(0).getServiceType();
			ConsoleCache.getInstance().add(key, sm.get(0).getName());
		}

	}
	
	/**
	 * Same steps as the three-argument proccess, except that the kernel notification, the
	 * partition hub node, protocol binding and the cache key use nodeid.
	 */
	private void proccess(List<DataAdapterBean> dab,
			List<ServiceMappingBean> sm, List<ChannelBean> cb, String nodeid) {
		
		Map<String, ServiceMappingBean> smMap = new HashMap<String, ServiceMappingBean>();
		Map<String, ChannelBean> chMap = new HashMap<String, ChannelBean>();
		List<String> svcNames = new ArrayList<String>();
		for (ChannelBean chBean : cb) {
			svcNames.add(chBean.getName());
			chMap.put(chBean.getName(), chBean);
		}

		for(ServiceMappingBean smBean:sm){
			smMap.put(smBean.getName(), smBean);
		}
		
		//直接转发方式，生成服务映射bean
		if(sm == null || sm.size() == 0){
			sm = new ArrayList<ServiceMappingBean>();
			merge(cb, sm);
		}
		
		//初始化参数，提出内外adapter
		List<DataAdapterBean> out = new ArrayList<DataAdapterBean>();
		List<DataAdapterBean> in = new ArrayList<DataAdapterBean>();
		List<ServiceMappingBean> outSM = new ArrayList<ServiceMappingBean>();
		for (DataAdapterBean bean : dab) {
			if (bean.getAdapterType().equalsIgnoreCase("in")) {
				in.add(bean);
				isOutContainer = false;
			} else if (bean.getAdapterType().equalsIgnoreCase("out"))
				out.add(bean);

		}
		if (out.size() > 0) {
			AddAdapterSvc svc = new AddAdapterSvc();
			svc.setLocation(GlobalParam.getInstance().getCurOutLoc());
			svc.doService(out);
			message.append(svc.getMessage());
			
		}
		if (in.size() > 0) {
			AddAdapterSvc svc = new AddAdapterSvc();
			svc.setLocation(GlobalParam.getInstance().getCurInLoc());
			svc.doService(in);
			message.append(svc.getMessage());
		}

		// 通知内核添加路由信息
		ChannelSvc scv = new ChannelSvc();
		CompositeData body = scv.getRequest(cb);
		// Only the given node is notified, and its replies are checked the same way as above.
		Map<String, byte[]> result = scv.doNotifyKernal(body, nodeid);
		Iterator<String> iterator = result.keySet().iterator();
		while (iterator.hasNext()) {
			String next = iterator.next();
			byte[] msg = result.get(next);
			if (!ESBNotifyHelper.isSuccess(msg)) {
				message.append("通知 [" + next + "] 路添加路由信息失败");
			}
		}
		
		// 关于服务分区包一层
		if (cb != null && cb.size() > 0) {
			Map<String, String> byGroup = new HashMap<String, String>();
			for (ServiceMappingBean bean : sm) {
				byGroup.put(bean.getName(), bean.getCategory());
			}
			addSvcPartition(cb, "SERVICE",byGroup,nodeid);
		}
		
		for(ServiceMappingBean bean : sm){
			if(isOutContainer){//只对out容器，容器类型proxy或buss进行配置入db
				if(!("BUSS".equalsIgnoreCase(bean.getServiceType())
					|| "PROXY".equalsIgnoreCase(bean.getServiceType()))){
					continue;
				}
				if(bean.getService() != null){//拼接in地址
					if(bean.getService().getAddress() == null){
						Service svc = bean.getService();
						bean.setService(new Service(svc.getName(), DBProcessHelper.getAddrByID(chMap.get(svc.getName()).getIn()), svc.getSessionCount(), svc.getDeliveryMode(), svc.getNodeId(), svc.getProjectid()));
					}
				}
				outSM.add(bean);
			}
		}
		
		//添加服务映射：用于out容器配置入db
		if(outSM.size() >0){
			AddSvcMpSvc svc = new AddSvcMpSvc();
			svc.setLocation(GlobalParam.getInstance().getCurOutLoc());
			svc.doService(outSM);
			message.append(svc.getMessage());
		}
		
		if (svcNames != null && !svcNames.isEmpty()) {
			ProtocolBindSvc svc = new ProtocolBindSvc();
			ProtocolManager manager = ProtocolManager.getInstance();

			if (getLocation() == null) {
				this.setLocation(null);
			}
			
			Map<String, List<Protocol>> bindList = new HashMap<String, List<Protocol>>();
		
			for(String key : svcNames){
				String version = "0";			
				
				if(version != null){
					List<Protocol> protocols = this.bindList.get(key);
					svc.releaseBinds(key, location,"SERVICE");
					IServiceProtocolMapping map = new ServiceProtocolMapping();
					map.setBindType("SERVICE");
					map.setServiceId(key);
					map.setFlowId(chMap.get(key).getAdapterTemplate());
					
					if(protocols != null && protocols.size() > 0)
						for(int i = 0; i < protocols.size(); i++){
							IProtocolMapping request = new ProtocolMapping();
							request.setProtocolId(protocols.get(i).getId());
							request.setLocation(location);
							request.setSType("SERVICE");
							request.setVersion("0");
							request.setServiceId(key);
							if(i == 0)
								request.setMapType("request");
							else
								request.setMapType("response");
							map.addMapping(request);
							// The bind is made on the given node.
							svc.bind(request, nodeid);
							
						}
					manager.pushItem(map, location, "update");
					manager.setProjectName(cb.get(0).getProjectid());
					if(!manager.doNotifyContainer())
						log.error("更新协议失败:启动协议失败");
				}
			}

			// The cache key uses the given node rather than the current console node.
			String key = nodeid + "#" + sm.get(0).getServiceType();
			ConsoleCache.getInstance().add(key, sm.get(0).getName());
		}

	}

	/**
	 * Appends to the caller's list one PROXY ServiceMappingBean per channel. Each wraps a Service
	 * built from the channel's name, the address found for its in-address ID, its session count,
	 * description, node and project. The additions reach the caller only through a non-null list,
	 * which proccess supplies by passing a new one.
	 */
	private void merge(List<ChannelBean> cbList,
			List<ServiceMappingBean> sm2) {
		if(sm2 == null && cbList != null && cbList.size() > 0){
			sm2 = new ArrayList<ServiceMappingBean>(cbList.size());
		}
		
		for(ChannelBean cb : cbList){
			Service svc = new Service(cb.getName(), DBProcessHelper.getAddrByID(cb.getIn()), cb.getSessioncount(), cb.getDesc(), cb.getNodeid(),  cb.getProjectid());
			ServiceMappingBean smb = new ServiceMappingBean(svc, "PROXY", "", "","");
			sm2.add(smb);
		}
	}

	/**
	 * 查询当前位置的默认配置，入/出地址与之不同则为true，
	 * 否则为false
	 * 
	 */
	private boolean shouldBeSPartition(String svcId, String inId,
			String outId, String curOutLoc1) {
		// Only the first row of the named query for the location is used. With no rows, or when
		// the query throws DBException, the result is false; svcId is not consulted.
		String sql = "getCom";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("location", curOutLoc1);
		Iterator iter;
		boolean flag = false;
		try {
			List<Map<String, String>> rest = DBProcessHelper
					.execute(new DBGhost(sql, param));
			iter = rest.iterator();
			if (iter.hasNext()) {
				Map<String, String> item = (Map<String, String>) iter.next();
				// Example: defaults in=A and out=B; passing A and C gives true because the out IDs
				// differ. Comparisons ignore case.
				flag = !inId.equalsIgnoreCase(item.get("inaddressid"))
						|| !outId.equalsIgnoreCase(item.get("outaddressid"));
			}
		} catch (DBException e) {
			if (log.isErrorEnabled())
				log.error(e, e);
		}
		return flag;
	}

	/**
	 * 判断服务分区是否为容器中默认配置
	 * @param groupName
	 * 
	 * @see #shouldBeSPartition(String, String, String, String)
	 */
	private boolean isDefualtConfig(String groupName, String curOutLoc) {
		// Returns true only when the group is known and its in and out address IDs match the
		// default row of the current out location; an unknown group yields false. The location
		// queried is read from GlobalParam again, not taken from curOutLoc.
		GroupBean gb = GroupBeanUtil.getGroup(groupName);
		if (gb != null
				&& !shouldBeSPartition(null, gb.getInAddressID(), gb.getOutAddressID(), 
						GlobalParam.getInstance().getCurOutLoc())) {
			return true;
		}
		else{
			return false;
		}
	}

	private boolean hasRegGroup(String groupName){
		// The per-call set is checked first, and a group found to match the default configuration
		// is added so the database is asked only once. A non-matching group is not added here;
		// addSvcPartition adds it once its session count has been assigned.
		if(hasRegGroupSet.contains(groupName)){
			return true;
		}
		else{
			if(isDefualtConfig(groupName, GlobalParam.getInstance().getCurOutLoc())){
				hasRegGroupSet.add(groupName);
				return true;
			}
			else{
				return false;
			}
		}
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so the value fits inside the quoted SQL literal below, so a'b
		// becomes a''b. A null passes through as null, which the string concatenation then writes
		// as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * For each channel with an in-address, writes the channel record and asks the container at the
	 * current out location to add a partition. Channels whose addresses differ from the location's
	 * defaults are handled as service partitions, and the others are updated only when a record
	 * already exists. hasReg is local to this call, so only the first group-registered partition
	 * here goes out as GROUP_SERVICE, whatever its group.
	 */
	private void addSvcPartition(List<ChannelBean> channelList, String pType, Map<String, String> isRegByGroups) {
		boolean hasReg = false;
		ServiceCfgSvc svc = new ServiceCfgSvc();
		for (ChannelBean cb : channelList) {
			String group = isRegByGroups.get(cb.getName());
			boolean isRegByGroup = group != null;
			// A channel with no category entry still counts as group-registered when GroupBeanUtil
			// places it in a group at the current out location; group itself stays null in that
			// case.
			if(!isRegByGroup){
				if(GroupBeanUtil.inGroup(cb.getName(), GlobalParam.getInstance().getCurOutLoc())){
					isRegByGroup = true;
				}
			}
			
			String inAddrId = cb.getIn();
			String outAddrId = cb.getOut();
			// Channels without an in-address get no record, notification or mailbox.
			if(cb.getIn() == null)
				continue;
			
			IAddress inAddr = null;
			IAddress outAddr = null;
			Map<String, Object> param = new HashMap<String, Object>();
			DBProcessHelper helper = null;
			param.put("projectid", cb.getProjectid());
			param.put("servicename", cb.getName());
			param.put("name", cb.getName());
			param.put("location", getLocation());
			param.put("hubnodeid", FacesUtils.getCurrentNode());
			inAddr = DBProcessHelper.getInnerAddr(inAddrId);
			outAddr = DBProcessHelper.getInnerAddr(outAddrId);
			
			int sessioncount = 0;
			// Only the first channel of a group gets a session count. With two channels in a
			// non-default group G, the first gets its own count and adds G to hasRegGroupSet, and
			// the second finds G there and gets 0. Ungrouped channels that match the default
			// addresses also get 0.
			if(hasRegGroup(group) || (("".equals(group) || group == null) && !isSP(cb))){
				sessioncount = 0;
			}
			else{
				sessioncount = cb.getSessioncount();
				if(!"".equals(group) && group != null){
					hasRegGroupSet.add(group);
				}
			}
			
			// The computed count is set only on the address objects sent in the container request;
			// the database parameters below keep the channel's own count.
			if (inAddr instanceof Address) {
				
				
				((Address) inAddr).setDeliverymode(cb.getDeliveryMode());
				((Address) inAddr).setSessionCount(sessioncount);
			}
			if (outAddr instanceof Address) {
				((Address) outAddr).setDeliverymode(cb.getDeliveryMode());
				((Address) outAddr).setSessionCount(sessioncount);
			}
			
			param.put("outaddressid", cb.getOut());
			param.put("inaddressid", cb.getIn());
			param.put("sessioncount", cb.getSessioncount());
			param.put("deliverymode", cb.getDeliveryMode());
			// A service partition inserts the physical channel record, or updates it if present,
			// and marks the service as BUSS at the channel's location, all in one batch.
			if (isSP(cb)) {
				helper = new DBProcessHelper();
				param.put("type", "SERVICE_PARTITION");
				try {
					if(ChannelUtil
						.hashPhysicalCHExists(cb.getName(), getLocation()))
						helper.addBatch(new DBGhost("updateCH", param));
					else
						helper.addBatch(new DBGhost("addCH", param));
					helper.addBatch("update serviceinfo set servicetype='BUSS"
							+ "' where serviceid ='"
							+ escapeSql(cb.getName())
							+ "' and location='"
							+ escapeSql(cb.getLocation())
							+ "'");
					helper.submit();
				}catch (Exception e) {
					// On failure the error text is added to message and the batch is rolled back.
					// The mailbox and container steps below still run.
					if (log.isWarnEnabled())
						log.warn("保存服务分区失败:", e);
					message.append("\r\n保存服务分区失败:" + e.getMessage());
					try {
						helper.rollback(null);
					} catch (DBException e1) {
						if (log.isErrorEnabled())
							log.error(e1, e1);
					}
				} finally {
					try {
						helper.close();
					} catch (DBException e) {
						if (log.isErrorEnabled())
							log.error(e, e);
					}
				}
				byte[] request = svc.getRequest(cb.getName(), inAddr, outAddr,
						pType);
				// The mailbox is added with the channel's own session count, not the computed one.
				addMailBox(outAddrId,cb.getSessioncount());

				// The container notification always targets the current out location.
				if (!isRegByGroup) {
					svc.doNotifyContainer(request, GlobalParam
							.getInstance().getCurOutLoc(),
							"ADD_PARTITION", "SERVICE");
				} else {
					if (!hasReg) {
						svc.doNotifyContainer(request, GlobalParam
								.getInstance().getCurOutLoc(),
								"ADD_PARTITION",
								"GROUP_SERVICE");
						hasReg = true;
					} else {
						svc.doNotifyContainer(request, GlobalParam
								.getInstance().getCurOutLoc(),
								"ADD_PARTITION", "SERVICE");
					}
				}
				if (log.isInfoEnabled())
					log.info("增加服务分区:[in]" + inAddr + "\t[out]" + outAddr);
			} else {
				try {
					param.put("type", "SERVICE");
					// When no channel record exists, this channel is skipped and the loop goes
					// on with the next one.
					if (ChannelUtil.hashExists(cb.getName(), getLocation())) {
						helper = new DBProcessHelper();
						helper.addBatch(new DBGhost("updateCH", param));
						helper.submit();
					} else
						continue;
					byte[] request = svc.getRequest(cb.getName(), inAddr,
							outAddr, pType);
					svc.doNotifyContainer(request, GlobalParam
							.getInstance().getCurOutLoc(), "ADD_PARTITION",
							"SERVICE");
				} catch (Exception e) {
					// Any failure here, including one from the notification, is only logged at
					// warn level and is not added to message.
					if (log.isWarnEnabled())
						log.warn("卸载服务分区失败:", e);
					try {
						// helper is still null when the failure comes before it is created. It is
						// also null on the continue path, which passes through finally as well.
						if (helper != null)
							helper.rollback(null);
					} catch (DBException e1) {
						if (log.isErrorEnabled())
							log.error(e1, e1);
					}
				} finally {
					try {
						if (helper != null)
							helper.close();
					} catch (DBException e) {
						if (log.isErrorEnabled())
							log.error(e, e);
					}
				}

			}
		}
	}
	
	/**
	 * Same as the overload above, except that the hub node column is filled from nodeid rather
	 * than the current console node.
	 */
	private void addSvcPartition(List<ChannelBean> channelList, String pType, Map<String, String> isRegByGroups, String nodeid) {
		boolean hasReg = false;
		ServiceCfgSvc svc = new ServiceCfgSvc();
		for (ChannelBean cb : channelList) {
			String group = isRegByGroups.get(cb.getName());
			boolean isRegByGroup = group != null;
			if(!isRegByGroup){
				if(GroupBeanUtil.inGroup(cb.getName(), GlobalParam.getInstance().getCurOutLoc())){
					isRegByGroup = true;
				}
			}
			
			String inAddrId = cb.getIn();
			String outAddrId = cb.getOut();
			if(cb.getIn() == null)
				continue;
			
			IAddress inAddr = null;
			IAddress outAddr = null;
			Map<String, Object> param = new HashMap<String, Object>();
			DBProcessHelper helper = null;
			param.put("projectid", cb.getProjectid());
			param.put("servicename", cb.getName());
			param.put("name", cb.getName());
			param.put("location", getLocation());
			param.put("hubnodeid", nodeid);
			inAddr = DBProcessHelper.getInnerAddr(inAddrId);
			outAddr = DBProcessHelper.getInnerAddr(outAddrId);
			
			int sessioncount = 0;
			if(hasRegGroup(group) || (("".equals(group) || group == null) && !isSP(cb))){
				sessioncount = 0;
			}
			else{
				sessioncount = cb.getSessioncount();
				if(!"".equals(group) && group != null){
					hasRegGroupSet.add(group);
				}
			}
			
			if (inAddr instanceof Address) {
				
				
				((Address) inAddr).setDeliverymode(cb.getDeliveryMode());
				((Address) inAddr).setSessionCount(sessioncount);
			}
			if (outAddr instanceof Address) {
				((Address) outAddr).setDeliverymode(cb.getDeliveryMode());
				((Address) outAddr).setSessionCount(sessioncount);
			}
			
			param.put("outaddressid", cb.getOut());
			param.put("inaddressid", cb.getIn());
			param.put("sessioncount", cb.getSessioncount());
			param.put("deliverymode", cb.getDeliveryMode());
			if (isSP(cb)) {
				helper = new DBProcessHelper();
				param.put("type", "SERVICE_PARTITION");
				try {
					if(ChannelUtil
						.hashPhysicalCHExists(cb.getName(), getLocation()))
						helper.addBatch(new DBGhost("updateCH", param));
					else
						helper.addBatch(new DBGhost("addCH", param));
					helper.addBatch("update serviceinfo set servicetype='BUSS"
							+ "' where serviceid ='"
							+ escapeSql(cb.getName())
							+ "' and location='"
							+ escapeSql(cb.getLocation())
							+ "'");
					helper.submit();
				}catch (Exception e) {
					if (log.isWarnEnabled())
						log.warn("保存服务分区失败:", e);
					message.append("\r\n保存服务分区失败:" + e.getMessage());
					try {
						helper.rollback(null);
					} catch (DBException e1) {
						if (log.isErrorEnabled())
							log.error(e1, e1);
					}
				} finally {
					try {
						helper.close();
					} catch (DBException e) {
						if (log.isErrorEnabled())
							log.error(e, e);
					}
				}
				byte[] request = svc.getRequest(cb.getName(), inAddr, outAddr,
						pType);
				addMailBox(outAddrId,cb.getSessioncount());

				if (!isRegByGroup) {
					svc.doNotifyContainer(request, GlobalParam
							.getInstance().getCurOutLoc(),
							"ADD_PARTITION", "SERVICE");
				} else {
					if (!hasReg) {
						svc.doNotifyContainer(request, GlobalParam
								.getInstance().getCurOutLoc(),
								"ADD_PARTITION",
								"GROUP_SERVICE");
						hasReg = true;
					} else {
						svc.doNotifyContainer(request, GlobalParam
								.getInstance().getCurOutLoc(),
								"ADD_PARTITION", "SERVICE");
					}
				}
				if (log.isInfoEnabled())
					log.info("增加服务分区:[in]" + inAddr + "\t[out]" + outAddr);
			} else {
				try {
					param.put("type", "SERVICE");
					// As in the other overload, a missing channel record skips only this
					// channel.
					if (ChannelUtil.hashExists(cb.getName(), getLocation())) {
						helper = new DBProcessHelper();
						helper.addBatch(new DBGhost("updateCH", param));
						helper.submit();
					} else
						continue;
					byte[] request = svc.getRequest(cb.getName(), inAddr,
							outAddr, pType);
					svc.doNotifyContainer(request, GlobalParam
							.getInstance().getCurOutLoc(), "ADD_PARTITION",
							"SERVICE");
				} catch (Exception e) {
					if (log.isWarnEnabled())
						log.warn("卸载服务分区失败:", e);
					try {
						if (helper != null)
							helper.rollback(null);
					} catch (DBException e1) {
						if (log.isErrorEnabled())
							log.error(e1, e1);
					}
				} finally {
					try {
						if (helper != null)
							helper.close();
					} catch (DBException e) {
						if (log.isErrorEnabled())
							log.error(e, e);
					}
				}

			}
		}
	}

	/**
	 * 把address加入到当前out位置关联的各router的mailbox中去
	 * 
	 * @param addressId
	 * @param sessionCount
	 */
	private void addMailBox(String addressId, int sessionCount) {
		List<String> routerList = GlobalParam.getInstance()
				.getRelationRouters(
						GlobalParam.getInstance().getCurOutLoc());
		for (String routerLocation : routerList) {
			MailboxSvc mbSvc = new MailboxSvc();
			List<String> mailboxAddrIds = mbSvc.queryMailboxByRouter(routerLocation);
			// A router that already lists the address is left untouched. A lookup or add failure
			// for one router is logged, and the remaining routers are still processed.
			if (!mailboxAddrIds.contains(addressId)) {
				try {
					PAddress address = DBProcessHelper.getAddrByID(addressId);
					mbSvc.addMailBox(address,
							sessionCount, routerLocation);
				} catch (AdminServiceException e) {
					if (log.isErrorEnabled())
						log.error(e, e);
				}
			}
		}
	}

	private String getLocation() {
		// Reading the location also resets the field, replacing any value set through setLocation.
		location = GlobalParam.getInstance().getCurOutLoc();
		return location;
	}
	
	// 入/出地址与当前位置的默认地址不同时为服务分区
	private boolean isSP(ChannelBean cb){
		String in = cb.getIn();
		String out = cb.getOut();
		
		IAddress defaultIn = LocationUtil.getDefaultIn(GlobalParam.getInstance().getCurOutLoc());
		IAddress defaultOut = LocationUtil.getDefaultOut(GlobalParam.getInstance().getCurOutLoc());
		// If either default address is missing, every channel counts as a partition. Otherwise
		// both IDs must match, ignoring case, for a channel not to count as one.
		if(defaultIn != null && defaultOut != null){
			if(in.equalsIgnoreCase(defaultIn.getID())
					&& out.equalsIgnoreCase(defaultOut.getID())){
				return false;
			}
		}
		
		return true;
	}

	public void setLocation(String location) {
		this.location = location;
		// A null or empty value falls back to the current out location.
		if (this.location == null || "".equals(this.location))
			this.location = GlobalParam.getInstance().getCurOutLoc();
	}

	public String getMessage() {
		// Returns the text gathered during the most recent doSubbmit call.
		return message.toString();
	}
}
