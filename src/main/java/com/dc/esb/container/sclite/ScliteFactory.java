/*
 * Static helpers that return the shared ContextPool instance and create new EmbeddedContext
 * objects, such as the snapshots built by PoolableBaseContext.pushStack.
 */
package com.dc.esb.container.sclite;

import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.sclite.trans.EmbeddedContext;

public class ScliteFactory {
    public static ContextPool getContextPool() {
        return ContextPool.getInstance();
    }

    public static IEmbeddedContext newEmbeddedContext() {
        return new EmbeddedContext();
    }
}
