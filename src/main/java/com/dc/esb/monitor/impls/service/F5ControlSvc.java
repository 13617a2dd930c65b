/*
 * Keeps F5Control rows in the database and tells a container about each change. add, update and
 * delete first write their rows in one DBProcessHelper batch. Only after a successful submit do
 * they pack the same controls with getRequest and send them through doNotifyContainer: add and
 * update to GlobalParam's current in-location, delete to the out-location. The write methods
 * return null on success and a failure message string when the database step throws; a failed
 * notification is only logged and does not change that result.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.F5Control;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class F5ControlSvc {
	private static final MyLog log = MyLogHelper.getFactory().getLog(F5ControlSvc.class);

	public String add(F5Control control) {
		String insertInfoSql = "addF5Control";
		Map<String, Object> param;
		param = new HashMap<String, Object>();
		param.put("clustername", control.getClusterName());
		param.put("status", control.getStatus());
		DBProcessHelper helper = new DBProcessHelper();
		try {
			// One named statement carrying clustername and status is queued, then committed by
			// submit.
			helper.addBatch(new DBGhost(insertInfoSql, param));
			helper.submit();
		}
		catch (Exception e) {
			log.error(e, e);
			try {
				helper.rollback(null);
			}
			catch (DBException e1) {
				log.error(e, e);
			}
			// Returning here skips the notify step, so the container only hears about rows whose
			// submit succeeded.
			return "保存数据库失败";
		}
		
		// The single control is wrapped in a one-element list so it goes through the same packing
		// as update and delete.
		byte[] body = getRequest(Arrays.asList(new F5Control[]{control}));
		doNotifyContainer(body, GlobalParam.getInstance().getCurInLoc(), "add");

		return null;
	}

	/**
	 * All controls go into one batch, so one submit commits them together and a failure anywhere
	 * rolls back the whole batch; an empty list queues nothing.
	 */
	public String update(List<F5Control> controls) {
		String insertInfoSql = "updateF5Control";
		DBProcessHelper helper = new DBProcessHelper();
		try {
			for (F5Control control:controls) {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("clustername", control.getClusterName());
				param.put("status", control.getStatus());
				helper.addBatch(new DBGhost(insertInfoSql, param));
			}
			helper.submit();
		}
		catch (Exception e) {
			log.error(e, e);
			try {
				helper.rollback(null);
			}
			catch (DBException e1) {
				log.error(e, e);
			}
			return "保存数据库失败";
		}
		
		byte[] body = getRequest(controls);
		doNotifyContainer(body, GlobalParam.getInstance().getCurInLoc(), "update");
		return null;
	}

	public String delete(List<F5Control> controls) {
		String insertInfoSql = "deleteF5Control";
		DBProcessHelper helper = new DBProcessHelper();
		try {
			for (F5Control control:controls) {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("clustername", control.getClusterName());
				// Only the cluster name identifies the row to delete, yet status is still packed
				// into the notification by getRequest.
				helper.addBatch(new DBGhost(insertInfoSql, param));
			}
			helper.submit();
		}
		catch (Exception e) {
			log.error(e, e);
			try {
				helper.rollback(null);
			}
			catch (DBException e1) {
				log.error(e, e);
			}
			return "保存数据库失败";
		}
		byte[] body = getRequest(controls);
		// Unlike add and update, deletions are sent to the out-location.
		doNotifyContainer(body, GlobalParam.getInstance().getCurOutLoc(), "delete");
		return null;
	}

	/**
	 * Maps each returned row to an F5Control by its clustername and status columns; a DBException
	 * from execute is logged and an empty list is returned instead of throwing.
	 */
	@SuppressWarnings("rawtypes")
	public List<F5Control> query(String clusterName) {
		String sql = "getAllF5Control";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("clustername", clusterName);
		List svcs = new ArrayList();
		try {
			List<Map<String, String>> timers = DBProcessHelper.execute(new DBGhost(sql, param));
			for (Map item:timers) {
				F5Control c = new F5Control();
				c.setClusterName(((String) item.get("clustername")));
				c.setStatus(((String) item.get("status")));
				svcs.add(c);
			}
		}
		catch (DBException e) {
			log.error(e, e);
		}
		return svcs;
	}

	/**
	 * Sends an empty body with method query to the out-location and decodes the reply. A null
	 * reply, which is also what a failed send becomes, or a decode error leaves the list empty.
	 */
	public List<F5Control> loadF5Status() {
		@SuppressWarnings("rawtypes")
		List svcs = new ArrayList();
		try {
			byte[] content = doNotifyContainer(new byte[0], GlobalParam.getInstance().getCurOutLoc(), "query");
			if (content == null) {
				return svcs;
			}
			svcs = getRepsonse(content);
		}
		catch (Exception e) {
			log.error(e, e);
		}
		return svcs;
	}

	/**
	 * Builds one CompositeData array named controls, one struct per control with string fields
	 * clustername and status declared with length 10, and packs it to bytes with NewConvertUtil;
	 * getRepsonse reads the same layout back.
	 */
	@SuppressWarnings("rawtypes")
	public byte[] getRequest(List<F5Control> controls) {
		CompositeData cd = new CompositeData();
		Array controlArray = new Array();
		for (F5Control c : controls) {
			CompositeData sm = new CompositeData();
			Field name = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			Field status = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			name.setValue(c.getClusterName());
			status.setValue(c.getStatus());
			sm.addField("clustername", name);
			sm.addField("status", status);

			controlArray.addStruct(sm);
		}
		cd.addArray("controls", controlArray);
		NewConvertUtil util = new NewConvertUtil();
		return util.pack(cd);
	}

	/**
	 * Mirrors getRequest, reading the structs in array order so the returned list keeps the
	 * sender's order.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<F5Control> getRepsonse(byte[] response) {
		List controls = new ArrayList();
		NewConvertUtil util = new NewConvertUtil();
		CompositeData cd = util.unpack(response);
		Array controlArray = cd.getArray("controls");
		for (int i = 0; i < controlArray.size(); i++) {
			CompositeData sm = controlArray.getStruct(i);
			String name = sm.getField("clustername").strValue();
			String status = sm.getField("status").strValue();
			F5Control c = new F5Control();
			c.setClusterName(name);
			c.setStatus(status);
			controls.add(c);
		}
		return controls;
	}

	/**
	 * The properties route the message: admin sub type, the method name (add, update, delete or
	 * query in this class) and the target location. Returns the manager's reply bytes, or null
	 * after logging if process throws.
	 */
	public byte[] doNotifyContainer(byte[] request, String location, String method) {
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_F5CONTROL_STATUS");
		prop.setProperty("MXSD_F5CONTROL_METHOD", method);
		prop.setProperty("MXSD_DISTINCT_TO", location);
		try {
			return ManagerFactory.getManager().process(request, prop);
		}
		catch (Exception e) {
			log.error(e, e);
		}
		return null;
	}
}
