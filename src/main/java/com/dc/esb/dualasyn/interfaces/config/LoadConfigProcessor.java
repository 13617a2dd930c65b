/*
 * Supplies the raw configuration streams: client configuration, message server configuration and
 * schema, and error message configuration and schema. Constants give the file and folder names
 * used to find them. Every getter reports failure as ServerException.
 */
package com.dc.esb.dualasyn.interfaces.config;

import com.dc.esb.dualasyn.interfaces.exception.ServerException;

import java.io.InputStream;

public interface LoadConfigProcessor {
	public static final String CLIENT_CONFIGURATION = "dual_client.xml";
	public static final String MESSAGESERVER_CONFIGURATION="messageserver.xml";
	public static final String MESSAGE_CONFIGURATION_SCHEMA="messageserver.xsd";
	public static final String ERRORMESSAGE_CONFIGURATION="errormessage.xml";
	public static final String ERRORMESSAGE_CONFIGURATION_SCHEMA="errormessage.xsd";
	
	public static final String MESSAGE_SERVER_CNOFIG_FOLDER = "messageserver";
	public static final String COMMON_CNOFIG_FOLDER = "conf";
	public static final String PROTOCOL_CONFIG_FOLDER = "protocol";
	
	public InputStream getErrorMessageConfig()throws ServerException;
	
	public InputStream getErrorMessageSchema()throws ServerException;
	
	public InputStream getClientConfig()throws ServerException;
	
	public InputStream getMessageServerConfig()throws ServerException;
	
	public InputStream getMessageServerSchema()throws ServerException;
}
