/*
 * Runs a single JMX agent that lets remote consoles manage in-memory queues. getInstance builds
 * the agent from static defaults, and the jmxport system property can override the port. Building
 * the agent creates its own MBean server, an RMI registry and a password-checked connector server,
 * then registers an Authenticate MBean. Queues are wrapped in MemoryQueue MBeans and registered
 * under names kept in a table. start brings up the connector on a background thread; stop
 * unregisters every name in the table, stops the connector and releases the MBean server.
 */
package com.dc.esb.container.router.noroutermode.console;

import com.dc.messageserver.core.interfaces.ConfigurationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class JMXServerAgent {
	private static JMXServerAgent agent = null;
	private String connectorPath;
	private static int connectorPort;
	private static String connectorProtocal;
	private JMXConnectorServer connectorServer;
	private static String domainName;
	private static String host;
	private MBeanServer mbeanServer;
	/**
	 * Prefix for every ObjectName: the domain plus ":name=", for example "memoryQueue:name=".
	 */
	private String profix;
	/**
	 * Maps the short name passed to regist, such as "requestQueue0", to its full ObjectName; an
	 * entry is added only when this agent actually registers the MBean.
	 */
	private Hashtable<String, ObjectName> registedMbean;
	/**
	 * While this is zero the service URL gives no address for the RMI server, so RMI chooses where
	 * to export it; otherwise the URL uses localhost at this port.
	 */
	private int rmiServerPort;
	private boolean isStarted;

	public static synchronized JMXServerAgent getInstance() throws IOException, ConfigurationException {
		if (agent == null) {
			String property = System.getProperty("jmxport");
			if ((property != null) && (property.trim().length() > 0))
				try {
					// A value that does not parse is ignored, so the port stays at the default
					// 8765. The property is read only while no instance exists yet.
					connectorPort = Integer.parseInt(property.trim());
				} catch (Throwable t) {
				}
			agent = new JMXServerAgent(connectorProtocal, host, connectorPort, domainName);
		}
		return agent;
	}

	private JMXServerAgent(String connectorProtocal, String host, int connectorPort, String domainName)
			throws IOException {

		this.connectorPath = "/jmxrmi/memoryQueue";
		this.connectorServer = null;

		this.mbeanServer = null;
		this.registedMbean = new Hashtable();

		this.isStarted = false;

		if ((connectorProtocal != null) && (!(connectorProtocal.equals("")))) {
		}
		if ((domainName != null) && (!(domainName.equals("")))) {
		}
		if ((!(host == null)) && (!(host.trim().equals("")))) {
		}

		// Reads the static domainName, not the parameter of the same name.
		this.profix = JMXServerAgent.domainName + ":name=";
		// This must come before registerAuthenticate, because regist needs both mbeanServer and
		// profix to be set.
		this.mbeanServer = createMBServer();
		registerAuthenticate();
	}

	private void createJMXConnectorServer(MBeanServer mbeanServer) throws IOException {
		try {
			// the registry listens on the agent's host alone
			LocateRegistry.createRegistry(connectorPort, null, new RMIServerSocketFactory() {
				public ServerSocket createServerSocket(int port) throws IOException {
					return new ServerSocket(port, 0, InetAddress.getByName(host));
				}
			});
		} catch (Throwable t) {
			// A failure here, such as the port already being taken, is only logged, and the
			// connector server is still built.
			System.out.println("Failed to create local registry" + t.getMessage());
		}

		String rmiServer = "";
		if (this.rmiServerPort != 0) {
			rmiServer = "localhost:" + this.rmiServerPort;
		}

		String serviceURL = "service:jmx:rmi://" + rmiServer + "/jndi/" + connectorProtocal + "://" + host + ":"
				+ connectorPort + this.connectorPath;

		JMXServiceURL url = new JMXServiceURL(serviceURL);
		// a client logs in with the user and password that the authenticate MBean checks
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
			public Subject authenticate(Object credentials) {
				// Credentials that are not a String array become an empty array, so they fail the
				// length check and are rejected.
				String[] login = credentials instanceof String[] ? (String[]) credentials : new String[0];
				if (login.length == 2 && new Authenticate().checking(login[0], login[1]))
					return new Subject();
				throw new SecurityException("Invalid user or password");
			}
		});
		this.connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer);
	}

	private MBeanServer createMBServer() throws IOException {
		MBeanServer mbServer = MBeanServerFactory.createMBeanServer(domainName);
		createJMXConnectorServer(mbServer);
		return mbServer;
	}

	public String getDomainName() {
		return domainName;
	}

	private void regist(Object persistentObj, String objName)
			throws MalformedObjectNameException, InstanceAlreadyExistsException, MBeanRegistrationException,
			NotCompliantMBeanException {
		ObjectName name = new ObjectName(this.profix + objName);
		// A duplicate returns without a table entry, so stop will not unregister that MBean.
		if (this.mbeanServer.isRegistered(name)) {
			System.out.println("MBean with name " + name.toString() + " has been already registed...");
			return;
		}
		this.mbeanServer.registerMBean(persistentObj, name);
		this.registedMbean.put(objName, name);
		System.out.println("register mbean " + name.toString() + " finished...");
	}

	public void unRegister(String name) throws MalformedObjectNameException, NullPointerException,
			InstanceNotFoundException, MBeanRegistrationException {
		// The entry is removed from the table before the server is checked, so it is dropped even
		// if the server no longer holds that MBean.
		ObjectName objectName = this.registedMbean.remove(name);
		if ((this.mbeanServer != null) && (this.mbeanServer.isRegistered(objectName))) {
			this.mbeanServer.unregisterMBean(objectName);
		}
		System.out.println("unregister mbean " + objectName.toString() + " finished...");
	}

	public void regist(BlockingQueueAgent qAgent, int qT, int seq)
			throws MalformedObjectNameException, InstanceAlreadyExistsException, MBeanRegistrationException,
			NotCompliantMBeanException, ConfigurationException, IOException {
		String name = "";
		// For example, qT 1 with seq 3 gives "responseQueue3". Any other qT leaves the name empty,
		// so the object name is just the sequence digits.
		switch (qT) {
			case 0 :
				name = "requestQueue";
				break;
			case 1 :
				name = "responseQueue";
				break;
			case 2 :
				name = "mailboxQueue";
				break;
		}
		MemoryQueue q = new MemoryQueue(qAgent);
		String objName = name + seq;
		regist(q, objName);
		// The id is set even when regist returned early because the name was already registered.
		qAgent.setId(objName);
	}

	private void registerAuthenticate() {
		Authenticate authenticate = new Authenticate();
		try {
			regist(authenticate, "authenticate");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void start() {
		if (this.isStarted) {
			System.out.println("jmxAgent is already started...");
			return;
		}

		// The connector starts on a daemon thread, so start returns before the connector is
		// listening, and the thread does not keep the JVM alive.
		Thread t = new Thread("JMX connector") {
			public void run() {
				try {
					JMXConnectorServer server = JMXServerAgent.this.connectorServer;
					if (server != null) {
						server.start();
						System.out.println("JMX consoles can connect to " + server.getAddress());
					}
				} catch (IOException e) {
					System.out.println("Failed to start jmx connector: " + e.getMessage());
				}
			}
		};
		t.setDaemon(true);
		t.start();

		// This is set whether or not the connector thread succeeds, so a second call to start does
		// nothing.
		this.isStarted = true;

		System.out.println("jmxAgent has been started successfully...");
	}

	public void stop() throws IOException {
		String key;
		for (Enumeration keys = this.registedMbean.keys(); keys.hasMoreElements(); ){
			key = (String) keys.nextElement();
			// Each failure is swallowed, so one bad entry does not stop the remaining MBeans from
			// being unregistered.
			try {
				unRegister(key);
			} catch (Exception e) {
			}
		}

		JMXConnectorServer server = this.connectorServer;
		// The field is cleared before stopping, so a connector thread that reads it afterwards
		// finds null and skips the start.
		this.connectorServer = null;
		if (server != null) {
			server.stop();
		}
		if (this.mbeanServer != null) {
			try {
				// Drops the reference that createMBeanServer left in the factory. The
				// IllegalArgumentException thrown when the factory no longer holds this server,
				// for example on a second stop, is ignored.
				MBeanServerFactory.releaseMBeanServer(this.mbeanServer);
			} catch (IllegalArgumentException localIllegalArgumentException1) {
			}
		}
		System.out.println("jmxAgent has been stop successfully...");
	}

	public static void main(String[] args) throws ConfigurationException, IOException, MalformedObjectNameException,
			InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		 // Starts the agent with the defaults and registers one request queue as "requestQueue0".
		 JMXServerAgent instance = JMXServerAgent.getInstance();
		 instance.start();
		 instance.regist(new BlockingQueueAgent(), 0, 0);
	}

	static {
		agent = null;

		// getInstance passes these defaults to the constructor; only the port can be overridden,
		// through jmxport.
		connectorPort = 8765;

		connectorProtocal = "rmi";

		domainName = "memoryQueue";

		host = "127.0.0.1";
	}
}
