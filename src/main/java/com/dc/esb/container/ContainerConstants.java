/*
 * Collects the property keys the container looks up in the ESB configuration, plus integer codes
 * for router node types. ContainerConfig.refresh reads most of the string keys through
 * IESBConfig.getProperty.
 */
package com.dc.esb.container;

public class ContainerConstants {
	/**
	 * Its value is a "pre,post" pair that ContainerConfig.refresh splits at the comma.
	 */
	public static final String ESB_TANSLOG = "esb.container.translog";
	public static final String ESB_TRANSLOG_POOLSIZE = "esb.container.journal.poolsize";
	public static final String ESB_FAULTSERVICE = "esb.container.faultservice";
	public static final String ESB_TIMEOUT = "esb.container.timeout";
	public static final String ESB_METADATA_LOAD="esb.container.metadata.load";
	public static final String ESB_CTX_POOLSIZE = "esb.container.context.poolsize";
	/**
	 * Its value sets ContainerConfig's threadSize.
	 */
	public static final String ESB_FRAME_POOLSIZE = "esb.container.frame.poolsize";
	public static final String ESB_PSEUDO_STACKSIZE = "esb.container.pseudo.stacksize";
	public static final String ESB_PSEUDO_PATROLSIZE = "esb.container.pseudo.patrolsize";
	public static final String ESB_TCPSERVER_USENIO = "esb.container.tcpserver.usenio";
	public static final String ESB_USE_TOKEN = "esb.container.token";
	public static final String ESB_SERVICEPERIOD = "esb.container.serviceperiod";
	
	
	//router node type
	public static final int ESB_IN_NODE=1;
	/**
	 * The five node type codes are distinct values from 0 to 4.
	 */
	public static final int ESB_OUT_NODE=2;
	public static final int ESB_ROUTER_NODE=4;
	public static final int ESB_DUAL_CONSUMER_NODE=0;
	public static final int ESB_DUAL_PROVIDER_NODE=3;
	/**
	 * ContainerConfig does not read these interceptor keys, nor ESB_TRANSLOG_POOLSIZE,
	 * ESB_SDO_FACTORY, ESB_SELF_DETECT or MONITORTIME.
	 */
	public static final String ESB_BEFORE_INTERCEPTOR = "esb.container.before.interceptor";
	public static final String ESB_AFTER_INTERCEPTOR = "esb.container.after.interceptor";
	public static final String ESB_ERROR_INTERCEPTOR = "esb.container.error.interceptor";
	public static final String ESB_USE_SDO = "esb.container.usesdo";
	public static final String ESB_DEFAULT_ENCODING = "esb.container.default.encoding";
	public static final String ESB_SDO_FACTORY = "esb.container.sdo.factory";
	public static final String ESB_USE_ADAPTOR_VALIDATION = "esb.container.useAdatporValidation";
	public static final String ESB_SELF_DETECT = "esb.container.self.detect";
	public static final String ESB_LOG4J_CATEGORY = "esb.container.log4j.category";
	/**
	 * Unlike the other keys, it has no esb.container prefix.
	 */
	public final static String MONITORTIME = "monitorTime";
}
