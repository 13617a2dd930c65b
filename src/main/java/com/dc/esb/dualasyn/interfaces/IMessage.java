package com.dc.esb.dualasyn.interfaces;

/**
 * business message Name service management.
 */
public interface IMessage {

	// reply queue name, this is rule name ,inbox will analysis msg to know where
	// the msg will goto, and outbox will set reply queue with it.
	public static final String TO_LOCATION = "dual_to_location";

	// inner protocol global tag, it used for outbox to do reply correlation.
	public static final String REPLY_TAG = "dual_reply_tag";

	// inner protocol global sequence id.
	public static final String SEQ = "dual_seq";
	
	/**
	 * Header key naming the business channel; unlike the dual_ keys it carries no framework
	 * prefix.
	 */
	public static final String BUSSINESS_CHANNEL_NAME = "immuneChannelid";
	
	public static final String BUSSINESS_SERVICE_NAME = "flowname";
	
	// channel id
	public static final String CHANNEL_ID = "dual_channelid";
	
	public static final String WS_URL = "dual_ws_url";
	
	/**
	 * Standard JMS message id header, so it is set by the JMS provider rather than this framework.
	 */
	public static final String Message_ID = "JMSMessageID";

}
