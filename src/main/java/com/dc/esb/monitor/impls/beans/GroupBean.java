/*
 * Models a named service group and its GroupConfig. The constructor and setServices derive the
 * config from the service list: the first service supplies the node id and, when the current OUT
 * location exists, the in and out addresses. The started and stopped getters rebuild their lists
 * through refresh from ServiceUtil status, and setIn and setOut turn address ids into Address
 * objects.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.admin.config.beans.ClientLocation;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class GroupBean {
	@Expose
	private String name;
	@Expose
	private List<String> services;
	@Expose
	private List<String> stopedSvcs;
	@Expose
	private List<String> startedSvcs;

	@Expose
	private GroupConfig config;

	// 属性名 : size 属性值 : group size
	private int size;
    /**
     * Service count recorded by the constructor or setServices, compared against the list by
     * hasChanged.
     */
    private boolean needRouter;
    
    @Expose
    protected String routeType = "Y";

	public String getRouteType() {
		return routeType;
	}

	public void setRouteType(String routeType) {
		this.routeType = routeType;
	}

	/**
	 * A null desc becomes an empty string; null services are loaded by group name. config is
	 * created first because setServices writes into it.
	 */
	public GroupBean(String groupName, List<String> services, String desc) {
		this.name = groupName;

		this.config = new GroupConfig();
		this.config.setGroupName(name);
		if (desc == null) {
			desc = "";
		}
		this.config.setDesc(desc);

		if (services == null) {
			services = GroupBeanUtil.getSvcsByGroup(groupName);
		}

		if (services != null) {
			setServices(services);
			// The adapter chain is loaded only when a service list was found; otherwise size is 0.
			this.config.setAdapter(GroupBeanUtil.getAdapterByGroup(this.name));
		}

		if (services != null) {
			setSize(services.size());
		} else {
			setSize(0);
		}
	}

	private void setSize(int newSize) {
		this.size = newSize;
	}

	public void setDesc(String desc) {
		this.config.setDesc(desc);
	}

	/**
	 * Keeps config's group name in step; the service list is not reloaded.
	 */
	public void setName(String name) {
		this.name = name;
		this.config.setGroupName(name);
	}

	public void setConfig(GroupConfig config) {
		this.config = config;
	}

	public void setServices(List<String> services) {
		this.services = services;
		// A null or empty list is stored but leaves config and size untouched.
		if (services != null && services.size() > 0) {
			String svcName = services.get(0);
			this.config.setNodeid(ServiceUtil.getNodeID(svcName));
			ClientLocation location = null;
			// Both addresses are resolved against the current OUT location; on DBException or no
			// location they keep their old values.
			try {
				location = LocationUtil
						.getLocationByID(GlobalParam.getInstance()
								.getCurOutLoc());
			} catch (DBException e) {
				location = null;
			}
			if (location != null) {
				this.config.setIn(LocationUtil.getSvcIn(svcName, GlobalParam
						.getInstance().getCurOutLoc()));
				this.config.setOut(LocationUtil.getSvcOut(svcName, GlobalParam
						.getInstance().getCurOutLoc()));
			}
			setSize(services.size());
		}
	}

	public String getDesc() {
		return this.config.getDesc();
	}

	public String getName() {
		return this.name;
	}

	public List<String> getServices() {
		return this.services;
	}

	public List<String> getStartedService() throws AdminServiceException {
		refresh();
		return this.startedSvcs;
	}

	public List<String> getStopedService() throws AdminServiceException {
		refresh();
		return this.stopedSvcs;
	}

	/**
	 * True only when the list length differs from size, e.g. after a service is appended to the
	 * list from getServices.
	 */
	private boolean hasChanged() {
		if (this.services != null) {
			return this.services.size() != getSize();
		}
		return false;
	}

	private int getSize() {
		return size;
	}

	/**
	 * If no list can be loaded, the started and stopped lists keep their previous values, null
	 * before the first full refresh.
	 */
	public void refresh() throws AdminServiceException {
		{
			if (this.services == null) {
				this.services = GroupBeanUtil.getSvcsByGroup(this.name);
			}

			if (this.services == null) {
				return;
			}
		}
		Map<String, String> map = ServiceUtil.getSvcStatus(this.services);

		startedSvcs = new ArrayList<String>();
		stopedSvcs = new ArrayList<String>();

		// A service counts as started only if its map entry equals the status literal below,
		// ignoring case; a null map or missing entry marks it stopped.
		for (String name : services) {
			if (map != null && map.get(name) != null
					&& map.get(name).equalsIgnoreCase("运行中")) {
				startedSvcs.add(name);
			} else {
				stopedSvcs.add(name);
			}
		}
	}

	/**
	 * 获取组下面的适配器列表，已经包含参数
	 * 
	 * @return
	 */
	public DataAdapterBean getDataAdapter() {
		// Queries GroupBeanUtil on each call rather than returning the adapter held in config.
		return GroupBeanUtil.getAdapterByGroup(this.name);
	}

	public GroupConfig getConfig() {
		return this.config;
	}

	public String getInAddressID() {
		if (this.config.getIn() != null) {
			return this.config.getIn().getID();
		}
		return null;
	}

	/**
	 * in must name an address that getAddrByID resolves; the delivery mode is copied from config
	 * now, so later changes to it do not reach this address.
	 */
	public void setIn(String in) {
		PAddress address = DBProcessHelper.getAddrByID(in);
		Properties prop = new Properties();
		prop.setProperty("id", address.getID());
		prop.setProperty("QueueConnectionFactory",
				address.getQueueConnFactory());
		prop.setProperty("JNDIContextFactory", address.getJNDIContextFactory());
		prop.setProperty("QueueName", address.getName());
		prop.setProperty("ProviderURL", address.getProviderURL());
		Address fuckAddress = new Address(prop);

		fuckAddress.setDeliverymode(this.config.getDeliveryMode());

		this.config.setIn(fuckAddress);
	}

	/**
	 * Same conversion as setIn, applied to the out address.
	 */
	public void setOut(String out) {
		PAddress address = DBProcessHelper.getAddrByID(out);
		Properties prop = new Properties();
		prop.setProperty("id", address.getID());
		prop.setProperty("QueueConnectionFactory",
				address.getQueueConnFactory());
		prop.setProperty("JNDIContextFactory", address.getJNDIContextFactory());
		prop.setProperty("QueueName", address.getName());
		prop.setProperty("ProviderURL", address.getProviderURL());
		Address fuckAddress = new Address(prop);

		fuckAddress.setDeliverymode(this.config.getDeliveryMode());
		this.config.setOut(fuckAddress);
	}

	public String getOutAddressID() {
		if (this.config.getOut() != null) {
			return this.config.getOut().getID();
		}
		return null;
	}

	@Override
	public String toString() {
		// Without a name, only Object's default text is returned; otherwise name, services and
		// desc come before it.
		if (this.name != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("Group: ");
			sb.append("groupName" + this.getName());
			sb.append(" [adpaters]: " + this.getServices());
			sb.append(" [desc]: " + this.getDesc());
			sb.append(" [hashCode]: " + super.toString());
			return sb.toString();
		}
		return super.toString();
	}

	public void setNeedRouter(boolean needRouter) {
		this.needRouter = needRouter;
	}
	
	public boolean isNeedRouter() {
		return needRouter;
	}	
}
