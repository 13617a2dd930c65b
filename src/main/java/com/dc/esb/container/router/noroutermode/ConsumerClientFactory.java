/*
 * Chooses the client: the TCP consumer when the isTcpAsyn config property is true, otherwise the
 * in-memory MiddleOperationClient when the com.dc.inout.integrated system property is true,
 * otherwise the default ConsumerClient. Both flags are read once, when the class loads.
 */
package com.dc.esb.container.router.noroutermode;

import com.dc.esb.container.protocol.tcp.newtcp.TcpConsumer;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;

public class ConsumerClientFactory {

  private static boolean integrated = "true".equals(System.getProperty("com.dc.inout.integrated"));
  private static String isTcpAsyn = ESBConfig.getConfig().getProperty("isTcpAsyn", "false");

  public static ConsumerClient getConsumerClient() {
    if (isTcpAsyn.equalsIgnoreCase("true")) {
      return TcpConsumer.getInstance();
    } else if (integrated) {
      return MiddleOperationClient.newInstance();
    } else {
      return ConsumerClient.getInstance();
    }
  }

}
