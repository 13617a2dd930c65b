/*
 * Prefixes the "originalData" payload with the real service name taken from "immuneServiceid", and
 * writes the result back under the same key. The name is preceded by its length as a six-digit
 * zero-padded decimal string. For example, the name "Pay01" and payload P become "000005Pay01"
 * followed by P. A String payload is first encoded as GBK; any other value is cast to a byte
 * array.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.jms.util.ByteArrayOutputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SetBussService implements IBaseService {

	/**
	 * Starts out true, so the service reports itself started even before start is called.
	 */
	private boolean isStarted = true;
	

	private static final MyLog log = MyLogHelper.getFactory().getLog(SetBussService.class);
	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		
		Object readObj = context.getLocalizedValue("originalData");
		byte[] originalData = null;
		if(readObj instanceof String){
			try {
				originalData = ((String)readObj).getBytes("gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else{
			originalData = (byte[])readObj;
		}
		
		String realSvcName = context.getDelocalizedValue("immuneServiceid");
		if(log.isDebugEnabled()){
			log.debug("当前真实服务名称为:"+realSvcName);
		}
		int svcNameLen = realSvcName.length();
		String len = String.valueOf(svcNameLen);
		int size = len.length();
		// Pads on the left until six digits: a length of 12 becomes "000012". A length with six or
		// more digits is left as is.
		for(int i=0;i< 6-size;i++){
			len = '0' + len;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(len.getBytes());
			out.write(realSvcName.getBytes());
			out.write(originalData);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		context.setLocalizedValue("originalData", out.toByteArray());
		
		return data;
	}

	@Override
	public boolean isStarted() {
		return this.isStarted;
	}

	@Override
	public void start() throws ServiceMaintainException {
		this.isStarted = true;
	}

	@Override
	public void stop() throws ServiceMaintainException {
		this.isStarted = false;
	}
	
	
	
}
