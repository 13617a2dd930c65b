/*
 * Builds and sends admin messages about queue addresses through
 * ManagerFactory.getManager().process, with the message properties choosing the subtype and the
 * target. getRequest packs an IAddress into the byte body that the two send methods take. No
 * exception is caught here, so failures reach the caller.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.IAddress;

import java.util.Properties;

public class QueueSvc {
	private static final MyLog log = MyLogHelper.getFactory().getLog(QueueSvc.class);

	/**
	 * Sends an "UPDATE_MAILBOX" admin message to the router id and returns the manager's raw
	 * reply.
	 */
	public byte[] doNotifyKernal(String routerid, byte[] body){
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_MAILBOX");
		prop.setProperty("MXSD_DISTINCT_TO", routerid);

		return ManagerFactory.getManager().process(body, prop);
	}

	/**
	 * Sends an "ADD_SVMP" admin message to the given location and returns the raw reply.
	 */
	public byte[] doNotifyContainer(byte[] body, String location){
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_SVMP");
		prop.setProperty("MXSD_DISTINCT_TO", location);

		return ManagerFactory.getManager().process(body, prop);
	}

	/**
	 * Packs the address id, JNDI factory, provider URL, connection factory and queue name into
	 * five named string fields. The pType argument is not used.
	 */
	public byte[] getRequest(IAddress newAddr, String pType) {
		CompositeData cd = new CompositeData();
		// Field widths are fixed per field: 32 for the id, 50 for JNDI and URL, and 20 for the
		// factory and queue name.
		Field addId = new Field(new FieldAttr(FieldType.FIELD_STRING, 32));
		Field jndi = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
		Field url = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
		Field connFactory = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
		Field queueName = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));

		addId.setValue(newAddr.getID());
		jndi.setValue(newAddr.getJNDIContextFactory());
		url.setValue(newAddr.getProviderURL());
		connFactory.setValue(newAddr.getQueueConnectionFactory());
		queueName.setValue(newAddr.getQueueName());

		cd.addField("addressid", addId);
		cd.addField("jndicontextfactory", jndi);
		cd.addField("providerurl", url);
		cd.addField("connectionfactory", connFactory);
		cd.addField("queuename", queueName);

		NewConvertUtil util = new NewConvertUtil();
		return util.pack(cd);
	}
}
