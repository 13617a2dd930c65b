/*
 * Keeps a shared set of stopped mailbox keys, reached through one lazily created instance. The
 * IAddress overloads turn an address into its valueOfString() text and pass it to the String
 * versions, so an address and its string form share one entry. stop adds a key, start removes it,
 * and beStopped reports whether it is present. Each of these locks the list around its
 * check-and-change, so threads see one consistent set.
 */
package com.renribex.impls.esb.scout;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.scout.IMailboxController;

import java.util.LinkedList;

public class MailboxControllerImpl implements IMailboxController{
	private static MyLog log=MyLogHelper.getFactory().getLog(MailboxControllerImpl.class);
	/**
	 * Keys of stopped mailboxes. stop checks contains before adding, so a key is held at most
	 * once. The list is also the lock for every read and change.
	 */
	private LinkedList<String>faultMailboxs=new LinkedList<String>();
	/**
	 * Created on the first getInstance call and returned unchanged after that.
	 */
	private static IMailboxController controller=null;
	
	public static IMailboxController getInstance(){
		// The outer test skips locking once the instance exists. The inner test stops two racing
		// threads from each building one.
		if(controller==null){
			synchronized (MailboxControllerImpl.class) {
				if(controller==null){
					controller=new MailboxControllerImpl();
				}
			}
		}
		return controller;
	}
	
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private MailboxControllerImpl(){}
	
	public boolean beStopped(IAddress mailbox){
		String valueOfString = mailbox.valueOfString();
		return beStopped(valueOfString);
	}
	
	public void start(IAddress mailbox){
		String valueOfString = mailbox.valueOfString();
		start(valueOfString);
	}
	
	public void stop(IAddress mailbox){
		String valueOfString = mailbox.valueOfString();
		stop(valueOfString);
	}
	

	@Override
	public void stop(String mailboxStrValue) {
		
		synchronized (faultMailboxs) {
			if(!faultMailboxs.contains(mailboxStrValue)){
				faultMailboxs.add(mailboxStrValue);
			}
		}
		// Logged after the lock is released, whether or not the key was already present.
		if(log.isInfoEnabled())log.info("stop mailbox [ "+mailboxStrValue+" ] finished...");
	}

	@Override
	public void start(String mailboxStrValue) {
		synchronized (faultMailboxs) {
			if(faultMailboxs.contains(mailboxStrValue)){
				// contains runs first, so starting a mailbox that was never stopped changes
				// nothing.
				faultMailboxs.remove(mailboxStrValue);
			}
		}
		if(log.isInfoEnabled())log.info("restart mailbox [ "+mailboxStrValue+" ] finished...");
	}

	@Override
	public boolean beStopped(String mailboxStrValue) {
		synchronized (faultMailboxs) {
			return faultMailboxs.contains(mailboxStrValue);
		}
	}
	
	

}
