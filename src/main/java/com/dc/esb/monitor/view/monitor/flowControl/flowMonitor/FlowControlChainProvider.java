/*
 * Builds the invocation chain that each monitoring thread runs on every poll: a fresh chain
 * holding a single FlowQueryInvoker interceptor, created once per thread by StubServer.
 */
package com.dc.esb.monitor.view.monitor.flowControl.flowMonitor;

import com.dc.esb.monitor.view.monitor.chain.DefaultInvocationChainImpl;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.dc.esb.monitor.view.monitor.chainimpl.FlowQueryInvoker;

public class FlowControlChainProvider {

    public FlowControlChainProvider() {
    }
    
    public static InvocationChain createFlowControlQueryChain() {
        InvocationChain chain = new DefaultInvocationChainImpl();
        
        chain.addInterceptor(new FlowQueryInvoker()); //流控查询
        return chain;
    }
}
