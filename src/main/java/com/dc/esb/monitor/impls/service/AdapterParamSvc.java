/*
 * Reads and writes the name, value and description parameters of a data adapter, keyed by
 * location, adapter id and a group flag. getAdapterParam runs the named query getAdapterParam
 * through DBProcessHelper and maps each returned row to a Param. saveAdapterParam does not run
 * anything itself. It adds one delete of the stored rows to the helper passed in, then one insert
 * per parameter, so the caller controls when and how that batch runs.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterParamSvc {
	private static final MyLog log = MyLogHelper.getFactory().getLog(AdapterParamSvc.class);

	public AdapterParamSvc() {
	}

	public List<Param> getAdapterParam(String adapterId, String location, boolean isGroup) {
		List<Param> result = new ArrayList<Param>();
		try {

			String sql = "getAdapterParam";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("location", location);
			params.put("dataadapterid", adapterId);
			// The flag is passed to the statement as the string "true" or "false", not as a
			// Boolean.
			if (isGroup) {// 是集团版本
				params.put("isgroup", "true");
			} else { // 不是集团版本
				params.put("isgroup", "false");
			}
			// Each row is a map from column name to string; a column missing from the row leaves
			// the matching Param field null.
			List<Map<String, String>> it = DBProcessHelper.execute(new DBGhost(sql, params));
			for(Map<String, String> map:it) {
				Param p = new Param();
				p.setName(map.get("paramname"));
				p.setValue(map.get("paramvalue"));
				p.setDescription(map.get("paramdesc"));
				result.add(p);
			}

		} catch (DBException e) {
			// Failures are only logged, and the method returns whatever was mapped so far, which
			// is an empty list when the query itself fails.
			log.error(e, e);
		}

		return result;
	}

	public void saveAdapterParam (DataAdapterBean bean, DBProcessHelper helper, boolean  isGroup) throws DBException{

		    String delSql = "delAdapterParam";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("location", bean.getLocation());
			params.put("dataadapterid", bean.getDataAdapterID());
			if (isGroup) {// 是集团版本
				params.put("isgroup", "true");
			} else { // 不是集团版本
				params.put("isgroup", "false");
			}
	        // The delete is queued before the inserts so that, in batch order, the new rows
	        // replace the stored set instead of being added to it.
	        helper.addBatch(new DBGhost(delSql, params));
			
			// An empty parameter list leaves only the delete in the batch, which clears the
			// adapter's stored parameters.
			for(Param p:bean.getAdapterParam()) {

				Map<String, Object> paramsTemp = new HashMap<String, Object>();
				paramsTemp.put("location", bean.getLocation());
				paramsTemp.put("dataadapterid", bean.getDataAdapterID());
				paramsTemp.put("paramname", p.getName());
				paramsTemp.put("paramvalue", p.getValue());
				paramsTemp.put("paramdesc", p.getDescription());
				if (isGroup) {// 是集团版本
					paramsTemp.put("isgroup", "true");
				} else { // 不是集团版本
					paramsTemp.put("isgroup", "false");
				}
				
				DBGhost ghost = new DBGhost("addAdapterParam", paramsTemp);
				helper.addBatch(ghost);
            }
	
    }
	
}
