package com.dc.esb.dualasyn.jmx.impls;

import com.dc.esb.dualasyn.impls.config.Config;
import com.dc.esb.dualasyn.interfaces.config.JMXBean;
import com.dc.esb.dualasyn.jmx.JMXClient;

/**
 * What Stopper loads: stops a running node through its JMX broker service. The arguments are
 * host, port and JMX domain; where they are null, the node's own jmxcontext gives them.
 */
public class MainStopper {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : null;
		String port = args.length > 1 ? args[1] : null;
		String domain = args.length > 2 ? args[2] : null;
		// Config is loaded only when an argument is missing, so passing all three needs no install
		// root or config files.
		if (host == null || port == null || domain == null) {
			JMXBean bean = Config.getInstance().getJMXBean();
			host = host == null ? bean.getHost() : host;
			port = port == null ? String.valueOf(bean.getPort()) : port;
			domain = domain == null ? bean.getJmxdomainname() : domain;
		}
		// The port must be decimal, else NumberFormatException ends the stopper before it
		// connects.
		JMXClient client = JMXClient.getRMIClient(host, Integer.parseInt(port));
		client.setDomainName(domain);
		client.stopBroker();
	}
}
