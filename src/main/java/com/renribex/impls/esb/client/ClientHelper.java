package com.renribex.impls.esb.client;

import com.renribex.impls.esb.ESBConfig;

import java.util.Properties;

/**
 * Sends one request through the consumer client and prints the reply: to the service named by the
 * first argument, or to the client's own service when none is given, with the second argument
 * (or nothing) as the body. The wait is SLEEP_TIME of ESBConfig.
 */
public class ClientHelper {

	public static void main(String[] args) throws Exception {
		// With no arguments, the service name comes through ClientConfig, which reads
		// conf/mxsd_client.xml first. That file must therefore exist.
		String service = args != null && args.length > 0 ? args[0] : ClientConfig.getInstance().getServiceName();
		byte[] body = args != null && args.length > 1 ? args[1].getBytes("UTF-8") : new byte[0];
		byte[] reply = ConsumerClient.getInstance().send(service, body, ESBConfig.getConfig().getSleepTime(),
				new Properties());
		// A null reply prints as "null".
		System.out.println("reply of [" + service + "]: " + (reply == null ? null : new String(reply, "UTF-8")));
	}
}
