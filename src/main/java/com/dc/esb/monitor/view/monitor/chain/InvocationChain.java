/*
 * Builds a chain of invokers, appended or placed by position, and exposes its first element.
 */
package com.dc.esb.monitor.view.monitor.chain;

public interface InvocationChain {

    void addInterceptor(Interceptor interceptor);

    void addInterceptor(int phaseIndex, Interceptor interceptor);

    void addInvoker(Invoker invoker);

    Invoker getHeadInvoker();
}
