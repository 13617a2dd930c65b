/*
 * Pairs a property name with a PropertyChangeListener; both are set only in the constructor.
 */
package com.dc.esb.monitor.view;

import java.beans.PropertyChangeListener;

class PropertyListener {
	private String propertyName;

	private PropertyChangeListener listener;

	public PropertyListener(String propertyName, PropertyChangeListener listener) {
		this.propertyName = propertyName;
		this.listener = listener;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public PropertyChangeListener getListener() {
		return listener;
	}
}
