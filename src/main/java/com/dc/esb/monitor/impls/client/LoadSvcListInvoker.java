/*
 * Unpacks the body and walks its services array, logging the count and reading each entry's string
 * value without keeping it. Every path, including a null body, a failed unpack or a missing array,
 * returns null.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.util.Properties;

public class LoadSvcListInvoker extends AbstractAutoRunInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadSvcListInvoker.class);

	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		if(body == null)
			return null;
		CompositeData cd = new NewConvertUtil().unpack(body);
		if(cd == null)
			return null;
		
		Array array = cd.getArray("services");
		if(array == null)
			return null;
		
		
		int size = array.size();
		if(log.isDebugEnabled()){
			log.debug("共包含服务:" + size);
		}
		for (int i = 0; i < size; i++) {
			// Entries are read as plain fields rather than structs, unlike the arrays in the other
			// invokers here.
			Field field = array.getField(i);
			field.strValue();
			
		}
		
		
		return null;
	}

}
