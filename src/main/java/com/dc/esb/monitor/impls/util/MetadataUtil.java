/*
 * Reads service metadata from the database through DBProcessHelper.doQuery, binding #name#
 * placeholders in the SQL from a string map. Each method builds one query, runs it and maps the
 * rows, read by lower-case column key, into service IDs, a flag or Metadata objects. A DBException
 * is caught, so callers get an empty list or false instead.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.dataMng.Metadata;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetadataUtil {
	private static final MyLog log = MyLogHelper.getFactory().getLog(MetadataUtil.class);

	/**
	 * Lists each distinct service ID that has a metadata_type row whose filetype is 'wsdl'.
	 */
	public static List<String> getMetadatas() {

		String sql = "select distinct(t.service_id) from metadata_manager t join metadata_type s on t.service_id=s.service_id where s.filetype = 'wsdl'";
		List<String> list = new ArrayList<String>();

		try {
			List<Map<String, String>> rest = DBProcessHelper.doQuery(sql, null);

			for (Map<String, String> item : rest) {
				list.add(item.get("service_id"));
			}
		} catch (DBException e) {
		}
		return list;
	}

	/**
	 * 判断服务的元数据描述是否为空
	 * 
	 * @param serviceid
	 *            服务ID
	 * @return
	 */
	public static boolean isSimpleMeta(String serviceid) {
		String sql = "select  DESCRIPTION  from metadata_manager t where nodeid = #nodeid# and t.SERVICE_ID=#serviceid#";
		List<String> list = new ArrayList<String>();

		Map<String, String> params = new HashMap<String, String>();
		// The current node from FacesUtils, turned into a string, limits the lookup to that node.
		params.put("nodeid", String.valueOf(FacesUtils.getCurrentNode()));
		params.put("serviceid", serviceid);

		try {
			List<Map<String, String>> rest = DBProcessHelper.doQuery(sql, params);

			// Only the first row decides: a null or empty description gives true, any other text
			// false; no rows give false.
			for (Map<String, String> item : rest) {
				String s = item.get("description");
				if (("").equals(s) || s == null) {
					return true;
				} else {
					return false;
				}
			}
		} catch (DBException e) {
		}
		return false;
	}

	public static List<Metadata> getMetadatas(String serviceName, String type) {
		String sql = "";
		// With no service name, only a null type drops the type filter, so type "" still runs like
		// '%%' and matches every non-null type.
		if (serviceName == null || "".equals(serviceName)) {
			if (type != null) {
				sql = " select * from metadata where upper(type) like upper(#type#)  ";
			} else {
				sql = " select * from metadata ";
			}
		} else {
			if (type == null || "".equals(type)) {
				sql = " select * from metadata where upper(serviceid) like upper(#serviceid#)  ";
			} else {
				sql = " select * from metadata where upper(serviceid) like upper(#serviceid#) and upper(type) like upper(#type#) ";
			}
		}
		List<Metadata> list = new ArrayList<Metadata>();

		Map<String, String> paramMap = new HashMap<String, String>();
		// Both values are always bound; a null serviceName becomes "%null%" but only reaches
		// queries that use #serviceid#.
		paramMap.put("serviceid", "%" + serviceName + "%");
		paramMap.put("type", "%" + type + "%");

		try {
			List<Map<String, String>> rest = DBProcessHelper.doQuery(sql, paramMap);

			for (Map<String, String> item : rest) {
				Metadata meta = new Metadata(item.get("serviceid"));
				meta.setType(item.get("type"));
				// innerorder must parse as an int; a NumberFormatException is not caught here and
				// leaves the method.
				meta.setInnerOrder(Integer.parseInt(item.get("innerorder")));
				list.add(meta);
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}

}
