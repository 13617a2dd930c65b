/*
 * Switches mailboxes on and off and reports whether one is stopped. Each operation accepts the
 * mailbox either as an IAddress or as a plain name string.
 */
package com.renribex.interfaces.esb.scout;

import com.renribex.interfaces.esb.IAddress;

public interface IMailboxController {
	public final static String START = "start";

	public final static String STOP  = "stop";
	
	public final static String MAILBOX_CONTROL_TYPE = "mailbox_control_type";
	
	public final static String MAILBOX_CONTROLLER_INVOKER_NAME = "MAILBOX_CONTROLLER";
	
	public boolean beStopped (IAddress mailbox);
	
	public boolean beStopped (String mailbox);
	
	public void stop (IAddress mailbox);
	
	public void start (IAddress mailbox);

	public void stop (String mailbox);
	
	public void start (String mailbox);
}
