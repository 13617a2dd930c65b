package com.renribex.interfaces.esb.communication;

import com.renribex.interfaces.esb.IAddress;

/**
 * Receiver bound to one mailbox address; init is called before start, and close releases the
 * connection.
 */
public interface IMessageReceiver {

	/**
	 *
	 * @param listener messlistener to handle incoming messages form this mailbox
	 * @param addr mailbox address
	 * @param configName the name in the configuration file
	 */
	public void init(IMessageListener listener,IAddress addr, String configName)        ;

	/**
	 * start receive messages from mailbox
	 */
	public void start();

    /**
     * Restarts receiving on the same mailbox without a new init call.
     */
    public void reStart();
	/**
	 * close the connection
	 */
	public void close();

}
