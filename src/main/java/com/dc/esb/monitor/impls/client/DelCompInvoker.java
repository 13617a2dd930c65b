/*
 * Handles an uninstall request for components: unpacks the body with NewConvertUtil, walks the
 * servicelist array and logs each entry's svctype and svcname.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class DelCompInvoker implements ICompInvoker {

	private final static MyLog log = MyLogHelper.getFactory().getLog(DelCompInvoker.class);
	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		// A null body skips all processing and still gets the same reply.
		if(body != null){
			NewConvertUtil util = new NewConvertUtil();
			CompositeData root = util.unpack(body);
			Array list = root.getArray("servicelist");
			CompositeData svc;
			// A missing or empty servicelist logs nothing.
			if(list != null && list.size() > 0){
				String type;
				String name;
				int size = list.size();
				for(int i=0; i< size; i++){
					svc = list.getStruct(i);
					type = svc.getField("svctype").strValue();
					name = svc.getField("svcname").strValue();
					if(log.isInfoEnabled()){
						log.info("卸载组件:"+type+" ->" + name);
					}
					if("adapterout".equalsIgnoreCase(type)){
						
					}else if("adapterout".equalsIgnoreCase(type)){
						
					}else if("baseservice".equalsIgnoreCase(type)){
						
					}else if("proxyservice".equalsIgnoreCase(type)){
						
					}else if("bussservice".equalsIgnoreCase(type)){
						
					}else if("bussservice".equalsIgnoreCase(type)){
						
					}else if("servicemapping".equalsIgnoreCase(type)){
						
					}
				}
			}
		}
		// The literals are octal, each equal to 2, so the reply is always four bytes of value 2,
		// whatever the body held.
		return new byte[]{02, 02, 02, 02};
	}
}
