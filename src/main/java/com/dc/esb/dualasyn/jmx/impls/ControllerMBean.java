package com.dc.esb.dualasyn.jmx.impls;

/**
 * Management interface of the dual-async node, registered as "brokerService".
 */
public interface ControllerMBean {

	/**
	 * As a JMX standard MBean, Controller's operations are exposed only because this interface is
	 * named after it plus "MBean".
	 */
	public boolean start();

	public boolean stop();
}
