package com.dc.esb.container.adaptor.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.util.StringUtils;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads thread pool definitions from a JSON body of the form {"stateArray":[{name, coreSize,
 * maxSize, aliveTime, taskQueueSize, timeUnit}, ...]} and hands them to ThreadPoolConfig.
 */
public class ThreadPoolLoadInvoker extends AbstractAutoRunInvoker {
	private static MyLog log = MyLogHelper.getFactory().getLog(ThreadPoolLoadInvoker.class);

	public ThreadPoolLoadInvoker() {
	}

	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		InputStream in = new ByteArrayInputStream(body);
		try {
			parse(body);
		} catch (Exception e1) {
			e1.printStackTrace();
			try {
				log.error("Load threadPool configuration \n" + new String(body, "utf-8") + " \n failed.");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} // end of try-catch

		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		} // end of try-catch

		return null;
	}

	private void parse(byte[] body) throws Exception {

		JSONObject map = new JSONObject(new String(body, "utf-8"));
		// A body without "stateArray" registers nothing; an empty array still calls addPools with
		// an empty list.
		if (map != null && map.has("stateArray")) {
			JSONArray list = (JSONArray) map.getJSONArray("stateArray");
			List<ThreadPoolBean> beans = new LinkedList<ThreadPoolBean>();
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject childMap = (JSONObject) list.getJSONObject(i);
					if (childMap != null) {
						String aliveTime = StringUtils
								.strFilter(childMap.getString("aliveTime"));
						// Blank numeric fields default to "0"; aliveTime goes through
						// Long.parseLong, so a non-numeric value aborts the whole batch, unlike
						// the int fields.
						if (aliveTime.trim().equals("")) {
							aliveTime = "0";
						}
						String coreSize = StringUtils
								.strFilter(childMap.getString("coreSize"));
						if (coreSize.trim().equals("")) {
							coreSize = "0";
						}
						String maxSize = StringUtils
								.strFilter(childMap.getString("maxSize"));
						if (maxSize.trim().equals("")) {
							maxSize = "0";
						}
						String name = StringUtils
								.strFilter(childMap.getString("name"));
						// name and timeUnit get no default; a blank name is later rejected by
						// ThreadPoolProxy.check.
						String taskQueueSize = StringUtils
								.strFilter(childMap
										.getString("taskQueueSize"));
						if (taskQueueSize.trim().equals("")) {
							taskQueueSize = "0";
						}
						String timeUnit = StringUtils
								.strFilter(childMap.getString("timeUnit"));

						ThreadPoolBean info = new ThreadPoolBean();
						info.setAliveTime(Long.parseLong(aliveTime));
						info.setCoreSize(getIntValue(coreSize));
						info.setMaxSize(getIntValue(maxSize));
						info.setTaskQueueSize(getIntValue(taskQueueSize));
						info.setTimeUnit(timeUnit);
						info.setId(name);
						beans.add(info);
					}

				}
			}
			ThreadPoolConfig.getInstance().addPools(beans);
		}

	}

	/**
	 * Parses an int field, returning 0 on blank or unparseable input instead of failing.
	 */
	private int getIntValue(String _int) {
		int value = 0;
		// The literal "Integer.MAX_VALUE" sets the value, but the following parseInt then throws
		// on that text and the catch leaves MAX_VALUE in place.
		if (_int != null
				&& _int.trim().equalsIgnoreCase("Integer.MAX_VALUE")) {
			value = Integer.MAX_VALUE;
		}
		if (_int != null && _int.trim().length() > 0) {
			try {
				value = Integer.parseInt(_int);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return value;
	}
}
