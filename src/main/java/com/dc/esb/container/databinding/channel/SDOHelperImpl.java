/*
 * Converts between message bytes and SDO objects through a flat key/value map. load decodes bytes
 * with FormatHeaderUtilExt.bytes2map and sets each entry on a new SDO, using the key as the path.
 * save flattens the SDO tree into such a map with iterator and encodes it with map2bytes. Only SDO
 * instances can be saved; any other implementation raises IOException.
 */
package com.dc.esb.container.databinding.channel;

import com.dc.esb.container.core.data.ISDOHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.SDO;
import com.dc.messageserver.util.FormatHeaderUtilExt;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SDOHelperImpl implements ISDOHelper {

	private static MyLog log = MyLogHelper.getFactory().getLog(SDOHelperImpl.class);

	public IServiceDataObject load(byte[] bytes, Properties props) throws IOException {
		SDO sdo = new SDO();
		// Null bytes yield an empty SDO instead of an error.
		if (bytes != null) {
			Map<String, Object> des = FormatHeaderUtilExt.getInstance().bytes2map(bytes);
			Set<Map.Entry<String, Object>> entrySet = des.entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				String xpath = entry.getKey();
				Object value = entry.getValue();
				// Each map key is used directly as an SDO path.
				sdo.set(xpath, value);
			}
		}
		if (log.isInfoEnabled())
			log.info("the sdo reserialized is " + sdo);
		return sdo;
	}

	public byte[] save(IServiceDataObject data, Properties props) throws IOException {
		if (data instanceof SDO) {
			HashMap des = new HashMap();
			SDO sdo = (SDO) data;
			try {
				// Starts with an empty parent key, so keys at the top level are kept as they are.
				iterator(des, sdo, "");
				byte[] map2bytes = FormatHeaderUtilExt.getInstance().map2bytes(des);
				if (log.isInfoEnabled())
					log.info("the serialized SDO is " + map2bytes);
				return map2bytes;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				throw new IOException(e.getLocalizedMessage());
			}
		} else {
			throw new IOException("unsupport sdo implemention "
					+ data.getClass());
		}
	}

	/**
	 * Flattens nested SDOs into keys like "c" or "c[0]" plus the child key; list items that are
	 * not SDOs are kept under their own "c[0]", "c[1]"...
	 */
	private void iterator(HashMap des, SDO sdo, String parentKey) throws CloneNotSupportedException {
		HashMap<String, Object> map = sdo.getMap();
		Set<Map.Entry<String, Object>> entrySet = map.entrySet();
		for (Map.Entry entry : entrySet) {
			String key = (String) entry.getKey();
			// The child key is appended to the parent key with no separator added, e.g. parent
			// "c[0]" and key "d" give "c[0]d".
			if (parentKey != null && parentKey.trim().length() > 0)
				key = parentKey + key;
			Object value = entry.getValue();
			// A list entry that is an SDO is flattened further under its indexed key; any other
			// entry is stored as a value under that key.
			if (value instanceof List) {
				List list = (List) value;
				for (int i = 0; i < list.size(); i++) {
					Object subSdo = list.get(i);
					if (subSdo instanceof SDO) {
						iterator(des, (SDO) subSdo, key + "[" + i + "]");
					} else {
						des.put(key + "[" + i + "]", subSdo);
					}
				}
			} else if (value instanceof SDO) {
				iterator(des, (SDO) value, key);
			} else {
				des.put(key, value);
			}
		}
	}

	/**
	 * Round-trip demo: saves an SDO holding nested list entries, loads it back, and prints the
	 * class of a restored value to show which number type survives.
	 */
	public static void main(String[] args) throws IOException {
		SDO sdo = new SDO();
		sdo.set("/sdoroot/a", "1");
		sdo.set("/sdoroot/b", 2);
		sdo.set("/sdoroot/c[0]/d", 10D);
		sdo.set("/sdoroot/c[1]/d", 10F);
		SDOHelperImpl helper = new SDOHelperImpl();
		byte[] msg = helper.save(sdo, null);
		SDO newSDO = (SDO) helper.load(msg, null);
		System.out.println(newSDO);
		System.out.println(newSDO.get("/sdoroot/c[0]/d").getClass());
	}

}
