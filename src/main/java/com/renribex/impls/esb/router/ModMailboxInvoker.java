/*
 * Handles an admin command that starts a router mailbox. The request body is read as Java
 * properties describing the queue address, an Address is built from them, and a
 * RouterQueueListener is started on it. On success the reply is the UTF-8 bytes of "true". Unlike
 * MailboxManager.addMailbox, it does not check for duplicates and does not record or back up the
 * listener.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.was.client.LocationHolder;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ModMailboxInvoker implements ICompInvoker {
	private MyLog log = MyLogHelper.getFactory().getLog(
			ModMailboxInvoker.class);

	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		Properties addr = new Properties();
		try {
			// Properties.load reads key=value lines in ISO-8859-1, and a read failure is passed on
			// as AdminServiceException.
			addr.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AdminServiceException(e);
		}
		if (ESBConfig.getConfig().getProperty("usewas") != null
				&& "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty(
						"usewas"))
				&& addr.getProperty("JNDIContextFactory").equalsIgnoreCase(
						"com.ibm.websphere.naming.WsnInitialContextFactory")) {
			addr.setProperty("JNDIContextFactory", LocationHolder.getInstance()
					.getProviderUrl());
		}
		IAddress mailbox = new Address(addr);
		startMailbox(mailbox);
		if (log.isDebugEnabled()) {
			log.debug("start mailbox successfully " + mailbox);
		}
		try {
			// Every Java platform supports UTF-8, so the null return below is not reached.
			return "true".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void startMailbox(IAddress mailbox) throws AdminServiceException {
		// Each call builds its own fixed pool of 20 threads in the group "pool-ModMailboxInvoker",
		// named with a counter that starts at 0.
		Executor executor = Executors.newFixedThreadPool(20, new ThreadFactory() {
			ThreadGroup tg = new ThreadGroup("pool-ModMailboxInvoker");
			int count = 0;
			public Thread newThread(Runnable r) {
				return new Thread(tg, r, "pool-ModMailboxInvoker" + count++);
			}
		});
		try {
			RouterQueueListener rl = new RouterQueueListener(mailbox);
			rl.setExecutor(executor);
			rl.startListener();
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Start router error on:" + mailbox, e);
			}
			// The error is rethrown as well as logged, so the admin caller sees the failure.
			throw new AdminServiceException(e);
		}
	}

}
