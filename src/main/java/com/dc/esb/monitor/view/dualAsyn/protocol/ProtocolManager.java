/*
 * Keeps a cache of dual-asynchronous protocol bindings read from the database, and pushes queued
 * binding changes to containers as admin messages. getAllProtocols rebuilds both the binds map and
 * bindList from the "getDualAsynProtocolBinds" rows. setDirty(true) throws that cache away, and
 * getProtocol, getBinds, hasExists, exists and reload load it again. pushItem adds ActionBean
 * entries to actionList. doNotifyContainer groups the entries by location and command, packs and
 * sends each group, stores the replies in retMsg and always empties the queue. Binding type
 * definitions have their own TreeMap cache, which uses the same dirty flag.
 */
package com.dc.esb.monitor.view.dualAsyn.protocol;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.ActionBean;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.beans.ProtocolMapping;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.beans.ResultDetail;
import com.dc.esb.monitor.impls.beans.ServiceProtocolMapping;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.pm.BindingObject;
import com.dc.esb.monitor.impls.service.AbstractPageService;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.interfaces.IServiceProtocolMapping;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.channelMng.DataObjectAdaptorConfig;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfig;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Single shared instance, handed out by getInstance; the private constructor fills the binding
 * cache before the first call returns.
 */
public class ProtocolManager extends AbstractPageService
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ProtocolManager.class);
	private static ProtocolManager instance;

	/**
	 * Keyed by protocol id and holding the same objects as bindList; it becomes null after
	 * setDirty(true) until a method reloads it.
	 */
	private Map<String, IProtocolBind> binds = new HashMap<String, IProtocolBind>();
	private List<IProtocolBind> bindList = new ArrayList<IProtocolBind>();
	/**
	 * Flag shared by two caches: while it is true, getBinds reloads bindings on every call and
	 * getBindTypeDefine rebuilds the type definitions.
	 */
	private boolean dirty;
	/**
	 * Queue of pending changes, created by the first pushItem call; each add and every seek helper
	 * lock on this list object.
	 */
	private List<ActionBean> actionList;
	private List<String> failureList;
	/**
	 * TreeMap keyed by type name, so iteration follows sorted type names; it is rebuilt by
	 * getBindTypeDefine.
	 */
	private Map<String, BindingDefine> bindTypeDefine;
	// 服务器位置，类型，结果数据
	private Map<String, Map<String, List<ResultData>>> retMsg;

	/**
	 * The dirty flag is cleared after loading, so the first lookups use this load instead of
	 * querying again.
	 */
	private ProtocolManager()
	{
		getAllProtocols();
		setDirty(false);
	}

	/**
	 * Marking dirty throws away the cached binds (both fields become null). Callers reload them
	 * through getProtocol, hasExists or reload; exists() reloads them when they have been
	 * discarded.
	 */
	public void setDirty(boolean b)
	{
		// The lists are cleared before being dropped, so any caller still holding the list
		// returned by getAllProtocols sees it emptied.
		if (b)
		{
			if (bindList != null)
			{
				bindList.clear();
			}
			if (binds != null)
			{
				binds.clear();
			}
			binds = null;
			bindList = null;
		}
		this.dirty = b;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public static ProtocolManager getInstance()
	{
		if (instance == null)
		{
			instance = new ProtocolManager();
		}
		return instance;
	}

	/**
	 * Reloads only when binds is null and leaves the dirty flag unchanged.
	 */
	public boolean exists(String protocolId)
	{
		if (binds == null)
		{
			getAllProtocols();
		}
		return binds.get(protocolId) != null;
	}

	/**
	 * Both collections are replaced before the query, so a failed query leaves them empty rather
	 * than null. Each row is parsed by the parser for its bindtype and costs two more queries, one
	 * for locations and one for the service. A row that throws is logged and skipped, so the other
	 * rows still load. With duplicate protocol ids, the map keeps the last row and the list keeps
	 * all of them.
	 */
	public List<IProtocolBind> getAllProtocols()
	{
		bindList = new ArrayList<IProtocolBind>();
		binds = new HashMap<String, IProtocolBind>();
		String sql = "getDualAsynProtocolBinds";
		Map<String, Object> param = new HashMap<String, Object>();
		try
		{
			List<Map<String, String>> list = DBProcessHelper
					.execute(new DBGhost(sql, param));
			for (Map<String, String> map : list)
			{
				// Both type and bindType read the bindtype column: the first selects the parser
				// and the second is stored on the bind.
				String type = map.get("bindtype");
				String uri = map.get("binduri");
				String protocolId = map.get("protocolid");
				String bindType = map.get("bindtype");
				try
				{
					IProtocolBind bind = new ProtocolBind();
					bind.setInnerBind(BindParserFactory.getInstance()
							.getParser(type).parse(uri));
					bind.setProtocolId(protocolId);
					// Locations come from the dual-asynchronous template in getAllBindLocations,
					// not from getBindLocations.
					bind
							.setLocations(getAllBindLocations(bind
									.getProtocolId()));
					bind.setConfig(uri);
					bind.setBindType(bindType);
					((ProtocolBind) bind).setServiceid(getAllBindService(bind
							.getProtocolId()));
					bindList.add(bind);
					binds.put(protocolId, bind);
				} catch (Exception e)
				{
					if (log.isErrorEnabled())
					{
						log.error("协议配置加载失败:"
								+ protocolId, e);
					}
				}
			}
			if (log.isInfoEnabled())
			{
				log.info("共加载可用协议配置:" + bindList.size());
			}
		} catch (Exception e)
		{
			if (log.isErrorEnabled())
			{
				log.error("无法获取协议配置", e);
			}
		}
		return bindList;
	}

	/**
	 * Returns the location column of each "getBindLocations" row; a DBException is logged and
	 * gives an empty list.
	 */
	public List<String> getBindLocations(String protocolId)
	{
		List<String> locations = new ArrayList<String>();
		String templateName = "getBindLocations";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("protocolid", protocolId);
		try
		{
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(templateName, params));
			for (Map<String, String> item : result)
			{
				locations.add(item.get("location"));
			}
		} catch (DBException e)
		{
			if (log.isErrorEnabled())
			{
				log.error(e,e);
			}
		}
		return locations;
	}

	/**
	 * Same as getBindLocations but with the dual-asynchronous template; a null result also gives
	 * an empty list.
	 */
	public List<String> getAllBindLocations(String protocolId)
	{
		List<String> locations = new ArrayList<String>();
		String templateName = "getAllDualAsynBindLocations";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("protocolid", protocolId);
		try
		{
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(templateName, params));
			if (result != null)
			{
				for (Map<String, String> item : result)
				{
					locations.add(item.get("location"));
				}
			}
		} catch (DBException e)
		{
			if (log.isErrorEnabled())
			{
				log.error(e,e);
			}
		}
		return locations;
	}

	/**
	 * Collects the serviceid of every row but returns only the first, and returns "" when there
	 * are no rows or the query fails.
	 */
	public String getAllBindService(String protocolId)
	{
		List<String> locations = new ArrayList<String>();
		String templateName = "getDualRefByPid";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("protocolid", protocolId);
		try
		{
			List<Map<String, String>> result = DBProcessHelper
					.execute(new DBGhost(templateName, params));
			if (result != null)
			{
				for (Map<String, String> item : result)
				{
					locations.add(item.get("serviceid"));
				}
			}
		} catch (DBException e)
		{
			if (log.isErrorEnabled())
			{
				log.error(e,e);
			}
		}
		if(locations.size() > 0){
			return locations.get(0);
		} else {
			return "";
		}
	}

	/**
	 * 由协议的ID来得到协议
	 */
	public IProtocolBind getProtocol(String protocolId)
	{
		// An empty map also triggers reload, so when no bindings are stored, every call queries
		// again; reload clears the dirty flag.
		if (isDirty() || getBinds() == null || getBinds().size() < 1)
		{
			reload();
		}
		if (getBinds().get(protocolId) == null)
		{
			return null;
		}
		return getBinds().get(protocolId);
	}

	/**
	 * 由地址和服务的类型来得到协议绑定的映射列表 Map<serviceid, List<IProtocolMapping>>
	 */
	public Map<String, List<IProtocolMapping>> getBindMapping(String location,
			String stype)
	{
		String sql = "getDualAsynProtocolBinds2";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("type", stype);
		param.put("location", location);
		Map<String, List<IProtocolMapping>> chbinds = new HashMap<String, List<IProtocolMapping>>();
		try
		{
			List<Map<String, String>> list = DBProcessHelper
					.execute(new DBGhost(sql, param));
			for (Map<String, String> map : list)
			{
				String type = map.get("bindtype");
				String uri = map.get("binduri");
				String serviceid = map.get("serviceid");
				String protocolId = map.get("protocolid");
				IProtocolBind bind = new ProtocolBind();
				bind.setInnerBind(BindParserFactory.getInstance().getParser(
						type).parse(uri));
				bind.setConfig(uri);
				bind.setProtocolId(protocolId);
				ProtocolMapping mapping = new ProtocolMapping();
				mapping.setLocation(map.get("location"));
				mapping.setMapType(map.get("maptype"));
				mapping.setServiceId(serviceid);
				mapping.setProtocol(bind);
				mapping.setProtocolId(protocolId);
				mapping.setSType(map.get("stype"));
				mapping.setVersion(map.get("version"));
				// Groups mappings by service id: for example, rows for S1, S1 and S2 give S1 two
				// mappings and S2 one.
				if (chbinds.get(serviceid) == null)
				{
					chbinds.put(serviceid, new ArrayList<IProtocolMapping>());
				}
				chbinds.get(serviceid).add(mapping);
			}
			if (log.isInfoEnabled())
			{
				log.info("共加载可用协议配置:" + bindList.size());
			}
		} catch (Exception e)
		{
			if (log.isErrorEnabled())
			{
				log.error(e,e);
			}
		}
		return chbinds;
	}

	/**
	 * 推送发布项
	 * 
	 * @param map
	 *            新添加的映射项
	 * @param location
	 *            发布的目标
	 */
	public void pushItem(IServiceProtocolMapping map, String location, String proctype)
	{
		if (actionList == null)
		{
			actionList = new ArrayList<ActionBean>();
		}
		synchronized (actionList)
		{
			// The fixed command "UPADATE_BINDING" is the key that seekOutType and seekItems group
			// by.
			actionList.add(new ActionBean("UPADATE_BINDING", location, map, proctype));
		}
	}
	
	/**
	 * Same as the mapping overload, but the target location is read from the binding object.
	 */
	public void pushItem(BindingObject obj, String proctype)
	{
		
		if (actionList == null)
		{
			actionList = new ArrayList<ActionBean>();
		}
		synchronized (actionList)
		{
			actionList.add(new ActionBean("UPADATE_BINDING", obj.getLocation(), obj, proctype ));
		}
	}
	/**
	 * Queues the bean as given, so its own command and locations decide how it is grouped.
	 */
	public void pushItem(ActionBean actionBean) {
		if (actionList == null)
		{
			actionList = new ArrayList<ActionBean>();
		}
		synchronized (actionList)
		{
			actionList.add(actionBean);
		}
	}

	/**
	 * Sends one message for each pair of distinct location and distinct command, in first-seen
	 * order. A reply of "success" records nothing. Any other reply is unpacked into a ResultData
	 * and recorded. A null reply or an ERROR result stops the whole run and returns false. The
	 * finally block empties the queue on every path, so items from a failed run are not sent
	 * again.
	 */
	public boolean doNotifyContainer()
	{
		// 如果actionList为空，直接返回true
		if (actionList == null || actionList.size() < 1)
		{
			if (log.isInfoEnabled())
			{
				log.info("通知列表为空");
			}
			return true;
		}
		if (failureList != null)
		{
			failureList.clear();
		}
		// Both lists are computed once from the queue. For example, a bean for L1 with command A
		// and a bean for L2 with command B give four sends, two of them carrying an empty map from
		// seekItems.
		List<String> locs = seekOut();
		List<String> commands = seekOutType();
		try
		{
			Map<String, Map<String, List<ResultData>>> locationArray = new HashMap<String, Map<String, List<ResultData>>>();
			for (String location : locs)
			{
				Map<String, List<ResultData>> commadnArray = new HashMap<String, List<ResultData>>();
				// flag标识在当前循环位置是否成功,如果已经失败，则不再进行下面的循环
				boolean flag = true;
				for (String cmd : commands)
				{
					List<ResultData> procTypeArray = new ArrayList<ResultData>();
					Map<String, List> objects = seekItems(location, cmd);
					byte[] data = PackHelper.getInstance().pack(objects);
					Properties props = new Properties();
					props.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
					props.setProperty("MXSD_ADMIN_SUB_TYPE",
							"DUAL_UPADATE_BINDING");
					props.setProperty("MXSD_DISTINCT_TO", location);
					byte[] ret = null;
					ret = ManagerFactory.getManager().process(data, props);
					if (ret != null)
					{
						// The reply is decoded as UTF-8 only to compare it with "success" and to
						// log it.
						String str = new String(ret, "utf-8");
						if (str.equalsIgnoreCase("success"))
						{
							if (log.isInfoEnabled())
							{
								log.info("通知容器完成:" + location + "/" + cmd + "/");
							}
						}
						else
						{
							try
							{
								CompositeData retData = new NewConvertUtil()
										.unpack(ret);
								ResultData rd = new ResultData(retData);
								procTypeArray.add(rd);
								// Only a result type of ERROR, in any letter case, counts as
								// failure; other result types are recorded and the loop goes on.
								if (rd.getResultType().equalsIgnoreCase("ERROR"))
								{
									flag = false;
								}
							} catch (Throwable th)
							{
								if (log.isWarnEnabled())
								{
									log.warn("无法识别的返回报文:" + str);
								}
							}
						}
					}
					else
					{
						if (log.isInfoEnabled())
						{
							log.info("通知容器失败:" + location + "/" + cmd);
						}
						flag = false;
					}
					// The command's list is stored even when it is empty, so retMsg shows which
					// commands were sent.
					commadnArray.put(cmd, procTypeArray);
					// Stopping here skips the remaining commands of this location and all later
					// locations.
					if (!flag) {
						locationArray.put(location, commadnArray);
						retMsg = locationArray;
						return false;
					}
				}
				locationArray.put(location, commadnArray);
			}
			retMsg = locationArray;
			return true;
		} catch (Exception e)
		{
			if (log.isErrorEnabled())
			{
				log.error(e, e);
			}
			return false;
		} finally
		{
			if (actionList != null)
			{
				actionList.clear();
			}
		}
	}

	/**
	 * Returns the distinct commands in first-seen order, read while holding the queue lock; the
	 * result is empty when the queue is null or empty.
	 */
	private List<String> seekOutType()
	{
		List<String> commands = new ArrayList<String>();
		if (actionList != null && actionList.size() >= 1)
		{
			synchronized (actionList)
			{
				for (ActionBean bean : actionList)
				{
					String command = bean.getCommand();
					if (!commands.contains(command))
					{
						commands.add(command);
					}
				}
			}
			return commands;
		}
		else
		{
			return commands;
		}
	}

	// 筛选出被操作的类型，比如是add,还是remove或者update
	private List<String> seekOutPType()
	{
		List<String> locations = new ArrayList<String>();
		if (actionList != null && actionList.size() >= 1)
		{
			synchronized (actionList)
			{
				for (ActionBean bean : actionList)
				{
					String loc = bean.getActionType();
					if (!locations.contains(loc))
					{
						locations.add(loc);
					}
				}
			}
			return locations;
		}
		else
		{
			return locations;
		}
	}

	/**
	 * Collects the source of each bean whose location list contains the location exactly and whose
	 * command matches case-insensitively. The sources are grouped by lower-cased action type, so
	 * "Update" and "update" share one key. merger treats every item under "update" as an
	 * IServiceProtocolMapping.
	 */
	private Map<String, List> seekItems(String location, String type)
	{
		Map<String, List> map = new HashMap<String, List>();
		if (actionList != null && actionList.size() >= 1)
		{
			synchronized (actionList)
			{
				for (ActionBean bean : actionList)
				{
					if (bean.getLocationList().contains(location)
							&& bean.getCommand().equalsIgnoreCase(type))
					{
						String procType = bean.getActionType().toLowerCase();
						if (map.get(procType) == null)
						{
							map.put(procType, new ArrayList());
						}
						map.get(procType).add(bean.getSource());
					}
				}
			}
			if (map.containsKey("update"))
			{
				updateMap(map, merger(map));
			}
			return map;
		}
		else
		{
			return map;
		}
	}

	/**
	 * Replaces the "update" list with one merged mapping per service id, in HashMap key order
	 * rather than queue order; an empty merge leaves the list unchanged.
	 */
	private void updateMap(Map<String, List> map,
			Map<String, IServiceProtocolMapping> mergerMap)
	{
		if (!mergerMap.isEmpty())
		{
			List<IServiceProtocolMapping> list = new ArrayList<IServiceProtocolMapping>();

			for (Iterator<String> iterator = mergerMap.keySet().iterator(); iterator
					.hasNext();)
			{
				String key = iterator.next();

				list.add(mergerMap.get(key));
			}

			map.put("update", list);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, IServiceProtocolMapping> merger(
			Map<String, List> sourceMap)
	{
		Map<String, IServiceProtocolMapping> mergerMap = new HashMap<String, IServiceProtocolMapping>();

		for (Iterator<String> iterator = sourceMap.keySet().iterator(); iterator
				.hasNext();)
		{
			String key = iterator.next();
			if (key.equalsIgnoreCase("update"))
			{
				List<IServiceProtocolMapping> list = sourceMap.get(key);
				IServiceProtocolMapping serviceProtocolMapping = null;
				IProtocolMapping requestmap = null;
				IProtocolMapping responseMap = null;
				String servicetype = null;
				for (Iterator<IServiceProtocolMapping> iterator2 = list
						.iterator(); iterator2.hasNext();)
				{
					IServiceProtocolMapping protocolm = iterator2.next();
					String serviceid = protocolm.getServiceId();
					if (mergerMap.containsKey(serviceid))
					{
						serviceProtocolMapping = mergerMap.get(serviceid);
						// Reuses the mapping objects made by earlier items, so later items update
						// them in place.
						requestmap = (serviceProtocolMapping
								.getRequestMapping() != null) ? serviceProtocolMapping
								.getRequestMapping()
								: null;
						responseMap = (serviceProtocolMapping
								.getResponseMapping() != null) ? serviceProtocolMapping
								.getResponseMapping()
								: null;
					}
					else
					{
						serviceProtocolMapping = new ServiceProtocolMapping();
						serviceProtocolMapping.setServiceId(serviceid);
						mergerMap.put(serviceid, serviceProtocolMapping);
						requestmap = null;
						responseMap = null;
					}
					servicetype = protocolm.getBindType();
					serviceProtocolMapping.setBindType(servicetype);
					if (protocolm.getRequestMapping() != null)
					{
						if (requestmap == null)
						{
							requestmap = new ProtocolMapping();
							requestmap.setMapType("request");
							serviceProtocolMapping.setRequestMapping(requestmap);
						}
						IProtocolMapping reqM = protocolm.getRequestMapping();
						String reqPid = reqM.getProtocolId();
						requestmap.setProtocolId(reqPid);
					}
					if (protocolm.getResponseMapping() != null)
					{
						if (responseMap == null)
						{
							responseMap = new ProtocolMapping();
							responseMap.setMapType("response");
							serviceProtocolMapping.setResponseMapping(responseMap);
						}
						IProtocolMapping resM = protocolm.getResponseMapping();
						String resPid = resM.getProtocolId();
						responseMap.setProtocolId(resPid);
					}
				}
			}

		}

		return mergerMap;
	}

	/**
	 * Returns the distinct locations across all beans' location lists, in first-seen order.
	 */
	private List<String> seekOut()
	{
		List<String> locations = new ArrayList<String>();
		if (actionList != null && actionList.size() >= 1)
		{
			synchronized (actionList)
			{
				for (ActionBean bean : actionList)
				{
					List<String> l = bean.getLocationList();
					for (String loc : l)
					{
						if (!locations.contains(loc))
						{
							locations.add(loc);
						}
					}
				}
			}
			return locations;
		}
		else
		{
			return locations;
		}
	}

	/**
	 * The only reload path that also clears the dirty flag after loading.
	 */
	public void reload()
	{
		getAllProtocols();
		setDirty(false);
	}

	/**
	 * Reloads while dirty but does not clear the flag. updateBindTypeDefine and
	 * deleteBindTypeDefine call setDirty(true) and then setDirty(false), which leaves binds null
	 * with dirty false, so callers must handle a null return as getProtocol, hasExists and exists
	 * do.
	 */
	Map<String, IProtocolBind> getBinds()
	{
		if (isDirty())
		{
			getAllProtocols();
		}
		return binds;
	}

	/**
	 * Reloads without clearing dirty, and answers false when nothing could be loaded.
	 */
	public boolean hasExists(String protocolId)
	{
		if(isDirty() || getBinds() == null || getBinds().isEmpty()) {
			getAllProtocols();
		}
		if(getBinds() == null || getBinds().isEmpty()){
			return false;
		} else {
			
			return getBinds().get(protocolId) != null;
		}
	}

	public List<String> getFailureList()
	{
		return failureList;
	}

	/**
	 * A type with no stored definition is allowed. Otherwise every bit of nodeType must be set in
	 * containerType: with containerType 6 (110), nodeType 2 gives true, nodeType 1 gives false,
	 * and nodeType 0 always gives true.
	 */
	public boolean canbeUsed(String bindType, int nodeType)
	{
		if (isDirty() || bindTypeDefine == null || bindTypeDefine.size() < 1)
		{
			bindTypeDefine = getBindTypeDefine();
		}
		if (bindTypeDefine.get(bindType) == null)
		{
			return true;
		}
		BindingDefine t = bindTypeDefine.get(bindType);
		if ((nodeType & t.getContainerType()) == nodeType)
		{
			return true;
		}
		return false;
	}

	/**
	 * The new TreeMap is assigned before the query, so a failed query leaves it empty and the next
	 * call tries again. A missing or non-numeric containertype throws inside the loop and leaves a
	 * partial map. Success clears the shared dirty flag, which also stops getBinds from reloading.
	 */
	public Map<String, BindingDefine> getBindTypeDefine()
	{
		if (isDirty() || bindTypeDefine == null || bindTypeDefine.size() < 1)
		{
			bindTypeDefine = new TreeMap<String, BindingDefine>();
			String sql = "getBindTypeDefine";
			Map<String, Object> param = new HashMap<String, Object>();
			try
			{
				List<Map<String, String>> list = DBProcessHelper
						.execute(new DBGhost(sql, param));
				for (Map<String, String> map : list)
				{
					String typeName = map.get("typename");
					int nodeType = Integer.parseInt(map.get("containertype"));
					BindingDefine bindDefine = new BindingDefine();
					// Only non-null optional columns are set, so missing ones keep the
					// BindingDefine defaults.
					if (map.get("configimpl") != null)
						bindDefine.setConfigImpl(map.get("configimpl"));
					if (map.get("parserimpl") != null)
						bindDefine.setParserImpl(map.get("parserimpl"));
					if (map.get("invokerimpl") != null)
						bindDefine.setInvokerImpl(map.get("invokerimpl"));
					if(map.get("vmpath") != null)
						bindDefine.setVmpath(map.get("vmpath"));
					bindDefine.setContainerType(nodeType);
					bindDefine.setTypeName(typeName);
					bindTypeDefine.put(typeName, bindDefine);
				}
				setDirty(false);
			} catch (Exception e)
			{
				if (log.isErrorEnabled())
				{
					log.error(e,e);
				}
			}
		}
		return bindTypeDefine;
	}

	public Map<String, Map<String, List<ResultData>>> getReturnData()
	{
		return retMsg;
	}

	/**
	 * Returns false for exactly the twelve listed connector names, compared case-sensitively, and
	 * true for any other name; type must not be null.
	 */
	public boolean isExtType(String type)
	{
		if (type.equals("EJBServiceConnector")
				|| type.equals("EJBChannelConnector")
				|| type.equals("HTTPServiceConnector")
				|| type.equals("HTTPChannelConnector")
				|| type.equals("JMSServiceConnector")
				|| type.equals("JMSChannelConnector")
				|| type.equals("TCPServiceConnector")
				|| type.equals("TCPChannelConnector")
				|| type.equals("WSServiceConnector")
				|| type.equals("UDDIServiceServiceConnector")
				|| type.equals("UDDINodeServiceConnector")
				|| type.equals("WSChannelConnector"))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Setting dirty first forces getBindTypeDefine to reload from the database, so the choice
	 * between add and update reflects stored rows. It also drops the binding cache. If execute
	 * throws, the exception propagates and dirty stays true.
	 */
	public boolean updateBindTypeDefine(BindingDefine bindDefine) throws Exception {
		this.setDirty(true);
		String sql = "addBindTypeDefine";//新加数据
		if(getBindTypeDefine().containsKey(bindDefine.getTypeName()))//存在就更新
			sql = "updateBindTypeDefine";
		Map<String, Object> map = new HashMap<String, Object>();
		String typeName = bindDefine.getTypeName();
		int nodeType = bindDefine.getContainerType();
		map.put("typename", typeName);
		map.put("containertype", nodeType);
		map.put("configimpl", bindDefine.getConfigImpl());
		map.put("vmpath", bindDefine.getVmpath());
		map.put("parserimpl", bindDefine.getParserImpl());
		map.put("invokerimpl", bindDefine.getInvokerImpl());
		DBProcessHelper.execute(sql, map);
		bindTypeDefine.put(typeName, bindDefine);
		setDirty(false);
		return true;
	}
	
	/**
	 * Removes the row and then the cached entry; setDirty(true) also drops the binding cache, as
	 * in updateBindTypeDefine.
	 */
	public boolean deleteBindTypeDefine(BindingDefine bindDefine) throws Exception {
		this.setDirty(true);
		String sql = "delBindTypeDefine";//删除数据
		Map<String, Object> map = new HashMap<String, Object>();
		String typeName = bindDefine.getTypeName();
		map.put("typename", typeName);
		DBProcessHelper.execute(sql, map);
		bindTypeDefine.remove(typeName);
		this.setDirty(false);
		return true;
	}
	
	/**
	 * Wraps the results of the most recent doNotifyContainer run.
	 */
	public ResultDetail getReturnDetail()
	{
		return new ResultDetail(getReturnData());
	}
	
	/**
	 * Reloads the whole binding cache through getAllProtocols, and gives the service an empty
	 * adaptor list when it has none, so the service is changed. The available list holds protocols
	 * usable on nodeType whose id matches no configured Protocol name, each converted by its
	 * parser's reverse. A failed conversion is logged and that protocol is skipped.
	 */
	public AdaptorConfig getProtocolAdaptor(Service service, int nodeType) {
		AdaptorConfig protocolAdaptor = null;
		List srcList = new ArrayList();
		List<IProtocolBind> allsrcList = getInstance().getAllProtocols();
		if(service.getProtocolAdaptor() == null)
			service.setProtocolAdaptor(new ArrayList());
		List<Protocol> cfg = service.getProtocolAdaptor();
		for (IProtocolBind p : allsrcList) {
			boolean hasUserd = false;
			if(canbeUsed(p.getType(), nodeType)){
				for (Protocol hasPro : cfg) {
					if(hasPro.getName().equals(p.getProtocolId()))
						hasUserd = true;
				}
				if(!hasUserd) {
					try {
						srcList.add(BindParserFactory.getInstance().getParser(p.getType()).reverse(p));
					} catch (Exception e) {
						if(log.isErrorEnabled())
							log.error(e,e);
					}
				}
			}
		}
		protocolAdaptor = new DataObjectAdaptorConfig(cfg, srcList, null);
		return protocolAdaptor;
	}
	
	/**
	 * Returns null for a type name that has no definition.
	 */
	public BindingDefine getBindDefine(String name){
		return this.getBindTypeDefine().get(name);
	}
	
	/**
	 * Splits the template on "|" and then on ",": "a,1|b" gives a=1 and b="", and "a,1,2" gives
	 * a=1. When Util.isNull reports the template as null, the result is an empty list.
	 */
	public List<Param> parseBindDefine(String template) {
		List<Param> result = new ArrayList<Param>();
		if(!Util.isNull(template)){
			String[] ps = template.split("\\|");
			for (String p : ps) {
				String[] temp = p.split(",");
				Param np = new Param();
				np.setName(temp[0]);
				if(temp.length < 2)
					np.setValue("");
				else
					np.setValue(temp[1]);
				result.add(np);
			}
		}
		return result;
	}
	
	/**
	 * Inverse of parseBindDefine: [a=1, b=""] gives "a,1|b,", which parses back to the same pairs.
	 * A null value is written as the text "null".
	 */
	public String reverseBindDefine(List<Param> config) {
		StringBuffer result = new StringBuffer();
		if(!Util.isNull(config))
			for (Param p : config) {
				result.append(p.getName() + "," + p.getValue() + "|");
			}
		if(result.length() > 0)
			return result.substring(0, result.length() - 1);
		else 
			return result.toString();
	}
}
