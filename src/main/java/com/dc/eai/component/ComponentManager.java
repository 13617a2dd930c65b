package com.dc.eai.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The components of the platform by name (converters, identifiers, mapping handlers, services),
 * registered at start by Bootstrap.
 */
public class ComponentManager {

	/**
	 * A concurrent map, so lookups need no lock. A null name or a null component throws
	 * NullPointerException.
	 */
	private final Map<String, Object> components = new ConcurrentHashMap<String, Object>();

	public void addComponent(String name, Object component) {
		// Registering a name that is already present replaces the earlier component.
		components.put(name, component);
	}

	public boolean containsComponent(String name) {
		return components.containsKey(name);
	}

	public Object getComponent(String name) {
		return components.get(name);
	}
}
