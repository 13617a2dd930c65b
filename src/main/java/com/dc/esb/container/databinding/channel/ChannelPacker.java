/*
 * Turns a service data object into message bytes through a converter component looked up by name.
 * pack accepts only CompositeDataSDOImpl, passing its CompositeData with the configured Identify
 * and error code to doPack; any other type is logged and rejected with a PackerException. doPack
 * chooses the converter's normal or error packing routine from the error code.
 */
package com.dc.esb.container.databinding.channel;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.exception.PackerException;
import com.dc.governance.metadata.interfaces.runtime.IPacker;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.identify.Identify;

public class ChannelPacker implements IPacker {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(ChannelPacker.class);

	/**
	 * Component name for the converter lookup; setConvertName ignores null or empty values, so
	 * this default then stays in force.
	 */
	private String converterName = "Convert";
	
	private Identify identify;
	private String errorcode;
	
	public void setConvertName(String convertName) {
		if(convertName != null && convertName.length() > 0)
			this.converterName = convertName;
	}
	
	public void setIdentify(Identify identify){
		this.identify = identify;
	}
	
	public void setErrorCode(String errorCode){
		this.errorcode = errorCode;
	}
	
	@Override
	public byte[] pack(IServiceDataObject data) throws PackerException {

		byte[] msg = null;
		
		if(data instanceof CompositeDataSDOImpl){
			if(log.isDebugEnabled()){
				log.debug("pack message based channel application...");
			}
			msg = doPack(identify,errorcode ,((CompositeDataSDOImpl)data).getCD());
		  	if(log.isDebugEnabled()){
		  		log.debug("pack message based channel application finished...");
		  	}
		}else{
			String errorMessage = "can not use pack method based channel application...";
			log.error(errorMessage);
			throw new PackerException(errorMessage);
		}
		return msg;
		
	}
	
	private byte[] doPack(Identify identify,String error_code, CompositeData data) {
		ComponentManager manager = ComponentManagerGetter.getManager();
		// The converter is fetched on each call, so a changed converterName takes effect on the
		// next pack.
		MessageConverter converter = (MessageConverter) manager.getComponent(converterName);
		byte[] response = null ;
		// Any non-null error code, even an empty string, selects errpack; only a null one gives a
		// normal pack.
		if(error_code == null) {
			response = converter.pack(data, identify);
		}else{
			response = converter.errpack(data, identify);
		}
		return response;
	}
	

}
