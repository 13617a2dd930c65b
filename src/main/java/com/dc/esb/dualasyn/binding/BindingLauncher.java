/*
 * Starts and stops the dual client process. main takes a file lock so only one process with that
 * lock file runs, registers a shutdown hook that calls stop and releases the lock, then runs
 * initBinding. initBinding starts the component config and loads the protocol data, then, when
 * esb.management is false or unset, starts the monitor, the MOM client and the JMX server. stop
 * tears these down in a fixed order and exits the JVM after a delay. monitor.switch is read at
 * both start and stop to decide whether the monitor is involved.
 */
package com.dc.esb.dualasyn.binding;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.protocol.ProtocolDefinitionManager;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.protocol.health.impl.PHealthDetConfig;
import com.dc.esb.container.protocol.health.impl.f5.F5Monitor;
import com.dc.esb.dualasyn.FileLockImpl;
import com.dc.esb.dualasyn.component.ComponentConfig;
import com.dc.esb.dualasyn.health.Config;
import com.dc.esb.dualasyn.impls.config.ClientConfig;
import com.dc.esb.dualasyn.impls.momclient.AsynchronousMOMClient;
import com.dc.esb.dualasyn.impls.momclient.HealthDetectImpl;
import com.dc.esb.dualasyn.impls.momclient.SynchroClientImpl;
import com.dc.esb.dualasyn.interfaces.config.JMXBean;
import com.dc.esb.dualasyn.interfaces.exception.ServerException;
import com.dc.esb.dualasyn.interfaces.momclient.IHealthDetect;
import com.dc.esb.dualasyn.jmx.JMXServer;
import com.dc.esb.dualasyn.jmx.impls.Controller;
import com.dc.esb.dualasyn.monitor.impls.MonitorConfigException;
import com.dc.messageserver.core.impl.transport.SelectorManager;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class BindingLauncher {
	static private MyLog logger = MyLogHelper.getFactory().getLog(
			BindingLauncher.class);
	/**
	 * Encodes the health config message with the platform default charset.
	 */
	public static byte[] getDetectMsgBytes() {

		String msg = Config.getMessage();
		return msg.getBytes();
	}

	private static String lockFileName = "file.lock";
	/**
	 * The lock file sits in the process working directory, so two processes started from different
	 * directories use different locks.
	 */
	private static String lockFilePath = System.getProperty("user.dir");

	public static void main(String args[]) throws ServerException,
			ConfigException, ConfigurationException, IOException {
		ESBConfig.setRoot(com.dc.esb.dualasyn.impls.config.Config.getInstance().getInstallRoot());
		String filepath = lockFilePath + File.separator + lockFileName;
		final FileLockImpl lock = new FileLockImpl(filepath);

		// When obtain returns false, nothing is started and only a message is printed.
		boolean isFree = lock.obtain();
		if (isFree) {
			BindingLauncher launcher = new BindingLauncher();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						// Stop failures are swallowed so the lock release in finally always runs.
						BindingLauncher.stop();
					} catch (Exception ex) {

					} finally {
						try {
							lock.release();
						} catch (IOException e) {

						}
					}
				}
			});
			// initBinding runs after the hook is registered, so a shutdown during startup still
			// triggers stop and lock release.
			launcher.initBinding();
		}
		else {
			System.err.println("There is already a duanclient in running with a same lock on file "
					+ filepath);
		}
	}

	public static boolean monitorIsOn() throws ServerException {

		boolean result = false;
		// A missing key defaults to off; only true or on, in any case, enables it, e.g. ON gives
		// true and yes gives false.
		String switchStr = ClientConfig.getInstance().getProperties()
				.getProperty("monitor.switch", "off");
		if (switchStr.equalsIgnoreCase("true")
				|| switchStr.equalsIgnoreCase("on")) {
			if (logger.isDebugEnabled()) {
				logger.debug("monitor switch is on.");
			}
			result = true;
		}
		else {
			if (logger.isDebugEnabled()) {
				logger.debug("monitor switch is off.");
			}
		}
		return result;
	}

	public void initBinding() throws ServerException, ConfigException,
			ConfigurationException, IOException {

		String esb_management = ESBConfig.getConfig().getProperty(
				"esb.management");
		
		// A missing or blank esb.management is treated as false, which enables the monitor, client
		// and JMX steps below; any other value, such as true, skips them.
		esb_management = (esb_management != null && esb_management
				.trim().length() != 0) ? esb_management : "false";

		ComponentConfig.getInstance().start();
		if (logger.isInfoEnabled()) {
			logger.info("begin to start protocol module.");
		}
		ProtocolDefinitionManager.getInstance().loadFromLocal();
		ProtocolConfigManager.getInstance().loadFromLocal();
		ProtocolMappingManager.getInstance().loadFromLocal();

		if (logger.isInfoEnabled()) {
			logger.info("start protocol module finished.");
		}

		if (esb_management.equalsIgnoreCase("false")) {
			try {
				startMonitor();
			} catch (Exception ex) {
				logger.error("start monitor listener failed", ex);
			}
			try {
				// Called only to create the client instance; a failure aborts startup before JMX
				// starts and before the finish message prints.
				SynchroClientImpl.getInstance();
			} catch (Exception ex) {

				throw new ServerException("init mom client error...", ex);
			}
			startJMXServer();
		}

		System.out.println("\n-->DualClient startup finish!");
	}

	public static void startMonitor() throws IOException,
			com.dc.messageserver.core.interfaces.ServerException,
			URISyntaxException, ServerException, SAXException,
			ParserConfigurationException, MonitorConfigException,
			ConfigException {
		
		// queue detection and the F5 monitor only start when monitor.switch is on
		if(monitorIsOn())
		{
			// Queue detection starts before the health-detect config is loaded and the F5 monitor
			// instance is obtained; the returned F5 instance is not kept.
			IHealthDetect queueDetect = HealthDetectImpl.getInstance();
			queueDetect.start();
			PHealthDetConfig.getConfig().loadFromLocal();
			F5Monitor.getInstance();
		}
		else
		{
			if (logger.isDebugEnabled()) {
	            logger
	                .debug("do not start queue detect, the value of attribute monitor.switch is not [on]");
	         }
		}
	}

	public static void startJMXServer() throws ConfigurationException,
			IOException, ServerException {

		JMXBean jmxBean = com.dc.esb.dualasyn.impls.config.Config.getInstance().getJMXBean();
		// No JMX bean, or usejmx off, means nothing is started.
		if ((jmxBean == null) || (!jmxBean.isUsejmx())) {
			return;
		}

		JMXServer jmxServer = JMXServer.getInstance(jmxBean);

		Controller brokerService = new Controller();
		try {
			// A registration failure is printed and the server still starts.
			jmxServer.registerBrokerService(brokerService);
		} catch (Exception e) {
			e.printStackTrace();
		}
		jmxServer.start();

		if (logger.isInfoEnabled()) {
			logger.info("start JMX server on port : " + jmxBean.getPort());
		}
	}

	private static void stopProtocol() throws ConnectException {

		List<IConnector> connectors = ProtocolConfigManager.getInstance()
				.getAllRuntimeConnectors();

		// Stops connectors in list order; a ConnectException from one ends the loop, leaving the
		// rest running, and propagates out of stop.
		for (int i = 0; i < connectors.size(); i++) {

			IConnector connector = connectors.get(i);
			connector.stop();
			if (logger.isInfoEnabled()) {
				logger.info("stop connector" + connector + " finish.");
			}
		}
	}

	private static void stopJMXServer() throws ServerException,
        ConfigurationException, IOException {

		JMXBean jmxBean = com.dc.esb.dualasyn.impls.config.Config.getInstance().getJMXBean();
		if ( (jmxBean == null) || (!jmxBean.isUsejmx())) {
			return;
		}

		JMXServer jmxServer = JMXServer.getInstance(jmxBean);
		jmxServer.stop();
		if (logger.isInfoEnabled()) {
			logger.info("stop JMX server on port : " + jmxBean.getPort());
		}
	}

	private static void stopMonitor() throws ServerException, ConfigException {

		// The detector is stopped only when the switch reads on at stop time.
		if (monitorIsOn()) {
			IHealthDetect queueDetect = HealthDetectImpl.getInstance();
			queueDetect.stop();
			if (logger.isInfoEnabled()) {
				logger.info("stop monitor finish.");
			}
		}
	}

	private static void stopSynchroClientImpl() throws IOException,
			com.dc.messageserver.core.interfaces.ServerException,
			URISyntaxException, ServerException {
		AsynchronousMOMClient.getInstance().close();
		if (logger.isInfoEnabled()) {
			logger.info("stop resource of asynchroClient finish.");
		}
	}

	public static void stop() throws ConnectException, ServerException,
			ConfigException, IOException,
			com.dc.messageserver.core.interfaces.ServerException,
			URISyntaxException {

		// An exception in any of these four steps skips the later ones, the selector close and the
		// delayed exit; selector close errors are only printed.
		stopProtocol();
		stopMonitor();
		stopSynchroClientImpl();
		stopJMXServer();
		try {
			SelectorManager.getInstance().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// exit the JVM after a grace period so pending shutdown work can finish
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupt ends the wait early; the exit still runs.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.exit(0);
			}
		});

		// stop returns at once; the exit happens on this separate thread.
		t.start();
	}

}
