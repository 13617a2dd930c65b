/*
 * Starts the reversal system. It initializes the database connection, loads the reversal mappings
 * from the local file, and then starts an ESB provider listener. The listener's handler class is
 * named by an ESB config property and created by reflection. Most failures along the way are
 * printed and swallowed, so run can return normally after a partial startup.
 */
package com.dc.esb.reversal.launcher;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.reversal.config.ReversalServiceConfig;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.IOException;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ReversalLauncher {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ReversalLauncher.class);

	public ReversalLauncher() {
	}

	public void run() {
		System.out.println("--> Starting reversal system...");
		// The database is initialized and the mappings are loaded before startListener, so both
		// are in place before the listener starts.
		DBConnection.init();

		ReversalServiceConfig.getInstance().loadFromLocal();

		try {
			startListener();
			System.out.println("--> Start listeners successfully!");
		} catch (JMSException e) {
			e.printStackTrace();

			System.out.println("--> Start listeners failed.");
		}
	}

	private void startListener() throws JMSException {
		IServiceHandler handler = null;
		String handerImplName = ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");
		// If the property is missing or the class cannot be instantiated, handler stays null and
		// is still passed to startProviderListener.
		if (handerImplName == null) {
			log.error("There is no implement class configuration for serviceHander");
		} else {
			try {
				handler = (IServiceHandler) Class.forName(handerImplName).newInstance();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		IClientConfig cf = null;
		try {
			cf = ClientConfig.getInstance();
			// The client config is set on ConsumerClient before startProviderListener is called.
			ConsumerClient.getInstance().setConfig(cf);

			// The listener gets its own named thread pool; the third argument is passed as null.
			ConsumerClient.getInstance().startProviderListener(handler,
					ESBConfig.createThreadPool("pool-ReversalLauncher-ProviderListener"), null);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (JMSException e) {
			e.printStackTrace();
		} catch (UnknowServiceException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		}

	}
}
