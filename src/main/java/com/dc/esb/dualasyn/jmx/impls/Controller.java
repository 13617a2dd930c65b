package com.dc.esb.dualasyn.jmx.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.binding.BindingLauncher;

/**
 * The node's broker service on the JMX server: JMXClient's startBroker and stopBroker call it.
 */
public class Controller implements ControllerMBean {

	private static MyLog logger = MyLogHelper.getFactory().getLog(Controller.class);

	public boolean start() {
		try {
			// Each start builds a new BindingLauncher. Failures are logged and reported to the JMX
			// caller as false, not thrown.
			new BindingLauncher().initBinding();
			return true;
		} catch (Exception e) {
			logger.error("start dual failed", e);
			return false;
		}
	}

	public boolean stop() {
		try {
			BindingLauncher.stop();
			return true;
		} catch (Exception e) {
			logger.error("stop dual failed", e);
			return false;
		}
	}
}
