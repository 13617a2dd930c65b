/*
 * Names the configuration keys of the web-service protocol and gives default values for several of
 * them. The JNDI factory, session count, encoding, SOAP 1.2 and location-dependence defaults match
 * the initial field values in WSBaseConfig. Only encoding and isSOAP12 are tied to these constants
 * there; the others are separate literals, so changing them here leaves that class unchanged.
 */
package com.dc.esb.container.protocol.ws;

public class WSConstants {

	// 必填参数
	public static final String JNDI_CTX_FAC = "JNDIContextFactory";
	/**
	 * Key spellings mix capitalised and camel-case forms, such as "ProviderURL" beside
	 * "serverType", so each key must be matched exactly as written.
	 */
	public static final String PROVIDER_URL = "ProviderURL";
	public static final String CONNECTION_FAC = "ConnectionFactory";
	public static final String QUEUE = "QueueName";
	public static final String SESSION_COUNT = "SessionCount";
	public static final String DELIVERY_MODE = "DeliveryMode";
	public static final String READTIMEOUT = "ReadTimeout";
	public static final String CONNTIMEOUT = "ConnectTimeout";
	public static final String SERVERTYPE = "serverType";
	public static final String GROUNDPROTOCOL = "GroundProtocol";
	public static final String ENCODING = "encoding";
	public static final String PROP_HEADER = "PropHeader";
	
	public static final String HEADERSTR = "headerStr";//需要processor处理的http头部
	public static final String LOC_DEPEND = "LocationDepend"; //是否使用locationDepend功能
	public static final String DEPLOY_UDDI = "deployedUDDI"; // 是否需要注册到UDDI
	// 这里用的是jaxws所以都是SOAP1.2
	public static final String ISSOAP12 = "isSOAP12";
	
	// portType
	public static final String PORTTYPE = "portType";
	// wsSecurity的路径
	public static final String WSSECURITY = "wsSecurity";
	// wsdlPath 
	public static final String WSDLPATH = "wsdlPath";
	// wsdlUri
	public static final String WSDLURI = "wsdlURI";
	// wsType wsdl接口的类型
	public static final String WSTYPE = "wsType";
	// 服务的id
	public static final String SERVICEIDS = "serviceids";
	// 操作，stub需要调用的操作
	public static final String OPERATION = "operation";
	//是否自动到低层协议预处理和组装
	public static final String AUTOASSEMBLE = "autoAssemble";
	
	// 选填参数
	public static final String PKG = "Pkgs";
	public static final String AUTHENTICATION = "Authentication";
	public static final String PRINCIPAL = "Principal";
	public static final String CREDENTIAL = "Credential";
	
	// 默认值
	public static final String DEFAULT_JNDI_CF = "weblogic.jndi.WLInitialContextFactory";
	public static final int DEFAULT_SESSIONCOUNT = 1;
	/**
	 * These, with DEFAULT_AUTHENTICATION, DEFAULT_PRINCIPAL and DEFAULT_CREDENTIAL, pair in order
	 * with the optional keys PKG, AUTHENTICATION, PRINCIPAL and CREDENTIAL.
	 */
	public static final String DEFAULT_PKGS = "ibm";
	public static final String DEFAULT_AUTHENTICATION = "simple";
	public static final String DEFAULT_PRINCIPAL = "mqm";
	public static final String DEFAULT_CREDENTIAL = "mqm";
	/**
	 * The read-timeout default is twice the connect-timeout default; both are long, unlike the int
	 * session count.
	 */
	public static final long DEFAULT_READTIMEOUT = 20000;
	public static final long DEFAULT_CONNTIMEOUT = 10000;
	public static final String DEFAULT_ENCODING = "UTF-8";
	public static final boolean DEFAULT_ISSOAP12 = true;
	public static final boolean DEFAULT_LOC_DEPEND = false;
}
