/*
 * Builds the chain of interceptors used when a web service deployment is saved.
 */
package com.dc.esb.monitor.view.uddi.webservice2;

import com.dc.esb.monitor.view.monitor.chain.DefaultInvocationChainImpl;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.dc.esb.monitor.view.monitor.chainimpl.WebServiceContainerDeployInvoker;
import com.dc.esb.monitor.view.monitor.chainimpl.WebServiceDBInvoker;
import com.dc.esb.monitor.view.monitor.chainimpl.WebServiceUddiInvoker;

public class WebServiceChainProvider {
    /**
     * Each call returns a new chain with three interceptors added in this order: container deploy,
     * DB, then UDDI invoker. Reordering these lines changes the order in which the chain holds
     * them.
     */
    public static InvocationChain createWebServiceSaveChain() {
        InvocationChain returnVal = new DefaultInvocationChainImpl();
        returnVal.addInterceptor(new WebServiceContainerDeployInvoker());
        returnVal.addInterceptor(new WebServiceDBInvoker());
        returnVal.addInterceptor(new WebServiceUddiInvoker());
        return returnVal;
    }
}
