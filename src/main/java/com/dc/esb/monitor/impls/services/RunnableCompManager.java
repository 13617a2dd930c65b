/*
 * Sends channel and protocol admin commands (stop, start, get status) for a given location to
 * ManagerFactory's manager, and turns the packed replies into lists or status maps. Each call
 * builds a Properties header with the message type, admin sub-type, target, action and destination
 * location. It passes a body to the manager, unpacks the reply bytes with NewConvertUtil into
 * ResultData, and reads the first result entry as a list of strings. Status replies arrive as
 * "name=state" strings, which are split and run through transform. Failures are logged and give an
 * empty list or map instead of an exception.
 */
package com.dc.esb.monitor.impls.services;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.util.ConsoleCommandBuilder;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.ResultUtils;
import com.dc.esb.monitor.interfaces.IRunnableComponent;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RunnableCompManager implements IRunnableComponent {

	/**
	 * Created by getInstance on its first call; the private constructor leaves that method as the
	 * only source of instances.
	 */
	private static RunnableCompManager instance = null;
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			RunnableCompManager.class);

	private RunnableCompManager() {

	}

	/**
	 * Returns the strings from the first entry of the reply's result data. A null reply or any
	 * exception gives a new empty list, so callers cannot tell a failure from an empty answer.
	 */
	public List<String> stopChannels(List<String> channelList, String location) {
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "RUNNABLE_MANAGER");
		prop.setProperty("MXSD_TARGET_TYPE", "CHANNEL");
		prop.setProperty("MXSD_ACTION_TYPE", "STOP");
		// MXSD_DISTINCT_TO routes the command to the given location.
		prop.setProperty("MXSD_DISTINCT_TO", location);

		try {
			// The body is the channel list as encoded by ConsoleCommandBuilder.toContent.
			byte[] result = ManagerFactory.getManager().process(
					ConsoleCommandBuilder.toContent(channelList), prop);
			if (result != null) {
				NewConvertUtil util = new NewConvertUtil();
				ResultData rd = new ResultData(util.unpack(result));
				return ResultUtils.byteArray2List((CompositeData) rd
						.getResultData().get(0));
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return new ArrayList<String>();
	}

	/**
	 * Follows the same flow as stopChannels with action START, including an empty list on a null
	 * reply or any exception.
	 */
	public List<String> startChannels(List<String> channelList, String location) {
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "RUNNABLE_MANAGER");
		prop.setProperty("MXSD_TARGET_TYPE", "CHANNEL");
		prop.setProperty("MXSD_ACTION_TYPE", "START");
		prop.setProperty("MXSD_DISTINCT_TO", location);

		try {
			byte[] result = ManagerFactory.getManager().process(
					ConsoleCommandBuilder.toContent(channelList), prop);
			if (result != null) {
				NewConvertUtil util = new NewConvertUtil();
				ResultData rd = new ResultData(util.unpack(result));
				return ResultUtils.byteArray2List((CompositeData) rd
						.getResultData().get(0));
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return new ArrayList<String>();
	}

	public Map<String, String> getChannelStatus(String location) {
		// Returns an empty map without sending anything when ServiceUtil reports no channels for
		// the location.
		if (ServiceUtil.getChannelList(location).size() == 0) {
			return new HashMap<String, String>();
		}
		java.util.List<String> statusList = null;
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "RUNNABLE_MANAGER");
		prop.setProperty("MXSD_TARGET_TYPE", "CHANNEL");
		prop.setProperty("MXSD_ACTION_TYPE", "GET_STATUS");
		prop.setProperty("MXSD_DISTINCT_TO", location);

		try {
			// The body is only the location name, encoded as UTF-8.
			byte[] result = ManagerFactory.getManager().process(
					location.getBytes("utf8"), prop);
			if (result != null) {
				NewConvertUtil util = new NewConvertUtil();
				ResultData rd = new ResultData(util.unpack(result));
				statusList = ResultUtils.byteArray2List((CompositeData) rd
						.getResultData().get(0));

			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		Map<String, String> map = new HashMap<String, String>();
		// statusList stays null when the reply was null or an exception was caught, so the map
		// comes back empty.
		if (statusList != null && statusList.size() != 0) {
			Iterator<String> iter = statusList.iterator();
			while (iter.hasNext()) {
				String str = iter.next();
				// Each entry is split on '=': for "CH1=start" the key is "CH1" and the value is
				// transform("start"), the running-status text.
				String[] chs = str.split("=");
				map.put(chs[0], transform(chs[1]));
			}
		}
		return map;
	}

	public Map<String, String> getProtocolStatus(String location) {
		// The guard checks the channel list for the location, not a protocol list; with no
		// channels the result is empty and no command is sent.
		if (ServiceUtil.getChannelList(location).size() == 0) {
			return new HashMap<String, String>();
		}
		java.util.List<String> statusList = null;
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "RUNNABLE_MANAGER");
		prop.setProperty("MXSD_TARGET_TYPE", "PROTOCOL");
		prop.setProperty("MXSD_ACTION_TYPE", "GET_STATUS");
		prop.setProperty("MXSD_DISTINCT_TO", location);

		try {
			byte[] result = ManagerFactory.getManager().process(
					location.getBytes("utf8"), prop);
			if (result != null) {
				NewConvertUtil util = new NewConvertUtil();
				ResultData rd = new ResultData(util.unpack(result));
				statusList = ResultUtils.byteArray2List((CompositeData) rd
						.getResultData().get(0));

			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		Map<String, String> map = new HashMap<String, String>();
		if (statusList != null && statusList.size() != 0) {
			Iterator<String> iter = statusList.iterator();
			while (iter.hasNext()) {
				String str = iter.next();
				String[] chs = str.split("=");
				map.put(chs[0], transform(chs[1]));
			}
		}
		return map;
	}

	/**
	 * Any value equal to "start" ignoring case, "START" included, maps to the running text; every
	 * other value, such as "stop" or an unknown state, maps to the stop text.
	 */
	private String transform(String str) {
		return (str.equalsIgnoreCase("start")) ? msgBundle
				.getString("service.status.running") : msgBundle
				.getString("service.status.stop");
	}

	/**
	 * Creates the single instance on the first call and returns that same object on later calls.
	 */
	public static RunnableCompManager getInstance() {
		if (instance == null)
			instance = new RunnableCompManager();
		return instance;
	}

}
