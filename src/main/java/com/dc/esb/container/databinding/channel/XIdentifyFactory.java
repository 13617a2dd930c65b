/*
 * Builds an Identify for a route from a channel id to a service id, using settings from the
 * transform configuration. The mappings are scanned for one whose from and to ids match, ignoring
 * case, and its "tranid" and "mappingid" properties are copied onto the Identify from
 * IdentifyFactory. A missing or blank tranid is logged and thrown as an Exception.
 */
package com.dc.esb.container.databinding.channel;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.transform.MappingObject;
import com.dc.esb.container.transform.TransformConfig;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;

import java.util.List;

public class XIdentifyFactory {

	private static MyLog log = MyLogHelper.getFactory().getLog(XIdentifyFactory.class);

	public static Identify getIndentify(String fromid, String toid) throws Exception {
		Identify identify = null;
		String tranid = null;
		String mappingid = null;
		TransformConfig config = TransformConfig.getInstance();
		List<MappingObject> mappings = config.getAllMapping();
		// The loop does not stop at a match, so when several mappings match, the last one's
		// properties are used.
		for (int i = 0; i < mappings.size(); i++) {
			MappingObject mapping = mappings.get(i);
			String fromidItem = mapping.getFromid();
			String toidItem = mapping.getToid();
			if (fromid.equalsIgnoreCase(fromidItem) && toid.equalsIgnoreCase(toidItem)) {
				tranid = mapping.getProperty("tranid");
				mappingid = mapping.getProperty("mappingid");
			}
		}
		// Only tranid is checked; a null mappingid is passed on as it is.
		if (tranid == null || tranid.trim().length() == 0) {
			String string = "you has not config tranid and mappingid in configuration transform.xml";
			log.error(string);
			throw new Exception(string);
		} else {
			// The Identify comes from IdentifyFactory.getInstance and is filled with the channel,
			// service, tran and mapping ids.
			identify = IdentifyFactory.getInstance();
			identify.setChannel(fromid);
			identify.setServiceID(toid);
			identify.setTranID(tranid);
			identify.setMappingID(mappingid);
			return identify;
		}
	}

}
