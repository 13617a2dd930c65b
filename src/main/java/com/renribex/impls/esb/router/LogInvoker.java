/*
 * Forwards an admin request body one-way to SystemAdminService through the ConsumerClient instance
 * and always returns null. Only a JMSException reaches the caller, as an AdminServiceException;
 * every other listed failure is printed and ignored.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.io.IOException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LogInvoker implements ICompInvoker {
	private MyLog log = MyLogHelper.getFactory().getLog(LogInvoker.class);
	private ConsumerClient listener = ConsumerClient.getInstance();

	/**
	 * Time argument handed to sendOneWay on every call.
	 */
	private static final long TIME = 10000;

	public byte[] invoke(byte[] body, Properties prop)
			throws AdminServiceException {
		try {
			IClientConfig cf = ClientConfig.getInstance();
			// The config is reapplied on each call rather than once when the field is set.
			listener.setConfig(cf);
			listener.sendOneWay("SystemAdminService", body, TIME, prop);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (JMSException e) {
			e.printStackTrace();
			// The JMS error text is folded into the message, so callers see the cause only as part
			// of that string.
			throw new AdminServiceException("LogInvoker component communicate error : "+e);
		} catch (UnknowServiceException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		} catch (IllegalAppHeaderException e) {
			e.printStackTrace();
		}
		return null;
	}
}
