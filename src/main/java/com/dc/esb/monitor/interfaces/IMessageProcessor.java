/*
 * Adds a console sub-command name and a shared Packer that converts a MessageModel to bytes and
 * back. The conversion goes through a CompositeData holding seven string fields. toBytes and
 * toModel must agree on the field keys, and NewConvertUtil does the byte encoding in both
 * directions.
 */
package com.dc.esb.monitor.interfaces;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.impls.messageprocess.MessageModel;
import com.dc.esb.monitor.impls.util.NewConvertUtil;

/**
 * 消息加工器的接口，特指 消息加工的定义
 */
public interface IMessageProcessor extends ISharedResource {
	
	public final static String CONSOLE_SUBCMD_RESOURCE_MP = "MSGPROCESSOR";
	
	
	public final static Packer packer = new Packer();
	
	public static class Packer{
		
		public byte[] toBytes(MessageModel model) {
			CompositeData cd = new CompositeData();
			// All seven fields share the same string attribute, so every model property travels as
			// a string.
			Field mpIdfield = new Field(new FieldAttr(FieldType.FIELD_STRING, 12));
			Field mtfield = new Field(new FieldAttr(FieldType.FIELD_STRING, 12));
			Field ptfield = new Field(new FieldAttr(FieldType.FIELD_STRING, 12));
			Field chfield = new Field(new FieldAttr(FieldType.FIELD_STRING, 12));
			Field svcIdfield = new Field(new FieldAttr(FieldType.FIELD_STRING, 12));
			Field mrfield = new Field(new FieldAttr(FieldType.FIELD_STRING, 12));
			Field locationfield = new Field(new FieldAttr(FieldType.FIELD_STRING, 12));
			
			mpIdfield.setValue(model.getMessageProcessServiceId());
			mtfield.setValue(model.getMessageType());
			ptfield.setValue(model.getMessageProcessType());
			chfield.setValue(model.getChannelExpr());
			svcIdfield.setValue(model.getServiceExpr());
			mrfield.setValue(model.getMessageProcessRule());
			// The container config is stored under the key "location", and toModel reads it back
			// from that same key.
			locationfield.setValue(model.getContainerConfig());
			
			// Renaming any key here without changing the matching getField call in toModel breaks
			// the round trip.
			cd.addField("mpid", mpIdfield);
			cd.addField("messageType", mtfield);
			cd.addField("processType", ptfield);
			cd.addField("channelId", chfield);
			cd.addField("serviceId", svcIdfield);
			cd.addField("msgRule", mrfield);
			cd.addField("location", locationfield);
			
			NewConvertUtil util = new NewConvertUtil();
			return util.pack(cd); 
		}
		
		/**
		 * Reads the same seven keys that toBytes writes and maps each one back to its setter, so a
		 * round trip restores all seven properties.
		 */
		public MessageModel toModel(byte[] model) {
			NewConvertUtil util = new NewConvertUtil();
			CompositeData cd = util.unpack(model);
			
			Field mpIdfield = cd.getField("mpid");
			Field mtfield = cd.getField("messageType");
			Field ptfield = cd.getField("processType");
			Field chfield = cd.getField("channelId");
			Field svcIdfield = cd.getField("serviceId");
			Field mrfield = cd.getField("msgRule");
			Field locationfield = cd.getField("location");
			MessageModel mm = new MessageModel();
			mm.setMessageProcessServiceId(mpIdfield.strValue());
			mm.setMessageProcessType(ptfield.strValue());
			mm.setMessageType(mtfield.strValue());
			mm.setContainerConfig(locationfield.strValue());
			mm.setChannelExpr(chfield.strValue());
			mm.setMessageProcessRule(mrfield.strValue());
			mm.setServiceExpr(svcIdfield.strValue());
			
			return mm;
		}
	}

}
