/*
 * Supplies the SDO helper used to serialise service data objects, choosing its implementation once
 * from the serial.type configuration property, and creates new empty SDO instances.
 */
package com.dc.esb.container.databinding.channel;

import com.dc.esb.container.core.data.ISDOFactory;
import com.dc.esb.container.core.data.ISDOHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.SDO;
import com.renribex.impls.esb.ESBConfig;

public class ChannelSDOFactoryImpl implements ISDOFactory {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(ChannelSDOFactoryImpl.class);
	
	private ISDOHelper helper = null;
	
	private static ChannelSDOFactoryImpl factory = null;

	private final static String SERIAL_TYPE = "serial.type";
	
	
	@Override
	public synchronized ISDOHelper getSDOHelper() {
		// getSDOHelper is synchronized, so the helper is chosen and built once and later calls
		// reuse it.
		if(helper == null){
			String type =ESBConfig.getConfig().getProperty(SERIAL_TYPE);
			
			// A trimmed value of "1" selects Java object streams, "2" selects SDOHelperImpl, and
			// any other or missing value falls back to ChannelSDOHelperImpl; for example " 2 "
			// trims to "2".
			if(type!=null&&type.trim().equals("1")){
				helper = new ChannelSDOHelperIOImpl();
			}else if(type!=null&&type.trim().equals("2")){
				helper=new SDOHelperImpl();
			}else{
				helper = new ChannelSDOHelperImpl();
			}
		}
		return helper;
	}
	
	@Override
	public IServiceDataObject newSDO() {
		return new SDO() ;
	}

}
