package com.dc.eai.component;

/**
 * Builds a component of the platform (a connector, an adapter ...) from its configuration.
 */
public interface Loader {

	/**
	 * The result is untyped, so the caller casts it to the component it expects.
	 */
	Object load();
}
