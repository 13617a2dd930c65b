package com.dc.esb.monitor.sequence.manager;

import com.dc.esb.monitor.sequence.handler.ISequenceHandler;

/**
 * Passes each value from the wrapped manager through an optional handler. The manager must be set
 * before either method is called. The package-private setters let only this package wire it. A
 * null value from the manager is still handed to the handler.
 */
public class SequenceManagerProxy implements ISequenceManager {

	private ISequenceManager manager;
	private ISequenceHandler handler;

	@Override
	public String currentValue() {
		String temp = manager.currentValue();
		if (handler != null) {
			temp = handler.processor(temp);
		}
		return temp;
	}

	@Override
	public String nextValue() {
		String temp = manager.nextValue();
		if (handler != null) {
			temp = handler.processor(temp);
		}
		return temp;
	}

	ISequenceManager getManager() {
		return manager;
	}

	void setManager(ISequenceManager manager) {
		this.manager = manager;
	}

	ISequenceHandler getHandler() {
		return handler;
	}

	void setHandler(ISequenceHandler handler) {
		this.handler = handler;
	}

}
