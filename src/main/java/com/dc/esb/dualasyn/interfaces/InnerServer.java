package com.dc.esb.dualasyn.interfaces;

import com.dc.esb.dualasyn.interfaces.config.InnerServerConfig;
import com.dc.esb.dualasyn.interfaces.exception.ServerException;

import java.net.URI;
import java.util.Properties;

/**
 * base interface of any message server
 *
 */
public interface InnerServer {

	/**
	 * start dual asyn application.
	 * @throws ServerException
	 */
	public void start()throws ServerException;
	
	/**
	 * stop the dual asyn application.
	 * @throws ServerException
	 */
	public void stop()throws ServerException;
	
	/**
	 * load the dual asyn application config. before start, this method must be called.
	 */
	public void setServerConfig(InnerServerConfig config)throws ServerException;
	
	/**
	 * message bus url to produce.
	 */
	public URI getServerURI();
	
	/**
	 * check whether server was started.
	 */
	public boolean isStarted();
	
	/**
	 * Extra settings for the server; callers should set them before start, as with
	 * setServerConfig.
	 */
	public void setProperties(Properties pro);
	
	public Properties getProperties();
	
	
}
