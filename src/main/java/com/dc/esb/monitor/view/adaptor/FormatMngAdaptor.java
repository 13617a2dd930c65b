/*
 * Loads format mappings from the mapping table joined with service info and keeps only rows whose
 * location matches the current out or in location, ignoring case. Rows are grouped by mapping id.
 * The first match creates the Format, and each later match for the same id appends its location
 * after a comma. delete forwards the format name to TransformerSvc and turns its result into null
 * or an error text.
 */
package com.dc.esb.monitor.view.adaptor;

import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.TransformerSvc;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.dataMng.formatmng.Format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormatMngAdaptor {
	
	private TransformerSvc transformerSvc = new TransformerSvc();
	
	
	public FormatMngAdaptor() {
		
	}
	
	/**
	 * Returns null on success, or a fixed error text when the service reports false.
	 */
	public String delete(Format p) {
		if (!transformerSvc.deleteTransformers(p.getName()))
			return "Unknowing Exception";
		else
			return null;
	}
	
	public List<Format> retreive() {
		try {
			List<Map<String, String>> datas = DBProcessHelper
					.query("select m.id, m.serviceid, m.transformtype, s.location,m.sourceid,m.targetid,m.mappingid,m.type from mapping m,serviceinfo s where m.serviceid=s.serviceid order by s.serviceid");
			// Keyed by mapping id. For example, id 5 seen at the out location and then at the in
			// location yields one Format whose location reads "out,in". Because values come from a
			// HashMap, the returned list does not keep the SQL's service order.
			Map<String, Format> r = new HashMap<String, Format>(datas.size());
			for (Map<String, String> map : datas) {
				String id = map.get("id");
				Format m = r.get(id);
				if (m == null) {
					if (map.get("location").equalsIgnoreCase(
							GlobalParam.getInstance().getCurOutLoc())
							|| map.get("location").equalsIgnoreCase(
									GlobalParam.getInstance().getCurInLoc())) {
						m = new Format(map.get("serviceid"));
						m.setID(id);
						m.setServiceId(map.get("serviceid"));
						m.setMappingId(map.get("mappingid"));
						m.setSourceId(map.get("sourceid"));
						m.setTargetId(map.get("targetid"));
						m.setLocation(map.get("location"));					
						m.setTransformtype(map.get("transformtype"));	
						m.setType(map.get("type"));	
						r.put(id, m);						
					}	
				} else {
					if (map.get("location").equalsIgnoreCase(GlobalParam.getInstance().getCurOutLoc())
							|| map.get("location").equalsIgnoreCase(GlobalParam.getInstance().getCurInLoc()))
						m.setLocation(m.getLocation() + "," + map.get("location"));	
				}
			}

			return new ArrayList<Format>(r.values());

		} catch (Exception e) {
			Util.logger.error("查询格式映射", e);
			Util.showMsg(e.getMessage());
			return new ArrayList<Format>(0);
		}
	}
	
	
	

}
