/*
 * Stand-in for the channel integration platform (com.renribex.integrator), which no registry serves:
 * the component that keeps session values.
 */
package com.renribex.integrator.channel.platform.session;

public interface SessionManager {

	void putSessionValue(String key, Object value);
}
