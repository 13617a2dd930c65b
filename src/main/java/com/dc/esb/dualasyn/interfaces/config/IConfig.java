/*
 * Defines the configuration contract for a dual asynchronous node. It names the string keys used
 * for attributes and properties, reloads the client configuration and properties from input
 * streams, and adds or removes inbox and outbox addresses. It also looks up queue names, the
 * install root, the location, logical service addresses and JMX settings. Both reload methods
 * report read or parse failures as LoadConfigException. Service lookup throws
 * UnknownServiceException for an unknown name.
 */
package com.dc.esb.dualasyn.interfaces.config;

import com.dc.esb.dualasyn.impls.config.Address;
import com.dc.esb.dualasyn.interfaces.InnerServer;
import com.dc.esb.dualasyn.interfaces.exception.ServerException;
import com.dc.esb.dualasyn.interfaces.exception.UnknownServiceException;

import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * 配置信息抽象接口.
 * 
 */
public interface IConfig {

	public String ATTR_LOCATIONDEPENDED = "locationDepended";

	public String INSTALL_PATH = "com.dc.dual.install_path";

	public String ATTR_NAME = "name";
	public String ATTR_TYPE = "type";
	public String ATTR_PROVIDERURL = "providerurl";

	public String ATTR_SESSIONCOUNT = "sessioncount";

	public String BUSINESS_SERVICE = "business_service";

	public String BUSINESS_SERVICE_ADDRESS = "service_address";

	public String BUSINESS_SERVICE_NAME = "service_name";

	public String DISPATCH_CLASS = "dispatch_class";

	public static final String DUALASYNCHRONOUS = "dualasynchronous";

	public static final String BATCH_COUNT_ATTR = "batch.count";


	public static final String DETECT_ERROR_RESULT = "detect.error.result";


	public static final String DETECT_RIGHT_RESULT = "detect.right.result";
	
	// this Property name denote that user wants reload client configuration .for
		// example MessageConsumer will consider this as message which notify him to
		// reload dual_client.xml again when consume it.
	public static final String LOAD_CONIFGURATION_DYNAMIC = "com.renribex.dual.configuration.dynamic";

	public static final String LOCATION_PROPERTY_NAME = "com.renribex.dual.client.location";

	
	public static final String NODE = "node";

	public static final String QUEUE = "queue";

	public static final String JMXCONTEXT = "jmxcontext";

	public static final String QUEUE_IN = "in";

	public static final String QUEUE_OUT = "out";

	
	/**
	 * Takes the new client configuration as a stream. Failures surface as the checked
	 * LoadConfigException, not ServerException.
	 */
	public void _reloadClientConfig(InputStream byteArrayInputStream)
			throws LoadConfigException;

	public void _reloadProperties(InputStream byteArrayInputStream)
			throws LoadConfigException;

	public void addInbox(Address addr);

	public void deleteInbox(Address addr);

	public void addOutbox(Address addr);

	public void deleteOutbox(Address addr);

	public InnerServer getInnerMessageServer();

	/**
	 * Returns a raw Vector, so callers must cast each element themselves.
	 */
	public Vector getInQueueNames();
	

	/**
	 * Declares ServerException, so callers must handle the case where the install root cannot be
	 * resolved.
	 */
	public String getInstallRoot()throws ServerException;


	public String getLocation();


	/**
	 * return a vector of outbox names.
	 * 
	 */
	public Vector getOutQueueAddress();


	public Properties getProperties();

	
	/**
	 * Get logical service address for the given service name.
	 * 
	 * @param serviceName
	 * @throws UnknownServiceException
	 */
	public String getServiceAddress(String serviceName)
			throws UnknownServiceException;
	
	/**
	 * The returned JMXBean has already replaced blank or non-positive constructor arguments with
	 * its defaults.
	 */
	public JMXBean getJMXBean();

}
