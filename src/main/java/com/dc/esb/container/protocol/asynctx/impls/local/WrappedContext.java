/*
 * Pairs a cached context with a claim flag so that, for multi-package traffic, only one reader
 * holds the entry between two puts.
 */
package com.dc.esb.container.protocol.asynctx.impls.local;

import com.dc.esb.container.core.sclite.IBaseContext;

import java.util.concurrent.atomic.AtomicBoolean;

public class WrappedContext {
    private IBaseContext context = null;
    private AtomicBoolean engaged = new AtomicBoolean(false); //多包标志位是否被启用
    
    public IBaseContext getContext() {
        return context;
    }

    public void setContext(IBaseContext context) {
        this.context = context;
    }
    
    
    /**
     * 从多包第二包开始，每一个来到的包，都需要engage该对象；
     * 仅当此前未被占用时返回true
     */
    public boolean engage() {
        // Succeeds only on a false-to-true change: the first call returns true, and repeats return
        // false until free is called.
        return engaged.compareAndSet(false, true);
    }
    
    
    /**
     * Called by LocalCtxDispatcher.put after it replaces the context, letting the next waiting get
     * claim the entry.
     */
    public void free() {
        engaged.set(false);
    }
}
