/*
 * Gives every client module the single MessageCollector instance as a constant.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.monitor.interfaces.IModule;

public interface IClientModule extends IModule {
    public static final MessageCollector msgCollector = MessageCollector
            .getInstance();

}
