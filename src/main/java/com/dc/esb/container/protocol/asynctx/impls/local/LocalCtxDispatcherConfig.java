/*
 * Holds the cache of wrapped contexts shared by LocalCtxDispatcher and CtxTimeoutMarcher, and a
 * lazily created patrol object.
 */
package com.dc.esb.container.protocol.asynctx.impls.local;

import com.dc.esb.container.util.common.IParellelPatrol;
import com.dc.esb.container.util.common.ParellelPatrol;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地Context分派中的一些配置项目
 */
public class LocalCtxDispatcherConfig {
    /**
     * 将回应包的Context缓存到ConcurrentHashMap中，以备下一次被提取出来
     */
    private static ConcurrentHashMap<String, WrappedContext> cachedContexts = 
            new ConcurrentHashMap<String, WrappedContext>(100, 0.2F, 20);
    
    private static IParellelPatrol ppatrol = null;
    
    /**
     * The patrol is created at most once, under the class lock, and initPatrol runs inside that
     * lock straight after creation.
     */
    public static IParellelPatrol getParellelPatrol() {
        synchronized(LocalCtxDispatcherConfig.class) {
            if (ppatrol == null) {
                ppatrol = new ParellelPatrol();
                initPatrol();
            }
        }
        return ppatrol;
    }

    /**
     * Callers rely on this returning the same map every time, because removing an entry from it is
     * how the dispatcher and timeout task decide which one handles a key.
     */
    public static ConcurrentHashMap<String, WrappedContext> getCachedContexts() {
        return cachedContexts;
    }

    
    private static void initPatrol() {
    }
}
