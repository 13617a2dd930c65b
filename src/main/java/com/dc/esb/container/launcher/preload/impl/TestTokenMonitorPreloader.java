/*
 * Asks flow locations for token monitoring results for a given channel, service and type. run
 * packs the three values as string fields into a CompositeData and serializes it once with
 * NewConvertUtil. It then sends that body to each location from LocationUtil.getLocationList(8) in
 * turn through the admin manager. The first non-empty reply is unpacked with TokenPackUtil and
 * returned. Null means that no location answered or that an exception occurred.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.flowcontrol.impl.monitor.MonitorResult;
import com.dc.esb.flowcontrol.impl.util.TokenPackUtil;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.util.List;
import java.util.Properties;

public class TestTokenMonitorPreloader{
	private static TestTokenMonitorPreloader instance = null;

	public static List<MonitorResult> run(String channel,String service,String type){
		List<MonitorResult> rs = null;
		try {
			CompositeData cd = new CompositeData();
			Field content0 = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			content0.setValue(type);
			cd.addField("type", content0);
			Field content1 = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			content1.setValue(channel);
			cd.addField("channel", content1);
			Field content2 = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			content2.setValue(service);
			cd.addField("service", content2);
			
			NewConvertUtil util = new NewConvertUtil();
			byte[] body = util.pack(cd);
			
			List flowLocation = LocationUtil.getLocationList(8);
       		for(int i=0;i<flowLocation.size();i++){
       			// A fresh header per location; only MXSD_DISTINCT_TO changes between iterations.
       			final Properties header = new Properties();
       			header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
       			header.setProperty("MXSD_DISTINCT_TO",(String) flowLocation.get(i));
    	        header.setProperty("MXSD_ADMIN_SUB_TYPE", "TOKEN_MONIOTR_INVOKER");
    	        // Cluster notification is turned off, so each request goes to the one location
    	        // named in the header.
    	        header.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
				IManageComponent manager = ManagerFactory.getManager();
		        byte[] ret = manager.process(body, header);
		        // try the next location when this one returns nothing
		        if(ret != null && !"".equals(new String(ret))){
		        	CompositeData cd_ret = util.unpack(ret);
		       		rs = new TokenPackUtil().unpack(cd_ret);
			        return rs;
		        }
       		}
			
		} catch (Exception e) {
			// Any failure at any location ends the whole query with null; later locations are not
			// tried.
			e.printStackTrace();
			return null;
		}
		return null;
	}
}
