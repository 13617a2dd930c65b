/*
 * Parses an incoming message into a service data object through a converter component looked up by
 * name. parse stores the bytes on the configured Identify, doUnpack reads them back and passes
 * them to the converter's unpack, and the resulting CompositeData is wrapped in a new
 * CompositeDataSDOImpl. The context argument is not used, and setIdentify must be called with a
 * non-null value before parse, since the Identify carries the message.
 */
package com.dc.esb.container.databinding.channel;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.exception.ParserException;
import com.dc.governance.metadata.interfaces.runtime.IParser;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.exception.app.DispatchException;
import com.renribex.integrator.channel.platform.identify.Identify;

public class ChannelUnpacker implements IParser {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(ChannelUnpacker.class);
 
	private String converterName = "Convert";
	private MessageConverter converter;
	private Identify identify;
	private String tranid ;
	private String channelid ;
 
	public void setConverterName(String converterName) {
		// Null or empty names leave the default "Convert" in place.
		if(converterName != null && converterName.length() > 0)
			this.converterName = converterName;
	}
	
 
	public void setIdentify(Identify identify){
		// A null argument is ignored, keeping any Identify set earlier.
		if(identify != null){
			this.identify = identify;
		}
	}
	 
	@Override
	public IServiceDataObject parse(byte[] byteMsg,  IBaseContext context) throws ParserException {

		// The message is written onto the Identify held by this instance, so concurrent parse
		// calls on one unpacker share it.
		identify.setMessage(byteMsg);
		IServiceDataObject sdo = null;
		CompositeData requestdata = doUnpack(identify);
		sdo = new CompositeDataSDOImpl();
		((CompositeDataSDOImpl)sdo).setCD(requestdata);
		return sdo;
	}
	 
	private CompositeData doUnpack(Identify identify){
		byte[] message = identify.getMessage();
	    ComponentManager manager = ComponentManagerGetter.getManager();
	    // The converter is looked up on each call and stored in a field, replacing the previous
	    // one.
	    converter = (MessageConverter) manager.getComponent(converterName);
	    CompositeData tranData = identify.getData();
	    if (null == tranData) {
	      tranData = new CompositeData();
	    }
    tranData = converter.unpack(message, identify);
    if (log.isDebugEnabled()) {
      log.debug("the message after unpacked is " + tranData);
      log.debug("unpack message finished...");
    }
    // A null converter result becomes a DispatchException with code 2006 instead of an SDO
    // wrapping null.
    if(null == tranData) throw new DispatchException("2006");
    return tranData;
	}
	

}
