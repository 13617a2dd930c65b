/*
 * Manages service groups for the current output location: it creates and deletes group rows, links
 * and unlinks member services, writes group configuration and starts or stops every member of a
 * group. Most operations look up the cached GroupBean through GroupBeanUtil and run named SQL
 * statements through DBProcessHelper, with parameter maps keyed by location, node and group name.
 * Changes are then announced to running nodes as packed CompositeData messages sent through
 * ManagerFactory's manager. Results come back as booleans, and the reason text builds up in the
 * msg buffer read by getMessage. The services field set by addGroup or updateGroup is what the
 * eight-argument setConfig iterates afterwards.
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
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.beans.GroupBean;
import com.dc.esb.monitor.impls.beans.GroupConfig;
import com.dc.esb.monitor.impls.beans.ServicePriorityBean;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.impls.util.ChannelUtil;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.PAddressUtil;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.config.beans.Service;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.IPAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class GroupSvc {
	private final MyLog log = MyLogHelper.getFactory().getLog(GroupSvc.class);
	/**
	 * Reason text for the latest operation; most public methods replace it on entry and helpers
	 * append to it, so getMessage reports what happened since then.
	 */
	private StringBuffer msg;
	/**
	 * Notification target and SQL location parameter; filled lazily from GlobalParam's current
	 * output location by getLocation unless setLocation supplied a value first.
	 */
	private String location;
	
	/**
	 * Contribution name written with addBussSvc02 when a group member is not yet a registered
	 * service; set it through setContribution before updateGroup or setConfig.
	 */
	private String contribution;
	
	/**
	 * Member list handed from addGroup or updateGroup to the eight-argument setConfig, which falls
	 * back to the cached group's services only while this is still null.
	 */
	private List<String> services;

	public GroupSvc() {
	}

	/**
	 * 添加分组，不为分组添加服务
	 * 
	 * @param groupname
	 *            分组名称
	 * @param services
	 *            服务列表
	 * @param desc
	 *            分组描述
	 * @return 是否添加成功
	 */
	public boolean addGroup(String groupname, List<String> services, String desc) {
		// isValidGroup returns null when neither a group nor a service already uses this name;
		// otherwise its message becomes the failure reason.
		String check = isValidGroup(groupname);
		if (check == null) {
			try {
				// Only the group row is inserted here; the members are not written but kept in the
				// services field for a later setConfig call.
				regGroup(groupname, desc);
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error("添加分组时异常:" + e);
				}
				// A fresh buffer replaces any earlier text, so getMessage reports only this
				// failure.
				msg = new StringBuffer();
				msg.append("添加分组时异常:" + e);
				return false;
			}
			this.services = services;
		} else {
			msg = new StringBuffer();
			msg.append(check);
			return false;
		}
		return true;
	}

	/**
	 * 为分组添加服务
	 * 
	 * @param groupName
	 *            分组名称
	 * @param svcs
	 *            服务列表
	 * @return 是否添加成功
	 */
	public boolean addSevices(String groupName, List<String> svcs) {
		// Each service is written in its own batch, so a failing service is rolled back alone and
		// the loop goes on. The method returns false if any write failed, and the in-memory group
		// gains only the names whose write succeeded.
		GroupBean bean = GroupBeanUtil.getGroup(groupName);
		// The buffer is reset before the lookup, so a missing group leaves exactly one message.
		msg = new StringBuffer();
		if (bean == null) {
			msg.append("无法获取分组信息");
			return false;
		}
		DBProcessHelper helper = new DBProcessHelper();
		List<String> added = new ArrayList<String>();
		for (String name : svcs) {
			// updateGroup01 links one service to the group at this instance's location.
			String sql = "updateGroup01";
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("groupname", groupName);
			param.put("serviceid", name);
			param.put("location", getLocation());

			try {
				helper.addBatch(new DBGhost(sql, param));

				helper.submit();
				added.add(name);
			} catch (DBException e) {
				msg.append("\r\n操作失败:" + e.getMessage());
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
				try {
					helper.rollback(null);
				} catch (DBException e1) {
					if (log.isErrorEnabled()) {
						log.error(e1, e1);
					}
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

		}
		bean.getServices().addAll(added);
		// For svcs [A,B,C] with B failing, added is [A,C]; 2 differs from 3, so the result is
		// false. A list that repeats a name counts it twice on both sides.
		return added.size() == svcs.size();
	}

	/**
	 * The value is cached on first use, so later changes in GlobalParam are not seen by this
	 * instance once the field is set.
	 */
	public String getLocation() {
		if (location == null) {
			location = GlobalParam.getInstance().getCurOutLoc();
		}
		return location;
	}

	/**
	 * Passing null makes the next getLocation read GlobalParam again.
	 */
	public void setLocation(String loc) {
		location = loc;
	}

	/**
	 * <br>
	 * Description: 从分组中移除服务
	 * 
	 * @param groupName
	 *            分组名称
	 * @param svcs
	 *            服务列表
	 * @return true 表示成功，false表示失败
	 */
	public boolean removeServices(String groupName, List<String> svcs) {
		// _removeGroup appends database failures to msg but does not report them, so once the
		// group exists this method returns true.
		GroupBean bean = GroupBeanUtil.getGroup(groupName);
		msg = new StringBuffer();
		if (bean == null) {
			msg.append("无法获取分组信息");
			return false;
		}
		for (String svc : svcs) {
			_removeGroup(bean, svc);
		}
		// Every listed name is removed from the cached bean, whether or not its database update
		// succeeded.
		bean.getServices().removeAll(svcs);
		return true;
	}

	/**
	 * Replaces a group's description, membership and configuration with newBean's, then tells the
	 * container which members were added or removed. Old members are unlinked, the description is
	 * rewritten, each new member is registered or relinked, setConfig applies the config, and
	 * DELETESERVICE and ADDSERVICE notices follow. Besides a missing group, only a failed
	 * registration of a new service or an exception around setConfig returns false; other database
	 * errors are logged.
	 */
	public boolean updateGroup(String groupName, GroupBean newBean) {
		GroupBean bean = GroupBeanUtil.getGroup(groupName);
		msg = new StringBuffer();
		List<String> notList = new ArrayList<String>();	
		String cmd="ADDSERVICE";
		List<String> delList = new ArrayList<String>();
		if (bean == null) {
			msg.append("无法获取分组信息");
			return false;
		}
		// Stored in the field so the setConfig call below walks the new member list rather than
		// the cached one.
		this.services = newBean.getServices();
		// The old membership, taken from the cache before any change is written.
		List<String> list = bean.getServices();
		
		// Added members are collected in notList and sent with ADDSERVICE; removed members are
		// collected in delList and sent with DELETESERVICE. For example, old [A,B] and new [A,C]
		// give notList [C] and delList [B].
		if (!services.isEmpty()) {
			for (int i = 0; i < services.size(); i++) {			
				if(!list.contains(services.get(i))) {
					notList.add(services.get(i));
				}									
			}
		
		}
		
		if (!list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {			
				if(!services.contains(list.get(i))) {
					delList.add(list.get(i));
				}
			}	
		}
		
		
		

		// Every old member is unlinked with updateGroup02; members kept in both lists are linked
		// again in the loop below.
		for (String name : list) {
			String sql = "updateGroup02";
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("serviceid", name);
			param.put("location", getLocation());
			param.put("hubnodeid", FacesUtils.getCurrentNode());
			try {
				DBProcessHelper.execute(new DBGhost(sql, param));
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}

		}
		// A failed description update is logged and the remaining steps still run.
		try {
			// 更新分组信息
			_updateGroupExtInfo(newBean);

		} catch (DBException e1) {
			if (log.isErrorEnabled()) {
				log.error(e1, e1);
			}
		}
		// 重新设置分组
		for (String svcName : newBean.getServices()) {

			// A name not yet registered at the current output location is added as a business
			// service with the contribution field; an existing one is moved to this group through
			// updateSvc.
			if (!ServiceUtil.hasExists(svcName, GlobalParam.getInstance()
					.getCurOutLoc())) {
				try {
					regBussSvc(svcName,contribution, groupName);
				} catch (DBException e) {
					if (log.isErrorEnabled()) {
						log.error("注册服务时异常:" + e);
					}
					msg = new StringBuffer();
					msg.append("注册服务时异常:" + e);
					return false;
				}

			} else {
				try {
					updateSvc(svcName,groupName);
				} catch (DBException e) {
					if (log.isErrorEnabled()) {
						log.error("更新服务分组时异常:" + e);
					}
					// A failed move of an existing service is recorded, but the loop continues
					// with the next member.
					msg = new StringBuffer();
					msg.append("更新服务分组时异常:" + e);
				}
			}

		}

		// 设置分组下节点协议适配器等信息
		try {
			// Each protocol binding is turned back into a Protocol by the parser for its type; a
			// binding that fails to convert is left out of the list.
			ArrayList<Protocol> arrProtocol = new ArrayList<Protocol>();
			for (IProtocolBind protocol : newBean.getConfig().getProtocolAdapter()) {
				try {
					arrProtocol.add(BindParserFactory.getInstance().getParser(protocol.getType()).reverse(protocol));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The group's own in and out address IDs are passed, and setConfig's boolean result is
			// not checked here; only an exception makes this method return false.
			setConfig(groupName, newBean.getConfig().getAdapter(), arrProtocol, newBean.getInAddressID(),
					newBean.getOutAddressID(), newBean.getConfig().getSessionCount(), newBean.getConfig()
							.getDeliveryMode(), newBean.getConfig().getNodeid());

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			return false;
		}
		// Notices are sent only after the configuration step; their outcome is only appended to
		// msg.
		for (String svcName : delList) {
			doNotifyContainer(svcName, groupName, "DELETESERVICE");
		}
		for (String svcName : notList) {

			boolean flag = doNotifyContainer(svcName, groupName,cmd);	

		}

		return true;
	}
	
	/**
	 * 通知容器服务调用优先级变更
	 * 
	 * @param svcName
	 *            服务名称
	 * @param groupName
	 *            分组名称
	 * @param cmd
	 *            操作类型
	 * @return 节点是否有响应
	 */
	private boolean doNotifyContainer(String svcName, String groupName,String cmd) {
		// Sends an admin message of subtype SERVICE_PRIORITY to getLocation, with cmd carried in
		// MXSD_ACTION_TYPE_FIELD; a null reply from the manager counts as no response from the
		// node.
		boolean flag = true;
		byte[] req = pack(svcName, groupName);
		final Properties appHeaders = new Properties();
		appHeaders.setProperty("MXSD_DISTINCT_TO", getLocation());
		appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "SERVICE_PRIORITY");
		appHeaders.setProperty("MXSD_ACTION_TYPE_FIELD", cmd);
		byte[] ret = ManagerFactory.getManager().process(req, appHeaders);

		if (ret != null) {
			msg.append(" 服务优先级更新成功:"+cmd);
		} else {
			// location was filled by the getLocation call above, so the message names the target.
			msg.append(" 更新服务优先级失败,节点无响应:" + location);
			flag = false;
		}
		return flag;
	}

	/**
	 * 打包服务优先级管理信息CompositeData
	 * 
	 * @param svcName
	 *            服务名称
	 * @param groupName
	 *            分组名称
	 * @return 打包后的报文
	 */
	public static byte[] pack(String svcName, String groupName) {
		// Builds a CompositeData whose priorities array holds one struct with services and
		// groupname string fields, then serializes it through NewConvertUtil.
		CompositeData cd = new CompositeData();
		Array prioities = new Array();
		CompositeData config = new CompositeData();
		Field svcNameField = new Field(new FieldAttr(
				FieldType.FIELD_STRING, 10));
		Field groupNameField = new Field(new FieldAttr(
				FieldType.FIELD_STRING, 10));
		svcNameField.setValue(svcName);
		groupNameField.setValue(groupName);	
		config.addField("services", svcNameField);
		config.addField("groupname", groupNameField);
		prioities.addStruct(config);
		cd.addArray("priorities", prioities);		
		NewConvertUtil util = new NewConvertUtil();
		return util.pack(cd);
	}

	/**
	 * Packs a group's partition message: in and out address structs, the group name and a services
	 * array of name fields. Returns null when the bean, its config or its member list is missing
	 * or empty, and setConfig reads that as nothing to announce.
	 */
	private byte[] _getRequest(GroupBean newBean) {
		if (newBean == null || newBean.getConfig() == null
				|| newBean.getServices() == null
				|| newBean.getServices().size() < 1) {
			if (log.isWarnEnabled()) {
				log.warn("无效的分组配置");
			}
			return null;
		}
		// The count stays 0 when both addresses equal the location defaults, so a group on default
		// addresses sends sessioncount 0.
		int sessionCount = 0;
		if (!isDefaultConfig(newBean.getConfig())) {
			sessionCount = newBean.getConfig().getSessionCount();
		}
		GroupConfig gc = newBean.getConfig();
		IAddress in = gc.getIn();
		IAddress out = gc.getOut();
		CompositeData cd = new CompositeData();
		Field groupName = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		groupName.setValue(newBean.getName());
		_getAddress(cd, in, out, newBean.getName(), sessionCount);
		cd.addField("groupname", groupName);
		List<String> services = newBean.getServices();
		Array children = new Array();
		for (String svcName : services) {
			Field svcF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			svcF.setValue(svcName);
			children.addField(svcF);
		}
		cd.addArray("services", children);
		NewConvertUtil util = new NewConvertUtil();
		return util.pack(cd);
	}

	/**
	 * True only when the config's in and out address IDs both equal the current output location's
	 * default IDs; the comparison is case-sensitive.
	 */
	private boolean isDefaultConfig(GroupConfig config) {
		String inId = LocationUtil.getDefaultIn(
				GlobalParam.getInstance().getCurOutLoc()).getID();
		String outId = LocationUtil.getDefaultOut(
				GlobalParam.getInstance().getCurOutLoc()).getID();
		if (!config.getIn().getID().equals(inId)
				|| !config.getOut().getID().equals(outId)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Adds an in struct and an out struct to root, one for each non-null address. Each carries
	 * queue, JNDI factory, connection factory and provider fields, the session count as text, the
	 * batch flag, a delivery mode and the location-dependence type from PAddressUtil. The same
	 * root object is returned.
	 */
	private CompositeData _getAddress(CompositeData root, IAddress inAddr,
			IAddress outAddr, String group, int sessionCount) {
		if (inAddr != null) {
			CompositeData incd = new CompositeData();
			// 队列名称
			Field queueName = new Field(
					new FieldAttr(FieldType.FIELD_STRING, 10));
			// JNDIContextFactory
			Field jndiFactory = new Field(new FieldAttr(FieldType.FIELD_STRING,
					10));
			// 提供者URL
			Field providerUrl = new Field(new FieldAttr(FieldType.FIELD_STRING,
					10));
			// 连接工厂
			Field conFactory = new Field(new FieldAttr(FieldType.FIELD_STRING,
					10));
			// 信息模式
			Field dm = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			Field sessioncount = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));
			Field ldField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));

			Field bmField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));

			queueName.setValue(inAddr.getQueueName());
			jndiFactory.setValue(inAddr.getJNDIContextFactory());
			providerUrl.setValue(inAddr.getProviderURL());
			conFactory.setValue(inAddr.getQueueConnectionFactory());
			dm.setValue(inAddr.getDeliveryMode());
			sessioncount.setValue(String.valueOf(sessionCount));
			// The boolean is sent as the text true or false.
			bmField.setValue(inAddr.isBatchMessage() + "");

			incd.addField("queuename", queueName);
			incd.addField("jndifactory", jndiFactory);
			incd.addField("confactory", conFactory);
			incd.addField("providerurl", providerUrl);

			incd.addField("sessioncount", sessioncount);
			incd.addField("isBatchMessage", bmField);

			// Mode code 1 becomes PERSISTENT and 2 becomes NON_PERSISTENT; any other value, or
			// null, is kept as given. For example "2" is sent as NON_PERSISTENT.
			String dmd = inAddr.getDeliveryMode();
			if (dmd == null
					|| !(dmd.equalsIgnoreCase("1") || dmd
							.equalsIgnoreCase("2"))) {
				dm.setValue(inAddr.getDeliveryMode());
			} else {
				if (dmd.equalsIgnoreCase("1")) {
					dmd = "PERSISTENT";
				} else {
					dmd = "NON_PERSISTENT";
				}
				dm.setValue(dmd);
			}

			incd.addField("deliverymode", dm);

			String str = PAddressUtil.getLDType(inAddr.getID());

			ldField.setValue(str);

			incd.addField("locationdepend", ldField);

			root.addStruct("in", incd);
		}

		if (outAddr != null) {
			CompositeData outcd = new CompositeData();
			// 队列名称
			Field queueName = new Field(
					new FieldAttr(FieldType.FIELD_STRING, 10));
			// JNDIContextFactory
			Field jndiFactory = new Field(new FieldAttr(FieldType.FIELD_STRING,
					10));
			// 提供者URL
			Field providerUrl = new Field(new FieldAttr(FieldType.FIELD_STRING,
					10));
			// 连接工厂
			Field conFactory = new Field(new FieldAttr(FieldType.FIELD_STRING,
					10));
			// 持久模式
			Field dm = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));

			Field sessioncount = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));

			Field ldField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));

			Field bmField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));

			queueName.setValue(outAddr.getQueueName());
			jndiFactory.setValue(outAddr.getJNDIContextFactory());
			providerUrl.setValue(outAddr.getProviderURL());
			conFactory.setValue(outAddr.getQueueConnectionFactory());
			dm.setValue(outAddr.getDeliveryMode());

			sessioncount.setValue(String.valueOf(sessionCount));
			bmField.setValue(outAddr.isBatchMessage() + "");

			outcd.addField("queuename", queueName);
			outcd.addField("jndifactory", jndiFactory);
			outcd.addField("confactory", conFactory);
			outcd.addField("providerurl", providerUrl);

			outcd.addField("sessioncount", sessioncount);

			outcd.addField("isBatchMessage", bmField);

			// Same delivery-mode mapping as the in block above.
			String dmd = outAddr.getDeliveryMode();
			if (dmd == null
					|| !(dmd.equalsIgnoreCase("1") || dmd
							.equalsIgnoreCase("2"))) {
				dm.setValue(outAddr.getDeliveryMode());
			} else {
				if (dmd.equalsIgnoreCase("1")) {
					dmd = "PERSISTENT";
				} else {
					dmd = "NON_PERSISTENT";
				}
				dm.setValue(dmd);
			}

			outcd.addField("deliverymode", dm);

			String str = PAddressUtil.getLDType(outAddr.getID());
			ldField.setValue(str);
			outcd.addField("locationdepend", ldField);

			root.addStruct("out", outcd);
		}
		return root;
	}

	/**
	 * Sends request as an admin message with the given subtype and partition type to destLoc. A
	 * send failure is logged and appended to msg but not returned, so the caller's result does not
	 * change.
	 */
	private void doNotifyServer(byte[] request, String destLoc, String cmd,
			String type) {
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", cmd);
		prop.setProperty("MXSD_PARTITION_TYPE", type);
		prop.setProperty("MXSD_DISTINCT_TO", destLoc);
		try {
			ManagerFactory.getManager().process(request, prop);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			msg.append("\r\n通知[" + destLoc + "]更新时失败");
		}
	}

	// 与服务相关
	/**
	 * 根据组的新配置，更新容器分组信息
	 * 
	 * @param newBean
	 *            新的分组配置
	 * @throws DBException
	 */
	private void _updateGroupExtInfo(GroupBean newBean) throws DBException {
		// updateGroup4 writes only the description, keyed by group name and current output
		// location.
		String sql = "updateGroup4";
		String desc = newBean.getDesc();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("description", desc);
		param.put("groupname", newBean.getName());
		param.put("location", GlobalParam.getInstance().getCurOutLoc());
		DBProcessHelper.execute(sql, param);
	}

	/**
	 * Deletes each group in turn and continues after a false result, returning false if any delete
	 * did; an AdminServiceException from deleteGroup ends the loop and propagates.
	 */
	public boolean deleteGroups(List<String> groups)
			throws AdminServiceException {
		msg = new StringBuffer();
		boolean flag = true;
		for (String group : groups) {
			if (!deleteGroup(group)) {
				flag = false;
			}
		}
		return flag;
	}

	public boolean deleteGroup(String groupName) throws AdminServiceException {
		// The buffer is created only when absent, so messages from several deletes in deleteGroups
		// accumulate.
		if (msg == null) {
			msg = new StringBuffer();
		}
		GroupBean bean = GroupBeanUtil.getGroup(groupName);
		if (bean == null) {
			msg.append("无法获取分组信息");
			return false;
		}
		// 删除服务优先级
		boolean priority = removePriority(groupName);
		if (!priority) {
			throw new AdminServiceException("删除服务优先级失败。");
		}
		// Unlinks every member in the database; failures only add to msg.
		_removeGroup(bean);
		// 删除数据库分组
		String sql = "deleteGroup01";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("location", GlobalParam.getInstance().getCurOutLoc());
		param.put("groupname", groupName);
		param.put("nodeid", FacesUtils.getCurrentNode());
		try {
			// A failed delete of the group row is recorded, but the cache entry is still dropped
			// and true returned.
			DBProcessHelper.execute(new DBGhost(sql, param));
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error("删除分组时异常", e);
			}
			msg.append("删除分组时异常" + e);
		}
		// Cache entries are keyed by current node plus #GROUP, so node N1 gives N1#GROUP.
		String key = FacesUtils.getCurrentNode() + "#" + "GROUP";
		ConsoleCache.getInstance().remove(key, groupName);
		return true;
	}

	/**
	 * Deletes the priority configuration for the given id at the current output location through
	 * PriorityManageSvc, with mode 1, and returns its result.
	 */
	private boolean removePriority(String serviceId) {

		boolean res = true;
		String location = GlobalParam.getInstance().getCurOutLoc();
		PriorityManageSvc pms = new PriorityManageSvc();
		ServicePriorityBean spb = new ServicePriorityBean();
		spb.setLocation(location);
		spb.setServiceId(serviceId);
		spb.setMode(1);
		List<ServicePriorityBean> arr = new ArrayList<ServicePriorityBean>();
		arr.add(spb);
		res = pms.deletePriorityCfgs(arr);
		return res;
	}

	/**
	 * Unlinks each current member; the bean's own list is left unchanged.
	 */
	private void _removeGroup(GroupBean bean) {
		List<String> list = bean.getServices();
		for (String name : list) {
			_removeGroup(bean, name);
		}
	}

	/**
	 * Unlinks one service with updateGroup02, keyed by service id, this instance's location and
	 * the current node, in its own batch. A failure is appended to msg and rolled back, and errors
	 * from the rollback are not reported.
	 */
	private void _removeGroup(GroupBean bean, String service) {
		String sql = "updateGroup02";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("serviceid", service);
		param.put("location", getLocation());
		param.put("hubnodeid", FacesUtils.getCurrentNode());
		DBProcessHelper helper = new DBProcessHelper();
		try {
			helper.addBatch(new DBGhost(sql, param));
			helper.submit();
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error("更新分组服务状态时异常", e);
			}
			msg.append("\r更新分组服务状态时异常" + e);
			try {
				helper.rollback(null);
			} catch (DBException e1) {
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
		
	}

	/**
	 * Moves the service to groupname in the service configuration, then links it in the group
	 * table with updateGroup01; a DBException from the write reaches the caller.
	 */
	public void updateSvc(String svcName, String groupname)
			throws DBException {
		ServiceCfgSvc csvc = new ServiceCfgSvc();
		csvc.changeGroup(svcName, groupname);

		// 添加数据库中服务到分组中
		String sql = "updateGroup01";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("groupname", groupname);
		param.put("serviceid", svcName);
		param.put("location", getLocation());
		param.put("hubnodeid", FacesUtils.getCurrentNode());
		DBProcessHelper.execute(new DBGhost(sql, param));
	}

	private void regBussSvc(String svcName, String contributionName,
			String groupname) throws DBException {
		// addBussSvc02 registers a new business service under the group, tagged with the
		// contribution name and current output location.
		String sql = "addBussSvc02";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("groupname", groupname);
		param.put("serviceid", svcName);
		param.put("contribution", contributionName);
		param.put("location", GlobalParam.getInstance().getCurOutLoc());
		DBProcessHelper.execute(new DBGhost(sql, param));
	}

	public void setContribution(String contribution) {
		this.contribution = contribution;
	}

	public String getContribution() {
		return contribution;
	}

	/**
	 * 注册分组
	 * 
	 * @param groupname
	 *            分组名称
	 * @param desc
	 *            分组描述
	 * @throws DBException
	 */
	private void regGroup(String groupname, String desc) throws DBException {
		// addGroup inserts the group row with its description for the current output location and
		// current node.
		String sql = "addGroup";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("location", GlobalParam.getInstance().getCurOutLoc());
		params.put("groupname", groupname);
		params.put("description", desc);
		params.put("nodeid", FacesUtils.getCurrentNode());
		DBProcessHelper.execute(new DBGhost(sql, params));
	}

	/**
	 * 检查是否包含同名的分组或服务
	 * 
	 * @param groupName
	 *            分组名称
	 * @return 错误信息，无同名时为null
	 */
	private String isValidGroup(String groupName) {
		// Group names are checked first, so a name used both as a group and as a service reports
		// the group conflict.
		if (GroupBeanUtil.hasExist(groupName)) {
			return "已存在同名的分组";
		}
		if (ServiceUtil.hasExists(groupName, GlobalParam.getInstance()
				.getCurOutLoc())) {
			return "已存在同名的服务";
		}
		return null;
	}

	/**
	 * 设置分组配置
	 * 
	 * @param groupName
	 *            分组名称
	 * @param adapter
	 *            数据适配器
	 * @param address
	 *            服务路由地址
	 * @param sessionCount
	 *            并发数量
	 * @param deliveryMode
	 *            持久模式
	 * @param nodeId
	 *            服务节点
	 * @return 是否成功
	 * @throws AdminServiceException
	 */
	public boolean setConfig(String groupName, DataAdapterBean adapter,
			IPAddress address, int sessionCount, String deliveryMode,
			String nodeId) throws AdminServiceException {
		// Registers each cached member on the node with the given routing address, returning false
		// at the first member that fails; members handled before that stay registered. No group
		// table row is written here.
		msg = new StringBuffer();
		if (adapter == null) {
			throw new AdminServiceException("无效的适配器");
		}
		if (address == null) {
			throw new AdminServiceException("无效的服务路由地址");
		}
		// The group has to be in the cache, since its member list is read with no null check.
		GroupBean group = GroupBeanUtil.getGroup(groupName);
		List<String> list = group.getServices();
		List<Service> svcList = new ArrayList<Service>(); // 手动注册的服务
		// 为标准服务注册表注册服务
		ServiceCfgSvc csvc = new ServiceCfgSvc();
		Service svc;
		for (String svcName : list) {
			try {

				svc = regSvc(svcName, address.getID(), sessionCount,
						deliveryMode, nodeId, groupName, csvc, null);
				if (svc != null) {
					svcList.add(svc);
					// 分组表中注册结果,启用
					ServiceUtil.updateStatus(svcName, false);
				} else {
					msg.append("分组服务注册失败:" + svcName);
					return false;
				}
			} catch (Throwable th) {
				if (log.isWarnEnabled()) {
					log.warn("服务加载组配置时异常 :" + svcName, th);
				}
				msg.append("服务加载组配置时异常 :" + svcName);
				return false;
			}
		}
		return true;

	};

	/**
	 * 设置分组配置
	 * 
	 * @param groupName
	 *            分组名称
	 * @param adapter
	 *            数据适配器
	 * @param protocolAdapter
	 *            协议绑定适配器
	 * @param addressIn
	 *            输入路由地址
	 * @param addressOut
	 *            输出路由地址
	 * @param sessionCount
	 *            并发数量
	 * @param deliveryMode
	 *            持久模式
	 * @param nodeId
	 *            服务节点
	 * @return 是否成功
	 * @throws AdminServiceException
	 */
	public boolean setConfig(String groupName, DataAdapterBean adapter,
			List<Protocol> protocolAdapter, String addressIn,
			String addressOut, int sessionCount, String deliveryMode,
			String nodeId) throws AdminServiceException {
		msg = new StringBuffer();
		if (adapter == null) {
			throw new AdminServiceException("无效的适配器");
		}
		// addSvcDp becomes true when an in address is given and either in or out differs, ignoring
		// case, from the location's own address IDs; such members then get a channel partition
		// when none exists. A DBException from the lookup leaves it false.
		boolean addSvcDp = false;
		String outLocation = GlobalParam.getInstance().getCurOutLoc();
		try {
			if (addressIn != null) {
				if (!addressIn.equalsIgnoreCase(LocationUtil.getLocationByID(
						outLocation).getInAddress().getID())
						|| !addressOut.equalsIgnoreCase(LocationUtil
								.getLocationByID(outLocation).getOutAddress()
								.getID())) {
					addSvcDp = true;
				}
			}

		} catch (DBException e) {

		}

		// 更新数据库中的分组表
		{
			// The group row is written in one batch; a failure while batching or committing
			// returns false before any service is touched.
			DBProcessHelper helper = new DBProcessHelper();
			try {
				String sql = "updateGroup03";
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("in", addressIn);
				param.put("out", addressOut);
				param.put("location", outLocation);
				param.put("adapters", adapter.getAdapterTemplate());
				// Only the first protocol's name is stored; a null or empty list stores an empty
				// string.
				if (protocolAdapter != null && protocolAdapter.size() > 0) {
					param.put("protocoladapter", protocolAdapter.get(0)
							.getName());
				} else {
					param.put("protocoladapter", "");
				}

				param.put("sessioncount", sessionCount);
				param.put("deliverymode", deliveryMode);
				param.put("nodeid", FacesUtils.getCurrentNode());
				param.put("groupname", groupName);
				helper.addBatch(new DBGhost(sql, param));
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error("无法保存分组配置", e);
				}
				return false;
			}
			try {

				helper.submit();

			} catch (DBException e) {
				msg.append("\r\n添加适配器失败" + e.getMessage());
				try {
					helper.rollback(null);
				} catch (DBException e1) {
					if (log.isErrorEnabled()) {
						log.error("\r\n添加适配器失败后，回滚失败", e1);
					}
					msg.append("\r\n添加适配器失败后，回滚失败");
				}
				return false;
			} finally {
				try {
					helper.close();
				} catch (DBException e) {
					if (log.isErrorEnabled()) {
						log.error(e, e);
					}
				}
			}

		}
		GroupBean group = GroupBeanUtil.getGroup(groupName);
		// The services field takes priority when addGroup or updateGroup set it; otherwise the
		// cached members are used.
		if (services==null) {
			services = group.getServices();
		}
		ServiceCfgSvc cfgsvc = new ServiceCfgSvc();
		ProtocolBindSvc protocolBindSvc = new ProtocolBindSvc();
		Map<String, String> methods = new HashMap<String, String>();

		if (getLocation() == null) {
			setLocation(null);
		}

		// First pass: every member is registered as a business service or moved to this group, and
		// any failure returns false with msg replaced.
		for (String svcName : services) {
			// 更新改服务所属分组
			if (!ServiceUtil.hasExists(svcName, outLocation)) {
				try {
					regBussSvc(svcName,contribution, groupName);
				} catch (DBException e) {
					if (log.isErrorEnabled()) {
						log.error("注册服务时异常:" + e);
					}
					msg = new StringBuffer();
					msg.append("注册服务时异常:" + e);
					return false;
				}

			} else {
				try {
					cfgsvc.changeGroup(svcName, groupName);
				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error("更新服务分组时异常:" + e);
					}
					msg = new StringBuffer();
					msg.append("\r更新服务分组时异常:" + e);
					return false;
				}
			}

		}

		/**
		 * 循环加入缺失的服务分区,并从主键表注册服务
		 */

		List<Service> svcList = new ArrayList<Service>(); // 手动注册的服务
		Service svc;
		ChannelSvc cSvc = new ChannelSvc();

		ServiceCfgSvc cfgSvc = new ServiceCfgSvc();

		// Second pass: each member gets a partition when needed, its channel rewritten from the
		// group config, then registration on the node. A failed partition add skips just that
		// member; a null registration or any thrown error returns false.
		for (String svcName : services) {
			try {
				// 缺失分区则加入分区
				if (addSvcDp
						&& ChannelUtil.getChannelBeanByID(svcName,
								GlobalParam.getInstance().getCurOutLoc()) == null) {
					boolean addSD = cSvc.addService(new ChannelBean(svcName,
							null, addressIn, addressOut, deliveryMode,
							sessionCount));
					if (!addSD) {
						msg.append("\r\n添加服务分区失败:" + svcName + "\t"
								+ cSvc.getMessage());
						continue;
					}
				}

				// The channel is rebuilt from the group config read back after updateGroup03 was
				// committed above, so it carries this call's in, out, mode and count.
				ChannelBean bean = new ChannelBean();
				bean.setDataAdapterBean(null);

				GroupConfig cfg = group.getConfig();
				bean.setDeliveryMode(cfg.getDeliveryMode());
				bean.setIn(cfg.getIn().getID());
				bean.setOut(cfg.getOut().getID());
				bean.setName(svcName);
				bean.setNodeid(cfg.getNodeid());
				bean.setSessioncount(cfg.getSessionCount());
				cSvc.updateSvc(svcName, null, bean);

				// 注册服务
				svc = regSvc(svcName, addressIn, sessionCount, deliveryMode,
						nodeId, groupName, cfgSvc, bean.getProjectid());

				if (svc != null) {
					// 注册成功
					ServiceUtil.updateStatus(svcName, false);
					svcList.add(svc);

				} else {
					msg.append("\r分组服务注册失败:" + svcName);

					return false;
				}
			} catch (Throwable th) {
				if (log.isWarnEnabled()) {
					log.warn("服务加载组配置时异常 :" + svcName, th);
				}
				msg.append("\r服务加载组配置时异常 :" + svcName);
				return false;
			}
		}

		// The group is fetched again so the request lists members and addresses as cached now; a
		// null request leaves nothing to announce and still counts as success.
		GroupBean updatedGroup = GroupBeanUtil.getGroup(groupName);
		byte[] request = _getRequest(updatedGroup);
		if (request == null) {
			// The same request goes as ADD_PARTITION to the output location, then as ADD_SVMP to
			// the kernel location; send failures only add to msg.
			return true;
		}
		// 更新分区信息
		doNotifyServer(request, GlobalParam.getInstance().getCurOutLoc(),
				"ADD_PARTITION", "GROUPBY_GROUP");

		// 更新调度器
		doNotifyServer(request, GlobalParam.getInstance().getCurKernelLoc(),
				"ADD_SVMP", "GROUPBY_GROUP");
		return true;

	};

	public boolean stopGroups(List<String> groups) {
		msg = new StringBuffer();
		boolean flag = true;
		boolean res;
		for (String group : groups) {
			// A separate GroupSvc per group gives each group its own message, which is copied into
			// this one.
			GroupSvc svc = new GroupSvc();
			res = svc.stopGroup(group);
			if (!res) {
				if (log.isWarnEnabled()) {
					log.warn("停止分组失败:" + group + ":" + svc.getMessage());
				}
				msg.append("\r停止分组失败:" + group);
				msg.append("\r" + svc.getMessage());
				flag = false;
			}else{
				msg.append("\r停止分组成功:" + group);
				flag = true;
			}
		}
		return flag;
	}

	public boolean startGroups(List<String> groups) {
		msg = new StringBuffer();
		boolean flag = true;
		boolean res;
		for (String group : groups) {
			// Each group is started by its own GroupSvc so its message can be copied here.
			GroupSvc svc = new GroupSvc();
			res = svc.startGroup(group);
			if (!res) {
				if (log.isWarnEnabled()) {
					log.warn("启动分组失败:" + group + ":" + svc.getMessage());
				}
				msg.append("\r启动分组失败:" + group);
				msg.append("\r" + svc.getMessage());
				flag = false;
			}else{
				msg.append("\r启动分组成功:" + group);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * A group with no members fails without contacting the node. Otherwise all members are started
	 * in one call at getLocation, and a reply that ESBNotifyHelper does not judge a success is
	 * appended to msg as text.
	 */
	public boolean startGroup(String groupname) {
		msg = new StringBuffer();
		byte[] res = null;
		GroupBean bean = GroupBeanUtil.getGroup(groupname);
		if (bean != null) {
			List<String> svcs = bean.getServices();
			if (svcs == null || svcs.size() <= 0) {
				msg.append("\r分组不含任何服务:" + groupname);
				return false;
			}
			ServiceManagerSvc svc = new ServiceManagerSvc();
			try {
				res = svc.startServices(svcs, getLocation());
			} catch (AdminServiceException e) {
				if (log.isErrorEnabled()) {
					log.error("启动分组时出现异常", e);
				}
				msg.append("\r启动分组时出现异常" + e);
				return false;
			}
			if (!ESBNotifyHelper.isSuccess(res)) {
				msg.append("\r启动下列服务时失败:");
				 msg.append(new String(res));
				return false;

			}
		} else {
			msg.append("\r无效的分组");
			return false;
		}
		return true;
	}

	/**
	 * Same flow as startGroup with stopServices; a thrown AdminServiceException yields a short
	 * message naming the group.
	 */
	public boolean stopGroup(String groupname) {
		msg = new StringBuffer();
		GroupBean bean = GroupBeanUtil.getGroup(groupname);
		if (bean != null) {
			List<String> svcs = bean.getServices();
			if (svcs == null || svcs.size() <= 0) {
				msg.append("\r分组不含任何服务:" + groupname);
				return false;
			}
			byte[] res;
			ServiceManagerSvc svc = new ServiceManagerSvc();
			try {
				res = svc.stopServices(svcs, getLocation());
			} catch (AdminServiceException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
				msg.append("\r无法停止分组:" + groupname);
				return false;
			}
			if (!ESBNotifyHelper.isSuccess(res)) {
				msg.append(new String(res));
				return false;
			}
		} else {
			msg.append("\r无效的分组");
			return false;
		}
		return true;
	}

	/**
	 * Lists group names for the current output location and resolves each through GroupBeanUtil; a
	 * database error returns an empty list.
	 */
	public List<GroupBean> getGroupBeans() {
		String sql = "getGroupName";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("location", GlobalParam.getInstance().getCurOutLoc());
		List<GroupBean> groups = new ArrayList<GroupBean>();
		try {
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(sql, param));
			for (Map<String, String> item : result) {
				groups.add(GroupBeanUtil.getGroup(item.get("groupname")));
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error("获取所有分组时异常", e);
			}
		}
		return groups;
	}

	/**
	 * Same getGroupName query with the current node added as a parameter, returning the names
	 * only.
	 */
	public List<String> getGroups() {
		String sql = "getGroupName";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("location", GlobalParam.getInstance().getCurOutLoc());
		param.put("nodeid", FacesUtils.getCurrentNode());
		List<String> groups = new ArrayList<String>();
		try {
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(sql, param));
			for (Map<String, String> item : result) {
				groups.add(item.get("groupname"));
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error("获取所有分组时异常", e);
			}
		}
		return groups;
	}

	/**
	 * Returns the text gathered by the latest operation; msg has to have been created by an
	 * earlier call.
	 */
	public String getMessage() {
		return msg.toString();
	}

	// 私有方法

	/**
	 * 节点上注册服务
	 * 
	 * @param svcName				
	 *            服务编号
	 * @param addressid
	 *            路由地址编号
	 * @param sessionCount
	 *            并发数量
	 * @param deliveryMode
	 *            持久模式
	 * @param nodeId
	 *            服务节点
	 * @param newGroupID
	 *            定义在容器配置中的组编号
	 * @param cfgsvc
	 *            服务配置服务
	 * @param projectid
	 *            分区编号
	 * @return 注册的服务
	 */
	private Service regSvc(String svcName, String addressid, int sessionCount,
			String deliveryMode, String nodeId, String newGroupID,
			ServiceCfgSvc cfgsvc,String projectid) {
	
	
		// regSvc returns null when the registry add returns null, so callers' null checks catch
		// that failure. Every other path returns the built Service.
		IPAddress address = DBProcessHelper.getAddrByID(addressid);
		// The Service is built before the route check. Without an existing route it is added
		// through RegServiceSvc at the current output location; with one, the service is moved to
		// newGroupID and a failure there is only logged.
		Service svc = new Service(svcName, address, sessionCount, deliveryMode,
				nodeId,projectid);
		// 不存在服务信息
		if (!ServiceUtil.hasSvcRouteExists(svcName, GlobalParam.getInstance()
				.getCurOutLoc())) {
			

			RegServiceSvc regSvc = new RegServiceSvc();
			List<Map<String, String>> result = regSvc.add(svc, GlobalParam
					.getInstance().getCurOutLoc());
			if (result != null) {

				return svc;

			} else {
				return null;
			}
		}
		// 存在服务信息
		else {
			try {
				updateSvc(svcName, newGroupID);
			} catch (DBException e) {
				if (log.isErrorEnabled()) {
					log.error("改变分组失败" + e, e);
				}
			}

			return svc;
		}
	}

	/**
	 * Manual check: sets an install path property, tests one adapter id, then prints every group
	 * with its members and every group name.
	 */
	public static final void main(String[] args) {
		System.setProperty("com.dc.install_path", "d:\\test");
		System.out.println(DBProcessHelper.hasExist("dataadapterid", "test1",
				"dataadapter"));
		GroupSvc svc = new GroupSvc();
		for (GroupBean name : svc.getGroupBeans()) {
			System.out.println(name.getName());
			System.out.println(name.getServices());
		}

		for (String name : svc.getGroups()) {
			System.out.println(name);
		}
	}

}
