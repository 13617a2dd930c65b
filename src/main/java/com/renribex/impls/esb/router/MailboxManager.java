/*
 * Keeps one process-wide registry of additional router mailboxes and the queue listener started
 * for each. addMailbox starts a listener on a thread pool, registers it with the router manager
 * and starts a MailBoxSaver thread to back up the list; stopMailbox stops the listener and drops
 * the entry. Two addresses count as the same mailbox when queue name, queue connection factory,
 * JNDI context factory and provider URL all match; session count and batch flag play no part in
 * this.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.router.IRouterManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MailboxManager {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			MailboxManager.class);

	/**
	 * Created on the first getInstance call.
	 */
	private static MailboxManager instance;

	private List<IAddress> addtionalMailbox;

	/**
	 * Stays null if the router manager cannot be obtained; those errors are only logged in the
	 * constructor.
	 */
	private IRouterManager routerManager;

	/**
	 * Keyed by the IAddress instance stored in addtionalMailbox, which is why stopMailbox removes
	 * with the stored instance and not the caller's.
	 */
	private Map<IAddress, RouterQueueListener> listeners = new HashMap<IAddress, RouterQueueListener>();

	private MailboxManager() {
		this.addtionalMailbox = new ArrayList<IAddress>();
		try {
			this.routerManager = RouterManager.getInstance();
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		} catch (SAXException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
	}

	public static MailboxManager getInstance() {
		if (instance == null) {
			instance = new MailboxManager();
		}
		return instance;
	}

	public void addMailbox(IAddress mailbox) {
		// A session count below 1, such as 0, means the mailbox should not run, so it is only
		// logged.
		if (mailbox.getSessionCount() < 1) {
			if (log.isInfoEnabled()) {
				log.info("受控端[核心路由]未启动Mailbox:" + mailbox + "\t "
						+ mailbox.getSessionCount());
			}
			return;
		}
		if (!hasExists(mailbox)) {
			if (log.isInfoEnabled()) {
				log.info("启动 Mailbox:" + mailbox);
			}
			// The mailbox is listed before its listener starts, so one whose start fails still
			// counts as existing and is still backed up.
			addtionalMailbox.add(mailbox);
			try {
				RouterQueueListener rl = new RouterQueueListener(mailbox);
				rl.setExecutor(ESBConfig.createThreadPool("pool-MailboxManager"));
				rl.startListener();
				routerManager.addListener(rl);
				if (log.isDebugEnabled()) {
					log.debug("启动 Mailbox 监听:" + rl);
				}
				listeners.put(mailbox, rl);
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Start router error on:" + mailbox, e);
				}
			}
			// The backup thread starts after each add attempt, including one whose listener failed
			// to start.
			new Thread(new MailBoxSaver(this)).start();
		} else {
			if (log.isInfoEnabled()) {
				log.info("Mailbox已启动:" + mailbox);
			}
		}
	}

	public void stopMailbox(IAddress mailbox) {
		// Only the first matching entry is stopped. Breaking right after remove also ends the
		// for-each before it goes on over the changed list.
		for (IAddress addr : addtionalMailbox) {
			if (addr.getQueueName().equals(mailbox.getQueueName())
					&& addr.getQueueConnectionFactory().equals(
							mailbox.getQueueConnectionFactory())
					&& addr.getJNDIContextFactory().equals(
							mailbox.getJNDIContextFactory())
					&& addr.getProviderURL()
							.equals(mailbox.getProviderURL())) {
				RouterQueueListener rl = listeners.remove(addr);
				if (rl != null) {
					rl.stopListener();
				}
				if (log.isInfoEnabled()) {
					log.info("Mailbox已停止:" + mailbox);
				}
				addtionalMailbox.remove(addr);
				break;
			}
		}
	}

	/**
	 * Checks the additional mailboxes first and then the router's own addresses, so an address
	 * equal to a built-in one is never started twice. If reading the router addresses throws an
	 * IOException, the result is false.
	 */
	boolean hasExists(IAddress mailbox) {
		for (IAddress addr : addtionalMailbox) {
			if (addr.getQueueName().equals(mailbox.getQueueName())
					&& addr.getQueueConnectionFactory().equals(
							mailbox.getQueueConnectionFactory())
					&& addr.getJNDIContextFactory().equals(
							mailbox.getJNDIContextFactory())
					&& addr.getProviderURL()
							.equals(mailbox.getProviderURL())) {
				return true;
			}
		}
		try {
			IAddress[] internalAddress = routerManager.getRouterAddress();
			for (int i = 0; i < internalAddress.length; i++) {
				IAddress addr = internalAddress[i];
				if (addr.getQueueName().equals(
						mailbox.getQueueName())
						&& addr.getQueueConnectionFactory()
								.equals(
										mailbox
												.getQueueConnectionFactory())
						&& addr.getJNDIContextFactory().equals(
								mailbox.getJNDIContextFactory())
						&& addr.getProviderURL().equals(
								mailbox.getProviderURL())) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return false;
	}
	
	/**
	 * Returns the live list, which MailBoxSaver reads when it builds a backup.
	 */
	List<IAddress> getAddtionalMailbox(){
		return this.addtionalMailbox;
	}
}
