/*
 * Stand-in for the channel integration platform (com.renribex.integrator), which no registry serves:
 * the factory of identification results; each call gives a new, empty one.
 */
package com.renribex.integrator.channel.platform.identify.impl;

import com.renribex.integrator.channel.platform.identify.Identify;

public class IdentifyFactory {

	public static Identify getInstance() {
		return new Identify();
	}
}
