/*
 * Wraps one shared messageserver ServerManager so it can be started and stopped as an inner
 * server. setServerConfig must run first: it checks the config type and builds the manager from
 * four config and schema streams. start and stop use an atomic flag, so repeated or concurrent
 * calls act only once, and a failed start clears the flag. The server URI comes from the broker's
 * admin connector.
 */
package com.dc.esb.dualasyn.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.interfaces.InnerServer;
import com.dc.esb.dualasyn.interfaces.config.InnerMessageServerConfig;
import com.dc.esb.dualasyn.interfaces.config.InnerServerConfig;
import com.dc.esb.dualasyn.interfaces.exception.ServerException;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.ConnectorBean;

import java.net.URI;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class InnerMessageServer implements InnerServer {
	private static MyLog logger = MyLogHelper.getFactory().getLog(InnerMessageServer.class);
	/**
	 * The instance is created eagerly when the class loads, so getInstance normally returns this
	 * object.
	 */
	private static InnerMessageServer mom = new InnerMessageServer();
	private InnerMessageServerConfig serverConfig;
	private ServerManager manager;
	/**
	 * start and stop share this flag. compareAndSet lets only the caller that flips it touch the
	 * manager.
	 */
	private AtomicBoolean isStarted = new AtomicBoolean();
	private String server_name = "messageserver";
	private Properties properties = new Properties();

	public static InnerServer getInstance() {
		if (mom == null) {
			synchronized (InnerMessageServer.class) {
				mom = new InnerMessageServer();
			}
		}
		return mom;
	}

	private InnerMessageServer() {
		// Seeds the default server name. setProperties replaces the whole object, so this entry is
		// lost unless the new one has it.
		properties.setProperty("server_name", server_name);
	}

	@Override
	public URI getServerURI() {
		ServerManager manager = this.manager;
		ConnectorBean adminConnector = ServerManager.getBrokerBean().getAdminConnector();
		String host = adminConnector.getHost();
		String protocol = adminConnector.getProtocol();
		int port = adminConnector.getPort();
		String uriStr = (protocol + "://" + host) + ":" + port;
		return URI.create(uriStr);
	}

	@Override
	public boolean isStarted() {
		return isStarted.get();
	}

	@Override
	public void start() throws ServerException {
		// Without a config the manager has never been built, so start refuses with code 1009.
		if (serverConfig == null) {
			throw new ServerException(1009, new Exception("ServerConfig has not been set..."));
		}
		if (isStarted.compareAndSet(false, true)) {
			try {
				manager.start();
				if (logger.isInfoEnabled()) {
					logger.info(server_name + " start finish...");
				}
			} catch (Exception e) {
				// Clearing the flag on failure lets a later start try again.
				isStarted.set(false);
				throw new ServerException(1009, e);
			}
		}
	}

	@Override
	public void stop() {
		// Stop only runs on a started server, and a second stop does nothing.
		if (isStarted.compareAndSet(true, false)) {
			manager.stop();
			if (logger.isInfoEnabled()) {
				logger.info(server_name + " stop finish...");
			}
		}
	}

	@Override
	public void setServerConfig(InnerServerConfig iserverConfig) throws ServerException {
		// A null config also fails this check, because instanceof is false for null.
		if (!(iserverConfig instanceof InnerMessageServerConfig)) {
			String string = "message server configuration is error...";
			logger.error(string);
			throw new ServerException(string);
		}
		serverConfig = (InnerMessageServerConfig) iserverConfig;
		try {
			// The manager is built right away from the config's streams; any failure is logged and
			// rethrown with code 1009.
			manager = ServerManager.instance(serverConfig.getServerConfigAsStream(),
					serverConfig.getSchemaFileAsStream(), serverConfig.getErrorConfigAsStream(),
					serverConfig.getErrorConfigSchemaAsStream());
		} catch (Exception e) {
			logger.error(e);
			throw new ServerException(1009, e);
		}
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public void setProperties(Properties pro) {
		// The reference is replaced, not merged, so the caller's object is then shared with this
		// server.
		this.properties = pro;
	}
}
