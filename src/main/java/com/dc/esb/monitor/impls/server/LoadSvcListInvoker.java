/*
 * Lists the service ids for a location as a CompositeData packed by NewConvertUtil. The services
 * array is attached before the query runs, so after an error the packed reply still holds whatever
 * fields were added, possibly none. The query getAllSvcs runs through DBProcessHelper with the
 * decoded body as its location parameter. Each returned row's serviceid becomes one string field.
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
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LoadSvcListInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			LoadSvcListInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		CompositeData cd = new CompositeData();
		Array array = new Array();
		cd.addArray("services", array);
		try {
			String location = new String(body, "utf-8");
			String sql = "getAllSvcs";
			// The query reads the location from this map under the key location.
			Map<String, Object> param = new HashMap<String, Object>();
			if (location != null) {
				param.put("location", location);
			}else{
				param.put("location", "");
			}
			List<Map<String, String>> rest = DBProcessHelper
					.execute(new DBGhost(sql, param));
			for (Map<String, String> item : rest) {
				// Every field shares the same string attribute with length 20, and one is added
				// per row, in row order.
				Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
				field.setValue(item.get("serviceid"));
				array.addField(field);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(e, e);
		}
		// Packing is outside the try, so it runs after both success and a logged exception.
		return new NewConvertUtil().pack(cd);
	}
}
