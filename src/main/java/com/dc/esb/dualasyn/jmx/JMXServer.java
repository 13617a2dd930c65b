/*
 * Sets up a single process-wide JMX agent. getInstance lazily builds it from a JMXBean. The
 * constructor fills in defaults, creates an MBeanServer and prepares an RMI registry and connector
 * server for the configured host and port. Beans are registered under the domain prefix and
 * recorded by short name, so stop can unregister them, stop the connector and release the
 * MBeanServer. The expected order is construct, register, start on a background thread, then stop.
 */
package com.dc.esb.dualasyn.jmx;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.interfaces.config.JMXBean;
import com.dc.esb.dualasyn.jmx.impls.Controller;
import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.core.interfaces.ConfigurationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class JMXServer {

	private static JMXServer agent = null;
	private static Config conf = null;
	private static MyLog logger = MyLogHelper.getFactory().getLog(JMXServer.class);

	/**
	 * The jmxBean is read only on the first call. Later calls return the existing agent and ignore
	 * their argument. If getPort throws, the port stays 0, which the constructor rejects, so 1099
	 * is used.
	 */
	public static synchronized JMXServer getInstance(JMXBean jmxBean) throws IOException, ConfigurationException {
		if (agent == null) {
			int connectorPort = 0;
			try {
				connectorPort = jmxBean.getPort();
			} catch (Throwable e) {
				;
			}

			agent = new JMXServer(jmxBean.getProtocol(), jmxBean.getHost(), connectorPort, jmxBean.getJmxdomainname());
		}
		return agent;
	}

	/**
	 * These defaults are kept whenever the matching constructor argument is null, empty or out of
	 * range.
	 */
	private String connectorPath = "/jmxrmi";
	private int connectorPort = 1099;
	private String connectorProtocal = "rmi";
	private JMXConnectorServer connectorServer = null;
	private String domainName = "dual";
	private String host = "127.0.0.1";

	private boolean isStarted = false;

	private MBeanServer mbeanServer = null;
	/**
	 * For example, domain "dual" with object name "brokerService" gives "dual:name=brokerService".
	 */
	private String profix;

	private Hashtable<String, ObjectName> registedMbean = new Hashtable<String, ObjectName>();

	private int rmiServerPort;

	private JMXServer(String connectorProtocal, String host, int connectorPort, String domainName) throws IOException {
		if (connectorProtocal != null && !connectorProtocal.equals("")) {
			this.connectorProtocal = connectorProtocal;

		}
		// Only 1 to 65535 is accepted, so 0 or -1 keeps 1099.
		if (connectorPort > 0 && connectorPort < 65536) {
			this.connectorPort = connectorPort;
		}
		if (domainName != null && !domainName.equals("")) {
			this.domainName = domainName;
		}
		// A host of only whitespace also keeps 127.0.0.1.
		if (host != null && !host.trim().equals("")) {
			this.host = host;
		}
		this.profix = this.domainName + ":name=";
		// This must run after the fields above are set, because the connector URL is built from
		// the protocol, host and port.
		mbeanServer = createMBServer();
	}

	private void createJMXConnectorServer(MBeanServer mbeanServer) throws IOException {
		try {
			// the registry, where clients find the connector, listens on the configured host alone
			LocateRegistry.createRegistry(connectorPort, null, new RMIServerSocketFactory() {
				public ServerSocket createServerSocket(int port) throws IOException {
					return new ServerSocket(port, 0, InetAddress.getByName(host));
				}
			});
		} catch (Throwable e) {
			// A failure here, such as the port already being bound, is only logged, and the
			// connector server is still created.
			logger.error("Failed to create local registry", e);
		}
		String rmiServer = "";
		if (rmiServerPort != 0)
			rmiServer = "localhost:" + rmiServerPort;

		String serviceURL = "service:jmx:rmi://" + rmiServer + "/jndi/" + connectorProtocal + "://" + host + ":" + connectorPort + connectorPath;

		JMXServiceURL url = new JMXServiceURL(serviceURL);
		// The connector is created here but not started; start does that on its own thread.
		connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mbeanServer);
	}

	private MBeanServer createMBServer() throws IOException {
		// The factory keeps a reference to this server until stop calls releaseMBeanServer. Its
		// name is fixed and does not follow the configured domain.
		MBeanServer mbServer = MBeanServerFactory.createMBeanServer("dual");
		createJMXConnectorServer(mbServer);
		return mbServer;
	}


	public String getDomainName() {
		return this.domainName;
	}

	public void registerBrokerService(Controller brokerService) throws InstanceAlreadyExistsException,
			MBeanRegistrationException, NotCompliantMBeanException, MalformedObjectNameException, NullPointerException {
		regist(brokerService, "brokerService");
	}

	private void regist(Object persistentObj, String objName) throws MalformedObjectNameException,
			InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		ObjectName name = new ObjectName(profix + objName);
		// A duplicate name is only logged, so the second object is not registered and the map
		// keeps the first entry.
		if (mbeanServer.isRegistered(name)) {
			logger.warn("MBean with name " + name.toString() + " has been already registed...");
			return;
		}

		mbeanServer.registerMBean(persistentObj, name);
		// The map is keyed by the short name, which is the key unRegister expects.
		this.registedMbean.put(objName, name);
		logger.info("register mbean " + name.toString() + " finished...");

	}

	public void start() {
		// isStarted is set once the thread is launched, not when the connector succeeds. A failed
		// server.start is only logged inside the thread, so start returns before the connector is
		// listening.
		if (isStarted) {
			logger.info("jmxAgent is already started...");
			return;
		}
		Thread t = new Thread("thread-JMX connector") {
			@Override
			public void run() {
				try {
					JMXConnectorServer server = connectorServer;
					if (server != null) {
						server.start();
						logger.info("JMX consoles can connect to " + server.getAddress());
					}

				} catch (IOException e) {
					logger.warn("Failed to start jmx connector: " + e.getMessage());
				}

			}

		};
		// As a daemon, this thread does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		isStarted = true;
		logger.info("jmxAgent has been started successfully...");
	}

	public void stop() throws IOException{
		Enumeration<String> keys = registedMbean.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			try {
				// Each failure is swallowed, so the remaining beans are still unregistered.
				unRegister(key);
			} catch (Exception e) {
				;
			}
		}

		JMXConnectorServer server = connectorServer;
		// The field is cleared before stopping, so a second stop finds null and skips the
		// connector.
		connectorServer = null;
		if (server != null) {			
			server.stop();
		}

		if (mbeanServer != null)
			MBeanServerFactory.releaseMBeanServer(mbeanServer);
		logger.info("jmxServer has been stop successfully...");

	}

	public void unRegister(String name) throws MalformedObjectNameException, NullPointerException,
			InstanceNotFoundException, MBeanRegistrationException {
		// The entry leaves the map first, and the removed ObjectName is then used for the
		// unregister call and the log line.
		ObjectName objectName = this.registedMbean.remove(name);

		if (this.mbeanServer != null && this.mbeanServer.isRegistered(objectName))
			this.mbeanServer.unregisterMBean(objectName);
		logger.info("unregister mbean " + objectName.toString() + " finished...");

	}
	
	
	public static void main(String[] args) throws IOException, InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException, MalformedObjectNameException, NullPointerException{
		JMXServer server = new JMXServer("","",-1,"");
		Controller brokerService = new Controller();
		server.registerBrokerService(brokerService);
	}


}
