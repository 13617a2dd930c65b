/*
 * Connects over RMI to a remote JMX server and invokes start and stop on an MBean named
 * brokerService in a configurable domain. The constructor builds the service URL from host and
 * port, falling back to localhost and 1099, and opens the connection at once, so both factories
 * can throw on connect. getInstance caches one shared client and ignores later arguments, while
 * getRMIClient opens a new one on every call.
 */
package com.dc.esb.dualasyn.jmx;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMXClient {
	private static MyLog logger = MyLogHelper.getFactory().getLog(JMXClient.class);
	/**
	 * Shared instance for getInstance; once it is set, host and port passed on later calls have no
	 * effect.
	 */
	private static JMXClient rmiClient = null;

	public static synchronized JMXClient getInstance(String serverHost,
			int serverPort) throws IOException, MalformedObjectNameException,
			NullPointerException {
		if (rmiClient == null) {
			rmiClient = new JMXClient(serverHost, serverPort);

		}
		return rmiClient;
	}

	public static JMXClient getRMIClient(String serverHost, int serverPort)
			throws IOException, MalformedObjectNameException,
			NullPointerException {
		return new JMXClient(serverHost, serverPort);

	}

	private JMXConnector client;

	private MBeanServerConnection connection;

	private String domainName = "dual";

	/**
	 * Prefix for ObjectNames, the domain followed by ":name="; the constructor and setDomainName
	 * keep it in step with domainName.
	 */
	private String profix;

	private int rmiServerPort;

	/**
	 * Only ObjectNames built after this call use the new domain; the open connection is left as it
	 * is.
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
		this.profix = domainName + ":name=";
	}

	private String serverConnectorPath = "/jmxrmi";

	private String serverHost = "localhost";

	private int serverPort = 1099;

	private JMXClient(String serverHost, int serverPort) throws IOException,
			MalformedObjectNameException, NullPointerException {
		if (serverHost != null && !serverHost.equalsIgnoreCase("")) {
			this.serverHost = serverHost;
		}
		// Ports outside 1 to 65535 are ignored and the default 1099 is kept.
		if (serverPort > 0 && serverPort < 65536)
			this.serverPort = serverPort;
		this.profix = this.domainName + ":name=";
		String rmiServer = "";
		// When this port is 0, the URL has an empty RMI server part.
		if (rmiServerPort != 0) {
			rmiServer = "localhost:" + rmiServerPort;
		}
		String serviceURL = "service:jmx:rmi://" + rmiServer + "/jndi/rmi://"
				+ this.serverHost + ":" + this.serverPort + serverConnectorPath;

		logger.info("connect to " + serviceURL);
		JMXServiceURL url = new JMXServiceURL(serviceURL);
		// Connects immediately, so an unreachable server makes construction throw IOException.
		client = JMXConnectorFactory.connect(url);
		connection = client.getMBeanServerConnection();
	}

	public boolean startBroker() throws InstanceNotFoundException,
			MBeanException, ReflectionException, IOException,
			MalformedObjectNameException, NullPointerException {
		logger.info("begin to start broker...");
		ObjectName brokerService = new ObjectName(profix + "brokerService");
		// Invokes the no-argument start operation and casts its return value to Boolean.
		Boolean result = (Boolean) connection.invoke(brokerService, "start", null, null);
		if (result)
			logger.info("start broker successfully...");
		else
			logger.info("start broker failed...");
		return result;
	}

	public boolean stopBroker() throws MalformedObjectNameException,
			NullPointerException, InstanceNotFoundException, MBeanException,
			ReflectionException, IOException {
		// Starts as true, and any Throwable from the invoke is discarded, so a failed call still
		// returns true.
		Boolean result = true;
		if (logger.isInfoEnabled())
			logger.info("begin to stop dual...");
		ObjectName brokerService = new ObjectName(profix + "brokerService");
		try {
			result = (Boolean) connection.invoke(brokerService, "stop",
					null, null);
		} catch (Throwable e) {
		}
		if (result)
			logger.info("stop dual successfully...");
		else
			logger.info("stop dual failed...");
		return result;
	}

}
