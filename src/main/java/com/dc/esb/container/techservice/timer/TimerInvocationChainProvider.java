/*
 * Builds a fresh chain on every call, adding LogInterceptor, then NotifyInterceptor, then
 * JobInvoker; addTimer calls it once per timer, so timers never share a chain instance.
 */
package com.dc.esb.container.techservice.timer;

import com.dc.esb.monitor.view.monitor.chain.DefaultInvocationChainImpl;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;

public class TimerInvocationChainProvider {
    
    public static InvocationChain configureBindingChain(){
        InvocationChain chain = new DefaultInvocationChainImpl();
        chain.addInterceptor(new LogInterceptor());
        chain.addInterceptor(new NotifyInterceptor());
        chain.addInvoker(new JobInvoker());
        return chain;
    }

}
