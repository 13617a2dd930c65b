/*
 * Starts the router on a thread pool named "pool-router" and prints any startup exception.
 */
package com.renribex.impls.esb.router;

import com.renribex.impls.esb.ESBConfig;

public class Main {

    public static void main(String[] args) {
        try {
            RoutingFactory.startRouter(ESBConfig.createThreadPool("pool-router"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
