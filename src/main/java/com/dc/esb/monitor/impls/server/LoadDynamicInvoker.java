/*
 * Returns the dynamic services for a location as a packed CompositeData holding one array named
 * "dynamic". Three named queries (the null, buss and base lists) run in that order, each through
 * DBProcessHelper with the location as its only parameter. The rows of all three are appended to
 * the same array. A query that throws DBException is logged and returns null, so it adds nothing.
 * An empty body packs an empty CompositeData with no array.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.dbprocess.DBProcessorImpls;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IDBProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LoadDynamicInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			LoadDynamicInvoker.class);
	private IDBProcessor dbProcessor = DBProcessorImpls.getInstance();

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {

		CompositeData cd = new CompositeData();
		try {
			String location = new String(body, "utf8");
			// The decoded string is never null, so in effect only the empty check applies.
			if (null != location && !"".equals(location)) {
				Array array = new Array();
				List<Map<String, String>> resList = null;
				resList = getDynamicNullList(location);
				// getRetArray appends to the array it is given and returns that same instance, so
				// the reassignments keep one growing array.
				array = getRetArray(array, resList);
				resList = getDynamicBussList(location);
				array = getRetArray(array, resList);
				resList = getDynamicBaseList(location);
				array = getRetArray(array, resList);
				cd.addArray("dynamic", array);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return new NewConvertUtil().pack(cd);
	}

	private List<Map<String, String>> getDynamicNullList(String location) {
		String sql = "getDynamicNullList";
		List<Map<String, String>> rest = null;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("location", location);
		try {
			// DBException is caught and logged, leaving rest null; any other exception reaches
			// invoke's catch.
			rest = DBProcessHelper.execute(new DBGhost(sql, param));
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return rest;
	}

	private List<Map<String, String>> getDynamicBussList(String location) {
		String sql = "getDynamicBussList";
		List<Map<String, String>> rest = null;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("location", location);
		try {
			rest = DBProcessHelper.execute(new DBGhost(sql, param));
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return rest;
	}

	private List<Map<String, String>> getDynamicBaseList(String location) {
		String sql = "getDynamicBaseList";
		List<Map<String, String>> rest = null;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("location", location);
		try {
			rest = DBProcessHelper.execute(new DBGhost(sql, param));
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return rest;
	}

	/**
	 * Turns each row map into one struct. serviceid, servicetype and serviceImpl are always added,
	 * even when the row lacks them, while projectid and transformtype are added only when present:
	 * row {serviceid=S1, servicetype=T} gives a struct with those two values and an empty
	 * serviceImpl.
	 */
	private Array getRetArray(Array array, List<Map<String, String>> resList) {
		CompositeData cd2;
		// A null or empty list leaves the array unchanged.
		if( null != resList && resList.size()>0 ){
			for( Map<String,String> map : resList ){
				cd2 = new CompositeData();
				Field serviceID = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				Field serviceType = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				Field transType = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				Field serviceImpl = new Field(new FieldAttr(FieldType.FIELD_STRING, 100));
				Field projectid = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				
				serviceID.setValue(map.get("serviceid"));
				serviceType.setValue(map.get("servicetype"));
				serviceImpl.setValue(map.get("serviceimpl"));
				if(null!=map.get("projectid")){
					projectid.setValue(map.get("projectid"));
					cd2.addField("projectid", projectid);
				}
				if(null!=map.get("transformtype")){
					String trans = map.get("transformtype");
					transType.setValue(trans);
					
					cd2.addField("transformtype", transType);
				}
				cd2.addField("serviceid", serviceID);
				cd2.addField("servicetype", serviceType);
				// The row is read with key "serviceimpl" but written under field name
				// "serviceImpl".
				cd2.addField("serviceImpl", serviceImpl);
				
				array.addStruct(cd2);
			}
		}
		return array;
	}
}
