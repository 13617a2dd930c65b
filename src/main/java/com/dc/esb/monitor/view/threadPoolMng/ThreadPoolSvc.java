/*
 * Reads and writes thread pool settings in the threadpool table and pushes each change to the
 * running container as a packed admin message. addData and deletaData stage the database change
 * through one DBProcessHelper, notify the container, and roll back if the container gives no reply
 * or the database throws. A commit always follows. Deletion is refused while any protocolbind row
 * still refers to one of the pools. Both write methods return null on success and a user-facing
 * message otherwise.
 */
package com.dc.esb.monitor.view.threadPoolMng;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ThreadPoolSvc {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ThreadPoolSvc.class);

	/**
	 * Maps every threadpool row to a bean, and String.valueOf turns a missing column into the text
	 * null. A DBException is logged and an empty list is returned, so callers cannot tell a
	 * failure from an empty table.
	 */
	public List<ThreadPoolBean> getAllData() {

		List<ThreadPoolBean> list = new ArrayList<ThreadPoolBean>();

		DBProcessHelper helper = new DBProcessHelper();
		try {
			List<Map<String, String>> ret = helper.query("select * from threadpool");
			for (Map<String, String> map : ret) {
				String maxNum = String.valueOf(map.get("maxnum"));
				String corNum = String.valueOf(map.get("cornum"));
				String taskQueNum = String.valueOf(map.get("taskquenum"));
				String maxIdleTime = String.valueOf(map.get("maxidletime"));
				String name = String.valueOf(map.get("name"));
				String timeUnit = String.valueOf(map.get("timeunit"));
				list.add(new ThreadPoolBean(maxNum, corNum, taskQueNum,
						maxIdleTime, name, timeUnit));
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}

	/**
	 * Exact-name lookup: escapeSql doubles single quotes, so a'b is matched as 'a''b'. Each bean
	 * takes the caller's name, not the stored column. Errors are logged and yield an empty list.
	 */
	public List<ThreadPoolBean> getDataByName(String name) {
		List<ThreadPoolBean> list = new ArrayList<ThreadPoolBean>();
		DBProcessHelper helper = new DBProcessHelper();
		try {
			List<Map<String, String>> ret = helper.query("select * from threadpool t where t.name="+"'"+escapeSql(name)+"'");
			for (Map<String, String> map : ret) {
				String maxNum = String.valueOf(map.get("maxnum"));
				String corNum = String.valueOf(map.get("cornum"));
				String taskQueNum = String.valueOf(map.get("taskquenum"));
				String maxIdleTime = String.valueOf(map.get("maxidletime"));
				String timeUnit = String.valueOf(map.get("timeunit"));
				list.add(new ThreadPoolBean(maxNum, corNum, taskQueNum,
						maxIdleTime, name, timeUnit));
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}

	// Doubles single quotes so a value can be embedded in a quoted SQL literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Updates the row if one with this name exists and inserts it otherwise. That same choice sets
	 * the command sent to the container to change or add.
	 */
	public String addData(ThreadPoolBean bean) {
		String msg = null;
		String cmd = "add";
		boolean isUpdate = hasExists(bean.getName());
		String sql = "addThreadPool";
		if (isUpdate) {
			sql = "updataThreadPool";
			cmd = "change";
		}
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("name", bean.getName());
		param.put("maxNum", String.valueOf(bean.getMaxNum()));
		param.put("corNum", String.valueOf(bean.getCorNum()));
		param.put("taskQueNum", String.valueOf(bean.getTaskQueNum()));
		param.put("maxIdleTime", String.valueOf(bean.getMaxIdleTime()));
		param.put("timeUnit", String.valueOf(bean.getTimeUnit()));
		DBProcessHelper helper = new DBProcessHelper();
		try {
			// The statement is staged before the container is told, so a missing reply can still
			// undo it through rollback.
			helper.addBatch(new DBGhost(sql, param));
			List<ThreadPoolBean> beans = new ArrayList<ThreadPoolBean>();
			beans.add(bean);
			msg = doNotifyContainer(beans,cmd,"CHANGE_THREADPOOL");
			if (msg != null) {
				helper.rollback();
				return msg;
			}
		} catch (DBException e) {
			try {
				helper.rollback();
			} catch (DBException e1) {
				e1.printStackTrace();
			}
			msg = "新增线程池出错！";
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		
		// Reached both after success and after the catch branch. A commit failure replaces any
		// earlier message with the generic error.
		try {
			helper.commit();
		} catch (DBException e) {
			e.printStackTrace();
			msg = "新增线程池出错！";
		}
		return msg;
	}

	public boolean hasExists(String name) {
		return getDataByName(name).size() > 0;
	}

	/**
	 * Returns the comma-joined ids of protocols bound to any of the given pools, or an empty
	 * string when none are bound. Example: pools a and b give the clause in('a','b'), and bound
	 * protocols p1 and p2 give the result p1,p2.
	 */
	public String isUsedByProtocol(List<ThreadPoolBean> beans) {
		StringBuffer msg = new StringBuffer();

		StringBuffer params = new StringBuffer();
		String param = "";
		for (ThreadPoolBean bean : beans) {
			params.append("'" + escapeSql(bean.getName()) + "',");
		}
		if (params.length() > 0) {
			param = params.substring(0, params.length() - 1);
		} else {
			param = params.toString();
		}
		// With an empty bean list this yields "in()", which the database may reject; the error is
		// printed and its message is returned so the pools are treated as in use.
		String sql = "select t.protocolid from protocolbind t where t.threadpool in("
				+ param + ")";
		DBProcessHelper helper = new DBProcessHelper();
		try {
			List<Map<String, String>> ret = helper.query(sql);
			for (Map<String, String> map : ret) {
				msg.append(map.get("protocolid") + ",");
			}
		} catch (DBException e) {
			e.printStackTrace();
			// The error text is appended like a protocol id, so a failed lookup also gives a
			// non-empty result and blocks deletion.
			msg.append(String.valueOf(e.getMessage()) + ",");
		}

		return msg.toString().length() > 0 ? msg.toString().substring(0,
				msg.toString().length() - 1) : msg.toString();
	}

	/**
	 * Deletes the given pools by name in one batch only when no protocol uses them. Otherwise it
	 * returns a message listing the bound protocol ids and touches neither the database nor the
	 * container.
	 */
	public String deletaData(List<ThreadPoolBean> beans) {
		String msg = null;
		String sql = "removeThreadPool";
		DBProcessHelper helper = new DBProcessHelper();
		String pros = isUsedByProtocol(beans);
		if (pros.length() > 0) {
			msg = "所选线程池被协议：" + pros + "使用,请先断开使用该线程池与协议的绑定关系！";
			return msg;
		}
		try {
			for (ThreadPoolBean bean : beans) {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("name", bean.getName());
				helper.addDynamicBatch(new DBGhost(sql, param));
			}
			// The container receives the removed pools with the delete command. A missing reply
			// rolls the whole batch back.
			msg = doNotifyContainer(beans,"delete","CHANGE_THREADPOOL");
			if (msg != null) {
				helper.rollback();
				return msg;
			}
		} catch (DBException e) {
			try {
				helper.rollback();
			} catch (DBException e1) {
				e1.printStackTrace();
			}
			msg = "删除线程池出错！";
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		
		try {
			helper.commit();
		} catch (DBException e) {
			e.printStackTrace();
			msg = "删除线程池出错！";
		}
		return msg;
	}
	
	/**
	 * Packs the beans and addresses the message to the node named by GlobalParam's current
	 * location, with the given admin subtype and operator command, then sends it through the
	 * manager. Only a null reply counts as failure and yields a message naming the node. Any other
	 * reply, whatever its content, yields null.
	 */
	private String doNotifyContainer(List<ThreadPoolBean> beans,String cmd,String type){
		String mssage = null;
		byte[] req = ThreadPoolSvc.pack(beans);
		Properties appHeaders = new Properties();
		appHeaders.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance()
				.getCurInLoc());
		appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", type);
		appHeaders.setProperty("MXSD_OPERATOR_TYPE", cmd);
		byte[] ret = ManagerFactory.getManager().process(req, appHeaders);

		if (ret == null) {
			mssage = "通知容器失败,节点无响应:"
					+ GlobalParam.getInstance().getCurInLoc();
		}
		return mssage;
	}

	/**
	 * Sends the whole table to the container as a LOAD_THREADPOOL message. The failure message is
	 * not returned.
	 */
	public void autoNotifyContainer() {
		List<ThreadPoolBean> beans = getAllData();
		doNotifyContainer(beans,"auto","LOAD_THREADPOOL");
	}

	/**
	 * Builds a CompositeData with an array named priorities holding one struct per bean, in list
	 * order. Each struct maps name, maxNum, corNum, taskQueNum, maxIdleTime and timeUnit to id,
	 * maxSize, coreSize, taskQueueSize, aliveTime and timeUnit as string fields of declared length
	 * 10. NewConvertUtil then turns it into bytes, and an empty list gives an empty array.
	 */
	public static byte[] pack(List<ThreadPoolBean> beans) {
		CompositeData cd = new CompositeData();
		Array prioities = new Array();
		for (ThreadPoolBean bean : beans) {
			CompositeData config = new CompositeData();
			Field nameField = new Field(
					new FieldAttr(FieldType.FIELD_STRING, 10));
			Field maxNumField = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));
			Field corNumField = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));
			Field taskQueNumField = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));
			Field maxIdleTimeField = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));
			Field maxIdleTimeUnitField = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));

			nameField.setValue(bean.getName());
			maxNumField.setValue(String.valueOf(bean.getMaxNum()));
			corNumField.setValue(String.valueOf(bean.getCorNum()));
			taskQueNumField.setValue(String.valueOf(bean.getTaskQueNum()));
			maxIdleTimeField.setValue(String.valueOf(bean.getMaxIdleTime()));
			maxIdleTimeUnitField.setValue(String.valueOf(bean.getTimeUnit()));

			config.addField("id", nameField);
			config.addField("maxSize", maxNumField);
			config.addField("coreSize", corNumField);
			config.addField("taskQueueSize", taskQueNumField);
			config.addField("aliveTime", maxIdleTimeField);
			config.addField("timeUnit", maxIdleTimeUnitField);
			
			prioities.addStruct(config);
		}
		cd.addArray("priorities", prioities);
		return new NewConvertUtil().pack(cd);
	}
}
