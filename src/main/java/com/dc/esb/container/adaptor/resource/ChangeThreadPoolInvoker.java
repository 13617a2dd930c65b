/*
 * Applies thread-pool admin commands to ThreadPoolConfig. The MXSD_OPERATOR_TYPE header selects
 * add, delete or change. The body is unpacked into CompositeData, each struct in its priorities
 * array becomes a ThreadPoolBean, and each bean goes to the matching ThreadPoolConfig method,
 * which also rewrites the pool file. Caught failures return FAILED, and an unknown operation type
 * throws AdminServiceException.
 */
package com.dc.esb.container.adaptor.resource;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.dom4j.DocumentException;

/**
 * 改变线程池配置的invoker.
 */
public class ChangeThreadPoolInvoker implements ICompInvoker {

	/**
	 * Matched case-insensitively against the header value, so "ADD" also selects this branch.
	 */
	private static String SUB_ADD = "add";
	private static String SUB_DEL = "delete";

	private static String SUB_CHANGE = "change";
	private static MyLog log = MyLogHelper.getFactory().getLog(
			ChangeThreadPoolInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		String operatorType = headers
				.getProperty("MXSD_OPERATOR_TYPE");
		CompositeData cd = new NewConvertUtil().unpack(body);

		if (operatorType.equalsIgnoreCase(SUB_ADD)) {

			List<ThreadPoolBean> beans = null;
			try {

				beans = getThreadPoolBeans(cd);
				// Beans are added one at a time, so if one fails, those added before it stay in
				// place and the call returns FAILED.
				for (ThreadPoolBean info : beans) {
					ThreadPoolConfig.getInstance().addPool(info);
				}

			} catch (Exception e) {
				e.printStackTrace();
				log.error("Add threadpool " + beans + " failed!");
				return ICompInvoker.FAILED;
			}

		} else if (operatorType.equalsIgnoreCase(SUB_DEL)) {

			List<String> ids = null;
			try {

				// Only DocumentException is caught in this branch; other exceptions propagate to
				// the caller.
				ids = getIDs(cd);

				for (String id : ids) {
					ThreadPoolConfig.getInstance().deletePool(id);

				}
			} catch (DocumentException e) {
				e.printStackTrace();
				log.error("Delete threadpool  " + ids + " failed!");
				return ICompInvoker.FAILED;
			}

		} else if (operatorType.equalsIgnoreCase(SUB_CHANGE)) {

			List<ThreadPoolBean> beans = null;
			try {

				beans = getThreadPoolBeans(cd);

				// changePool ignores ids that have no existing pool, so such entries still end in
				// SUCCESS.
				for (ThreadPoolBean info : beans) {

					ThreadPoolConfig.getInstance().changePool(info);
				}

			} catch (Exception e) {
				e.printStackTrace();
				log.error("Change threadpool " + beans + " failed!");
				return ICompInvoker.FAILED;
			}
		} else
			throw new AdminServiceException("Unsupport sub_type "
					+ operatorType);

		return ICompInvoker.SUCCESS;
	}

	/**
	 * Parses every field of each entry, although only the ids are kept.
	 */
	private List<String> getIDs(CompositeData in) throws DocumentException {
		List<String> ids = new LinkedList<String>();
		List<ThreadPoolBean> beans = getThreadPoolBeans(in);
		for (ThreadPoolBean bean : beans) {
			ids.add(bean.getId());
		}
		return ids;
	}

	private List<ThreadPoolBean> getThreadPoolBeans(CompositeData in)
			throws DocumentException {

		List<ThreadPoolBean> beans = new LinkedList<ThreadPoolBean>();

		// All three operations read this same array, with one struct per pool.
		Array array = in.getArray("priorities");

		int size = array.size();

		for (int i = 0; i < size; i++) {
			CompositeData item = array.getStruct(i);
			beans.add(getThreadPoolBean(item));
		}

		return beans;
	}

	private ThreadPoolBean getThreadPoolBean(CompositeData in) {
		String id = in.getField(ThreadPoolConfig.TAG_ID).getValue().toString();

		long _alive = 0L;
		String alive = in.getField(ThreadPoolConfig.TAG_ALIVETIME).getValue()
				.toString();

		// A blank or unparseable alive time leaves 0 after the stack trace is printed.
		if (alive != null && alive.trim().length() > 0)
			try {
				_alive = Long.parseLong(alive);
			} catch (Throwable e) {

				e.printStackTrace();
			}

		String cs = in.getField(ThreadPoolConfig.TAG_CORESIZE).getValue()
				.toString();

		int _cs = getIntValue(cs);

		String ms = in.getField(ThreadPoolConfig.TAG_MAXSIZE).getValue()
				.toString();

		int _ms = getIntValue(ms);
		String qs = in.getField(ThreadPoolConfig.TAG_TASKQUEUESIZE).getValue()
				.toString();
		// A queue size of 0 reaches setTaskQueueSize, which ignores it, so the bean keeps
		// Integer.MAX_VALUE.
		int _qs = getIntValue(qs);

		String tu = in.getField(ThreadPoolConfig.TAG_TIMEUNIT).getValue()
				.toString();

		ThreadPoolBean info = new ThreadPoolBean();

		info.setAliveTime(_alive);
		info.setCoreSize(_cs);
		info.setMaxSize(_ms);
		info.setTaskQueueSize(_qs);
		info.setTimeUnit(tu);
		info.setId(id);

		return info;
	}

	/**
	 * The exact text "Integer.MAX_VALUE" (trimmed, any case) gives Integer.MAX_VALUE, other
	 * non-blank text is parsed untrimmed, and blank or unparseable text gives 0. Example: " 8 "
	 * passes the blank test, but parseInt(" 8 ") throws, so the result is 0.
	 */
	private int getIntValue(String _int) {
		int value = 0;
		if (_int != null && _int.trim().equalsIgnoreCase("Integer.MAX_VALUE")) {

			value = Integer.MAX_VALUE;
		} else if (_int != null && _int.trim().length() > 0)
			try {
				value = Integer.parseInt(_int);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		return value;
	}

}
