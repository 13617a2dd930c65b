/*
 * Lets an operator restart the router's messaging by hand. Each call fetches the current listeners
 * from the router manager, then either restarts every listener's receiver or resets every sender
 * each listener holds.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.communication.IConnectionControl;
import com.renribex.interfaces.esb.communication.IMessageSender;
import com.renribex.interfaces.esb.router.IRouterManager;

import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RouterConnectionControl implements IConnectionControl {
	
	private static MyLog logger = MyLogHelper.getFactory().getLog(
			RouterConnectionControl.class);

	private static IConnectionControl control = null;

	/**
	 * Holds the list fetched by the latest restart call; both restart methods overwrite it before
	 * use.
	 */
	private Vector listeners;

	private IRouterManager manager;

	public RouterConnectionControl() throws IOException, SAXException,
			ParserConfigurationException {
		manager = RouterManager.getInstance();
	}

	public void reStartReceiver() {
		listeners = manager.getListeners();

		for (int i = 0; i < listeners.size(); i++) {
			// Each element is cast to RouterQueueListener, so any other type in the manager's list
			// throws ClassCastException.
			RouterQueueListener listener = (RouterQueueListener) listeners
					.get(i);

			listener.getReceiver().reStart();

		}
		if (logger.isInfoEnabled()) {
			logger.info("restart receivers by hand finished...");
		}
	}

	public void reStartSender() {
		listeners = manager.getListeners();
		for (int i = 0; i < listeners.size(); i++) {
			RouterQueueListener listener = (RouterQueueListener) listeners
					.get(i);

			Map<String, IMessageSender> senders = listener.getSenders();
			Set<Entry<String, IMessageSender>> set = senders.entrySet();
			for (Entry<String, IMessageSender> entry : set) {
				IMessageSender sender = entry.getValue();
				// Senders that are Observers are sent update with "Force"; all other senders are
				// reset directly.
				if (sender instanceof Observer) {
					((Observer) sender).update(null, "Force");
				} else {
					sender.reset();
				}
			}

		}
		if (logger.isInfoEnabled()) {
			logger.info("restart senders by hand finished...");
		}

	}

}
