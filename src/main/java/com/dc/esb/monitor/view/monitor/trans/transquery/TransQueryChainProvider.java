/*
 * Static factories for query, update, delete and save invocation chains. Each call builds a new
 * DefaultInvocationChainImpl holding a single DBInterceptor, so all four produce chains of the
 * same shape. No chain or interceptor is shared between calls, and callers use the static methods
 * without creating an instance.
 */
package com.dc.esb.monitor.view.monitor.trans.transquery;

import com.dc.esb.monitor.view.monitor.chain.DefaultInvocationChainImpl;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.dc.esb.monitor.view.monitor.chainimpl.DBInterceptor;

public class TransQueryChainProvider {
    public TransQueryChainProvider() {
    }

    public static InvocationChain createQueryChain() {
        DefaultInvocationChainImpl transQueryChain = new DefaultInvocationChainImpl();
        transQueryChain.addInterceptor(new DBInterceptor());
        return transQueryChain;
    }

    public static InvocationChain createUpdateChain() {
        DefaultInvocationChainImpl syncChain = new DefaultInvocationChainImpl();
        syncChain.addInterceptor(new DBInterceptor());

        return syncChain;
    }

    public static InvocationChain createDeleteChain() {
        DefaultInvocationChainImpl syncChain = new DefaultInvocationChainImpl();
        syncChain.addInterceptor(new DBInterceptor());
        return syncChain;
    }

    public static InvocationChain createSaveChain() {
        DefaultInvocationChainImpl syncChain = new DefaultInvocationChainImpl();
        syncChain.addInterceptor(new DBInterceptor());
        return syncChain;
    }
}
