/*
 * Reports run status for services, channels and protocols per container location, as display text
 * from the message bundle. Service status comes from an admin GET_SVC_LIST request to the
 * location's container, overlaid with services waiting to be prepared, and is cached per location
 * until a refresh drops it. Channel and protocol status come from RunnableCompManager. While
 * GlobalParam's ignore-status flag is set, the getters return the ignored text and the refresh
 * methods do nothing, except refreshDirect and getChStatusDirect, which do not check the flag.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.BundlesFactory;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.VarResourceBundle;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServiceStatusMng
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceStatusMng.class);
	private static ServiceStatusMng instance;
	/**
	 * Location to (service id to display status); filled lazily by getStatus and emptied by the
	 * refresh methods.
	 */
	private Map<String, Map<String, String>> maps;
	private VarResourceBundle bundle = BundlesFactory.getInstance().getMsgBundle();

	private Map<String, Map<String, String>> protocolMaps;

	/**
	 * Location to (channel id to status) from RunnableCompManager, read and filled by
	 * _getCHStatus.
	 */
	private Map<String, Map<String, String>> channelMaps;

	private ServiceStatusMng()
	{
		maps = new HashMap<String, Map<String, String>>();
		protocolMaps = new HashMap<String, Map<String, String>>();
		channelMaps = new HashMap<String, Map<String, String>>();
	}

	/**
	 * Creates the instance on the first call; later calls reuse it, so every caller shares the
	 * three caches.
	 */
	public static ServiceStatusMng getInstance()
	{
		if (instance == null)
		{
			instance = new ServiceStatusMng();
		}
		return instance;
	}

	public String getStatus(String serviceId, String location)
	{
		if (GlobalParam.getInstance().isIgnoreStatus())
			return bundle.getString("service.status.ignored");
		// Only a missing entry triggers a fetch; a location whose container reported nothing is
		// cached as an empty map and gives unknown until a refresh.
		if (maps.get(location) == null)
		{
			maps.put(location, _getByLocation(location));
		}
		if (maps.get(location).get(serviceId) == null)
		{
			return bundle.getString("service.status.unknown");
		}
		return maps.get(location).get(serviceId);
	}

	public String getChannelStatus(String serviceId, String location)
	{
		if (GlobalParam.getInstance().isIgnoreStatus())
			return bundle.getString("service.status.ignored");
		return _getCHStatus(serviceId, location);
	}

	private Map<String, String> _getByLocation(String location)
	{
		Map<String, String> retList = new HashMap<String, String>();
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "GET_SVC_LIST");
		prop.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
		prop.setProperty("MXSD_DISTINCT_TO", location);
		prop.setProperty("MXSD_ESB_LOCATION", location);
		// The location name's bytes are the request body; the properties route the admin request
		// to that container.
		byte[] ret = ManagerFactory.getManager().process(location.getBytes(), prop);
		if (ret != null)
		{
			// 已部署服务状态
			NewConvertUtil util = new NewConvertUtil();
			CompositeData cd = util.unpack(ret);
			Array comps = cd.getArray("components");
			if (comps != null)
			{
				if (log.isDebugEnabled())
					log.debug("服务状态信息:" + comps);
				int size = comps.size();
				for (int i = 0; i < size; i++)
				{
					CompositeData comp = comps.getStruct(i);
					String compName = comp.getField("name").strValue();
					String status = comp.getField("started").strValue();
					// Any started value other than true in any letter case counts as stopped, e.g.
					// started=TRUE gives running while false or blank gives stop.
					if ("true".equalsIgnoreCase(status))
					{
						retList.put(compName, bundle.getString("service.status.running"));
					} else
					{
						retList.put(compName, bundle.getString("service.status.stop"));
					}
				}
			} else
			{
				if (log.isInfoEnabled())
					log.info("服务容器不含任何服务信息");
			}
		} else
		{
			if (log.isInfoEnabled())
				log.info("无法获取指定服务容器[" + location + "]的状态");
		}
		// 可升级服务状态
		List<String> origList = ServiceUtil.getPrepareSvcList(location);

		for (String svc : origList)
		{
			retList.put(svc, bundle.getString("service.status.prepared"));
		}

		return retList;
	}

	/**
	 * Drops the service and channel caches for one location so the next getter refetches; protocol
	 * status is fetched on every call anyway.
	 */
	public void refresh(String location)
	{
		if (GlobalParam.getInstance().isIgnoreStatus())
			return;
		if (maps != null)
			maps.remove(location);
		if (channelMaps != null)
			channelMaps.remove(location);
	}

	public void refresh()
	{
		if (GlobalParam.getInstance().isIgnoreStatus())
			return;
		if (maps != null)
			maps.clear();
		if (channelMaps != null)
			channelMaps.clear();
		_getByLocation(GlobalParam.getInstance().getCurOutLoc());
	}

	public String getChStatusDirect(String channelId, String location)
	{
		refreshDirect(location);
		return _getCHStatus(channelId, location);
	}

	/**
	 * Uses the channelMaps cache, separate from the service status cache; a cache miss replaces
	 * the location's entry with the current channel status.
	 */
	private String _getCHStatus(String serviceId, String location)
	{
		// A miss on one id refetches the whole location map and replaces the old one, so an id the
		// manager never reports causes a fetch on every call.
		if (channelMaps.get(location) == null || channelMaps.get(location).get(serviceId) == null)
			channelMaps.put(location, RunnableCompManager.getInstance().getChannelStatus(location));
		if (channelMaps.get(location).get(serviceId) == null)
		{
			return bundle.getString("service.status.unknown");
		}
		return channelMaps.get(location).get(serviceId);
	}

	/**
	 * Unlike refresh, this ignores the ignore-status flag and also drops the protocol entry.
	 */
	public void refreshDirect(String location)
	{
		if (maps != null)
			maps.remove(location);
		if (protocolMaps != null)
			protocolMaps.remove(location);
		if (channelMaps != null)
			channelMaps.remove(location);
	}

	public String getProtocolStatus(String protocolId, String location)
	{
		if (GlobalParam.getInstance().isIgnoreStatus())
			return bundle.getString("service.status.ignored");
		// Fetches on every call and overwrites the cached entry, so the answer always reflects the
		// latest RunnableCompManager data.
		protocolMaps.put(location, RunnableCompManager.getInstance().getProtocolStatus(location));
		if (protocolMaps.get(location).get(protocolId) == null)
		{
			return bundle.getString("service.status.unknown");
		}
		return protocolMaps.get(location).get(protocolId);
	}

}
