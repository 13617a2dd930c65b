/*
 * Answers a request for serial-number configuration data. The body is decoded as a
 * DataSerializable, TransLogFlownoSvc loads the rows for the requested ConfigType, and the reply
 * is a DataSerializable serialized to bytes that carries a success message and the row list.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.monitor.impls.service.TransLogFlownoSvc;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TransLogFlownoInitInvoker implements ICompInvoker{

	static MyLog log = MyLogHelper.getFactory().getLog(TransLogFlownoInitInvoker.class);
	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		DataSerializable result=new DataSerializable();
		result.setProperty(TokenKeywords.MESSAGE, "success");
		DataSerializable ds=DataSerializable.toObject(body);
		
		ds.getProperty("LocationId");
		String configType=ds.getProperty("ConfigType");
		
		TransLogFlownoSvc svc=new TransLogFlownoSvc();
		List<Map<String,String>> list=svc.getConfigDatas(configType, null);
		
		// The cast means the service must return a List implementation that is Serializable, or a
		// ClassCastException is thrown here.
		result.addToList((Serializable)list);
		//如果是服务，还需要返回系统列表 以便获取服务的时候需要从所有系统中查找服务的信息
		if(configType.equals("2")){
			 list=svc.getServiceSystemMap();
			 result.addToList((Serializable)list);
		}		
		return DataSerializable.toBytes(result);
	}

}
