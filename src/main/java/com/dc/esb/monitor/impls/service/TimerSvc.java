/*
 * Manages timer services for the monitor. addTimer stores a timer as one service row plus one row
 * per property in a single batch, and removeTimer asks the container to stop the timer before
 * deleting its rows. Start and stop requests look up each timer's deployment location in the
 * database, group the IDs by location and send one packed admin message per location through
 * ConsumerClient, returning each location's reply strings. The public operations are synchronized
 * on the instance, so only one runs at a time per TimerSvc.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.techservice.timer.data.TimerData;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.TimerBean;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.TimerBeanUtil;
import com.dc.esb.monitor.sequence.manager.SequenceManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 本类用于停止/启动/设置/删除定时器的操作。所有方法均采用同步方式，使用ConsumerClient作为客户端与容器进行通讯。
 */
public class TimerSvc
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(TimerSvc.class);

	/**
	 * 
	 * @param timer
	 *            为通过界面创建的定时器实体对象
	 * @param location
	 *            目标容器，为空时使用默认容器
	 * @return 定时器创建成功返回true
	 * @throws AdminServiceException
	 *             表示系统在创建定时器时发生错误。错误信息可以通过Exception读取
	 */
	public synchronized boolean addTimer(TimerBean timer, String location)
			throws AdminServiceException
	{
		// A null timer skips all work and returns false.
		if (timer != null)
		{
			if (location == null || "".equals(location))
			{
				LocationUtil lsvc = new LocationUtil();
				List<String> list = lsvc.getContainerList();
				// The current out location is used only when at least one container is listed;
				// with none, or with no current out location, the call throws before touching the
				// database.
				if (list != null && list.size() > 0)
				{
					location = GlobalParam.getInstance().getCurOutLoc();
					if (log.isInfoEnabled())
						log.info("未指定目标容器,使用默认容器:" + location);
				}
				if (location == null || "".equals(location))
				{
					throw new AdminServiceException("无法获取可用的容器");
				}
			}

			Properties prop = timer.getProps();
			// subtype and target are set on the timer's Properties before the loop, so they are
			// saved as property rows too; e.g. three other distinct properties give five property
			// rows plus the service row.
			prop.setProperty("subtype", "timer");
			prop.setProperty("target", location);
			String sql = "addSvc04";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("serviceid", timer.getName());
			params.put("servicetype", "BASE");
			params.put("prepared", "true");
			params.put("truetype", "ext");
			params.put("location", location);
			DBProcessHelper helper = new DBProcessHelper();
			try
			{
				// All inserts share one batch that is submitted together and rolled back together
				// on failure.
				helper.addBatch(new DBGhost(sql, params));
				Iterator it = prop.keySet().iterator();
				while (it.hasNext())
				{
					String name = it.next().toString();
					String value = prop.getProperty(name);
					String desc = timer.getDescrption(name);
					String sql2 = "addBaseSvc04";
					Map<String, Object> params2 = new HashMap<String, Object>();
					params2.put("serviceid", timer.getName());
					params2.put("name", name);
					params2.put("value", value);
					params2.put("description", desc);
					// Each property row takes its own id from the baseservices_id_sq sequence.
					params2.put("id", SequenceManagerFactory.getInstance().getSequenceManager(
							"baseservices_id_sq").nextValue());
					helper.addBatch(new DBGhost(sql2, params2));
				}
				// When submit reports false the batch is rolled back and the method falls through
				// to return false instead of throwing.
				if (!helper.submit())
				{
					helper.rollback(null);
				} else
				{
					return true;
				}
			} catch (DBException e)
			{
				// A failing rollback is only logged, so the original DBException is the one
				// wrapped and thrown.
				try
				{
					helper.rollback(null);
				} catch (DBException e1)
				{
					if (log.isErrorEnabled())
						log.error(e1, e1);
				}
				throw new AdminServiceException(e);
			} finally
			{
				// The helper is closed on every path, including the successful return.
				try
				{
					helper.close();
				} catch (DBException e)
				{
					if (log.isErrorEnabled())
						log.error(e, e);
				}
			}
		}
		return false;
	}

	public synchronized boolean removeTimer(String timerID) throws AdminServiceException
	{
		// The stop request is best effort: any Throwable, including an AdminServiceException from
		// _notifyContainer, is logged as a warning and the rows are still deleted.
		try
		{
			List<String> list = new ArrayList<String>();
			list.add(timerID);
			this._notifyContainer(list, "STOP_TIMERS");
		} catch (Throwable th)
		{
			if (log.isWarnEnabled())
				log.warn("停止定时器时发生异常:" + th.getMessage());
		}
		// 从数据库获取定时器部署位置
		String location = this.getLocation(timerID);
		DBProcessHelper helper = new DBProcessHelper();
		// Without a stored location nothing is deleted and the call throws, though the stop
		// request above has already been attempted.
		if (location != null)
		{
			String sql = "deleteBaseSvc";
			Map<String, Object> params = new HashMap<String, Object>();
			// The same map feeds both deleteBaseSvc and delFromSvcInfo, so both statements see the
			// timer id as serviceid and as name.
			params.put("serviceid", timerID);
			params.put("name", timerID);
			params.put("location", location);
			try
			{
				helper.addBatch(new DBGhost(sql, params));
				sql = "delFromSvcInfo";
				// If the rollback in this handler throws a DBException, the outer handler catches
				// it, logs it, tries one more rollback and throws; the AdminServiceException
				// thrown here is not a DBException, so it passes the outer catch.
				try
				{
					helper.addBatch(new DBGhost(sql, params));
					if (!helper.submit())
					{
						helper.rollback(null);
						return false;
					} else
					{
						return true;
					}
				} catch (DBException e)
				{
					if (log.isErrorEnabled())
						log.error(e, e);
					helper.rollback(null);
					throw new AdminServiceException("无法删除定时器:" + e.getMessage());
				}
			} catch (DBException e)
			{
				if (log.isErrorEnabled())
					log.error(e, e);
				try
				{
					helper.rollback(null);
				} catch (DBException e1)
				{
					if (log.isErrorEnabled())
						log.error(e1, e1);
				}
				throw new AdminServiceException("无法删除定时器:" + e.getMessage());
			} finally
			{
				try
				{
					helper.close();
				} catch (DBException e)
				{
					if (log.isErrorEnabled())
						log.error(e, e);
				}
			}
		} else
		{
			throw new AdminServiceException("无法获取定时器部署位置");
		}
	}

	/**
	 * 停止所有定时器。
	 */
	public synchronized Map<String, List<String>> stopAll() throws AdminServiceException
	{
		// A null list means the timer query failed; an empty list is also an error, so stopAll
		// never sends an empty request.
		List<String> ids = this.getAllTimers();
		if (ids == null)
			throw new AdminServiceException("无法获取定时器列表");
		if (ids.size() > 0)
			return this.stopTimer(ids);
		else
			throw new AdminServiceException("没有设置任何定时器");
	}

	/**
	 * 停止指定定时器
	 * 
	 * @param ids
	 *            定时器ID列表
	 */
	private Map<String, List<String>> stopTimer(List<String> ids) throws AdminServiceException
	{
		return _notifyContainer(ids, "STOP_TIMERS");
	}

	/**
	 * 启动全部定时器
	 */
	public synchronized Map<String, List<String>> startAll() throws AdminServiceException
	{
		// Same null and empty checks as stopAll.
		List<String> ids = this.getAllTimers();
		if (ids == null)
			throw new AdminServiceException("无法获取定时器列表");
		if (ids.size() > 0)
			return this.startTimer(ids);
		else
			throw new AdminServiceException("没有设置任何定时器");
	}

	/**
	 * 获得所有定时器
	 */
	public synchronized List<String> getAllTimers()
	{
		// Runs getTimerSvcs with no parameters and keeps only the serviceid column in row order; a
		// DBException is logged and gives null.
		String sql = "getTimerSvcs";
		Map<String, Object> params = new HashMap<String, Object>();
		try
		{
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, params));
			List<String> ret = new ArrayList<String>();
			for (Map<String, String> item : result)
			{
				ret.add(item.get("serviceid"));
			}
			return ret;
		} catch (DBException e)
		{
			if (log.isErrorEnabled())
				log.error(e, e);
			return null;
		}
	}

	/**
	 * 启动指定定时器。
	 * 
	 * @param ids
	 *            定时器ID列表
	 * @throws AdminServiceException
	 *             系统在设置时发生的任何错误。
	 */
	public synchronized Map<String, List<String>> startTimer(List<String> ids)
			throws AdminServiceException
	{
		return this._notifyContainer(ids, "START_TIMERS");
	}

	/**
	 * @param ids
	 *            定时器ID列表
	 * @param cmd
	 *            为START_TIMERS，STOP_TIMERS
	 */
	private Map<String, List<String>> _notifyContainer(List<String> ids, String cmd)
			throws AdminServiceException
	{
		// 按目标容器分组
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		// locations keeps the order in which locations first appear, so containers are notified in
		// id order; e.g. [t1,t2,t3] with t1 and t3 at L1 and t2 at L2 sends [t1,t3] to L1, then
		// [t2] to L2.
		List<String> locations = new ArrayList<String>();
		for (String id : ids)
		{
			// IDs with no known location group under a null key and are sent with no target set.
			String location = this.getLocation(id);
			if (map.get(location) == null)
			{
				map.put(location, new ArrayList<String>());
				locations.add(location);
			}
			map.get(location).add(id);
		}
		// 逐个通知各容器
		for (String location : locations)
		{
			Properties prop = new Properties();
			prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			if (location != null)
				prop.setProperty("MXSD_DISTINCT_TO", location);
			prop.setProperty("MXSD_ADMIN_SUB_TYPE", cmd);
			// The id list is removed before sending and replaced by the container's reply strings,
			// so the returned map holds only locations that answered, each keyed to its ret_str
			// values; a location with no response is logged and left out.
			byte[] req = convert(map.remove(location));
			if (req != null)
			{
				ConsumerClient client = ConsumerClient.getInstance();
				try
				{
					// Each send waits up to getWaitTime; any exception stops the loop, so later
					// locations are not notified and the caller gets an AdminServiceException.
					byte[] res = client.send("SystemAdminService", req, getWaitTime(), prop);
					if (res != null)
					{
						map.put(location, convertResult(res));
					} else
					{
						if (log.isErrorEnabled())
							log.error(location + "无响应");
					}
				} catch (Exception e)
				{
					if (log.isErrorEnabled())
						log.error(e, e);
					throw new AdminServiceException(e);
				}
			}
		}
		return map;
	}

	/**
	 * 解析容器的响应，取出ret_str数组中的各个字符串。
	 * 
	 * @param res
	 *            容器返回的报文
	 */
	private List<String> convertResult(byte[] res)
	{
		if (res != null)
		{
			NewConvertUtil util = new NewConvertUtil();
			CompositeData cd = util.unpack(res);
			List<String> list = null;
			// Returns null when the reply has no ret_str array and an empty list when the array is
			// empty, so callers can tell a missing array from an empty one.
			if (cd != null && cd.getArray("ret_str") != null)
			{
				list = new ArrayList<String>();
				Array failurList = cd.getArray("ret_str");
				if (failurList != null && failurList.size() > 0)
				{
					int size = failurList.size();
					for (int i = 0; i < size; i++)
					{
						list.add(failurList.getField(i)
								.strValue());
					}
				}
			}
			return list;
		}
		return null;

	}

	/**
	 * 打包为如下格式:List<CompositeData> timerlist<br>
	 * CompositeData--> String name 定时器名称 <br>
	 * CompositeData--> String serviceid 调用服务名称 <br>
	 * CompositeData--> String timerType 定时器类型 <br>
	 * CompositeData--> String startTime 开始时间<br>
	 * CompositeData--> String endTime 结束时间<br>
	 * CompositeData--> String scheduler 规则<br>
	 * CompositeData--> long interval 定时时间间隔或执行时间<br>
	 * CompositeData--> int repeatTimes 重复执行次数<br>
	 * CompositeData--> String className 类名称<br>
	 * 
	 * @param list
	 *            定时器ID列表
	 */
	private byte[] convert(List<String> list)
	{
		// Returns null only for a null or empty list.
		if (list != null && list.size() > 0)
		{
			CompositeData cd = new CompositeData();
			Array array = new Array();
			Iterator iterator = list.iterator();

			while (iterator.hasNext())
			{
				String name = (String) iterator.next();
				TimerBeanUtil util = new TimerBeanUtil();
				TimerData timerData = util.getBeanByID(name).getTd();
				// Timers whose bean has no TimerData are skipped, but the message is still packed,
				// so a list of only such timers yields a request with an empty timerlist array.
				if (timerData != null)
				{
					Field svcname = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					Field invokerSvcID = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					Field timerType = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					Field startTime = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					Field endTime = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					Field scheduler = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					Field interval = new Field(new FieldAttr(FieldType.FIELD_LONG, 10));
					Field repeatTimes = new Field(new FieldAttr(FieldType.FIELD_INT, 10));
					Field className = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));

					svcname.setValue(timerData.getName());
					invokerSvcID.setValue(timerData.getServiceId());
					timerType.setValue(timerData.getTimerType());
					// Start and end times use the JVM default locale's date-time format, so the
					// text the container receives depends on that locale.
					DateFormat df = DateFormat.getDateTimeInstance();
					startTime.setValue(df.format(timerData.getStartTime()));
					endTime.setValue(df.format(timerData.getEndTime()));
					scheduler.setValue(timerData.getScheduler());
					interval.setValue(timerData.getInterval());
					repeatTimes.setValue(timerData.getRepeatTimes());
					className.setValue(timerData.getClassName());

					CompositeData timer = new CompositeData();
					timer.addField("name", svcname);
					timer.addField("serviceid", invokerSvcID);
					timer.addField("timerType", timerType);
					timer.addField("startTime", startTime);
					timer.addField("endTime", endTime);
					timer.addField("scheduler", scheduler);
					timer.addField("interval", interval);
					timer.addField("repeatTimes", repeatTimes);
					timer.addField("className", className);
					array.addStruct(timer);

				}
			}
			cd.addArray("timerlist", array);
			return new NewConvertUtil().pack(cd);

		}
		return null;
	}

	// 从数据库中得到服务名称对应的部署位置
	private String getLocation(String timerID)
	{
		String sql = "getTimerSvcLoc";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serviceid", timerID);
		try
		{
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, params));
			if (result != null && result.size() > 0)
				return result.get(0).get("paramvalue");
			else
				return null;
		} catch (DBException e)
		{
			if (log.isErrorEnabled())
				log.error(e, e);
			return null;
		}
	}

	private long getWaitTime()
	{
		// The value is 20000, passed to ConsumerClient.send as its wait time for every location.
		return 20 * 1000;
	}
}
