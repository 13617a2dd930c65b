/*
 * Builds a new data object from several sources and stores it as the message data. The first
 * ";"-separated key names the SDO that is loaded and later saved back. Each further key either
 * merges in the current message data ("current") or copies matching beans.
 */
package com.dc.esb.container.proxyservice;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.proxyservice.extend.ExtendedProcess;
import com.dc.esb.proxyservice.message.ExchangeMessage;

import java.util.Map;

public class SDOComposeProcess implements ExtendedProcess {
	private String[] keys = null;
	@Override
	public void loadVars(String ss){
		keys = ss.split(";");
	}
	@Override
	public ExchangeMessage process(ExchangeMessage exchangeMessage) {
		ContainerExchangeMessage cem = (ContainerExchangeMessage)exchangeMessage;
		if(keys.length>0){
			IServiceDataObject newdata = TransformToSDO.loadSDO(keys[0], cem);
			for(int i=1;i<keys.length;i++){
				// Any other key K copies every bean named "K@path" into the new object at path, so
				// "B@a/b" sets a/b to that bean's value.
				if(keys[i].equals("current")){
					newdata = TransformToSDO.margeSDO(null, newdata, cem.getData());
				}else{
					Map<String,PropertyBean> beans = cem.getAllBeans();
					for(String key:beans.keySet()){
						int index = key.indexOf("@");
						if(key.startsWith(keys[i] + "@") && index>0){
							String sdoPath = key.substring(index+1);
							String value = beans.get(key).getValue();
							newdata.set(sdoPath, value);
						}
					}
				}
			}
			cem.setData(newdata);
			// The result becomes both the message data and the saved SDO under the first key.
			cem = (ContainerExchangeMessage)TransformToSDO.saveSDO(keys[0], cem, newdata);
		}
		return cem;
	}

}
