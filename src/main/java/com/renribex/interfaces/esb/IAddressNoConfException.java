/*
 * Checked exception for a service that has no inbox or outbox address configured. Given service S1
 * and OUTBOX_ADDRESS, the message reads "outbox_address of service [S1] has no configuration."
 */
package com.renribex.interfaces.esb;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

public class IAddressNoConfException extends Exception {
	private static MyLog log = MyLogHelper.getFactory().getLog(IAddressNoConfException.class);
	public static final String INBOX_ADDRESS = "inbox_address";
	public static final String OUTBOX_ADDRESS = "outbox_address";

    /**
     * @param serviceName service name
     * @param inOrOutBox  inbox or outbox
     */
    public IAddressNoConfException(String serviceName, String inOrOutBox) {
        super(inOrOutBox + " of service [" + serviceName + "] has no configuration.");
    }
}
