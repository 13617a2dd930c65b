/*
 * Registers message mappings taken from the request's "mappingList" array in the UnpackPackConfig
 * singleton. Each entry supplies a from-service, a to-service and a URL-encoded mapping text,
 * which is decoded as UTF-8 before registration. The first exception ends the loop and answers
 * ERROR; mappings registered before it stay in place.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.databinding.UnpackPackConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;

public class AddMappingConfig implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(AddMappingConfig.class);
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		ResultData rd = new ResultData();
		rd.setResultType("SUCCESS");

		if (body != null && body.length > 0) {
			try {
				NewConvertUtil util = new NewConvertUtil();
				CompositeData cd = util.unpack(body);
				Array array = cd.getArray("mappingList");
				int size=array.size();
				for (int i = 0; i < size; i++) {
					CompositeData adapter = array.getStruct(i);
					String form = adapter.getField("fromService").strValue();
					String to= adapter.getField("toService").strValue();
					// If decoding fails, the empty string is registered as the mapping for this
					// pair.
					String mapping="";
					try {
						// URLDecoder also turns '+' into a space, so "a%3Db+c" decodes to "a=b c".
						mapping	= URLDecoder.decode(adapter.getField("mapping").strValue(),"utf8");
					} catch (UnsupportedEncodingException e) {
						log.error(e, e);
					}
					UnpackPackConfig.getInstance().register(form, to, mapping);
					log.debug("注册新的mapping:[" +form + "]-->["+to+"]");
				}
			} catch (Exception e) {
				rd.setResultMessage("注册新的mapping"	+ e.getMessage());
				rd.setResultType("ERROR");
			}

		} else {
			rd.setResultMessage("无效的请求报文");
			rd.setResultType("ERROR");
		}
		return rd.toByteArray();
	}
	
}
