/*
 * Starts a ClientAloneRunner on its own thread, and main then returns.
 */
package com.dc.esb.container.protocol.ibmq;

public class Main {
    public static void main(String ... args) throws Exception {
        new Thread(new ClientAloneRunner()).start();

    }
}
