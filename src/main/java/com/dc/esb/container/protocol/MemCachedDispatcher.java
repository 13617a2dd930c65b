/*
 * Stores contexts in memcached as CacheBeans under a key and restores them later. A CtxMonitor
 * registers every stored key and turns entries that are never retrieved into timeout errors. start
 * builds the client and the monitor from MemCachedConfig, and put and get need that client, so
 * they must follow a successful start. stop shuts both down, and a later start rebuilds them.
 */
package com.dc.esb.container.protocol;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.asynctx.CtxDispatchException;
import com.dc.esb.container.protocol.asynctx.CtxDispatcher;

import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.utils.AddrUtil;

public class MemCachedDispatcher implements CtxDispatcher {
    private static MyLog log = MyLogHelper.getFactory().getLog(
            MemCachedDispatcher.class);
    private MemcachedClient memcachedClient;
    private MemCachedConfig memConf;
    private AtomicBoolean isStarted = new AtomicBoolean();
    private CtxMonitor cm;

    @Override
    public void get(String key, IBaseContext context)
            throws CtxDispatchException {
        try {
            // Waits up to 5000 ms for the value. A found bean is restored and then deleted, so
            // each context can be restored once and the monitor later drops its key.
            CacheBean cb = memcachedClient.get(key, 5000);
            if (cb != null) {
                Context2CacheBean.cacheBean2Ctx(cb, context);
                memcachedClient.delete(key);
                log.debug("Restore following context with key [" + key
                        + "] successfully!" + context);
            } else
                context.setLocalizedValue("isContextRuined", true);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CtxDispatchException(e);
        }
    }

    @Override
    public void put(String key, IBaseContext ctx) throws CtxDispatchException {
        try {
            CacheBean cacheBean = Context2CacheBean.ctx2CacheBean(ctx);
            // The timeout comes from the context's "ctxTimeout" or the container default. Casting
            // Object to int needs a boxed Integer, and any other type throws ClassCastException,
            // which is not among the caught types.
            Object timeout = ctx.getLocalizedValue("ctxTimeout");
            if (timeout == null)
                timeout = ContainerConfig.getInstance().getTimeout();
            // The same number serves as the memcached expiry and as the monitor's timeout, and the
            // key is registered only after the set succeeds.
            memcachedClient.set(key, (int) timeout, cacheBean);
            cm.put(key, (int) timeout);
            log.debug("Put following  context into memCached with key [" + key
                    + "] successfully! " + ctx);
        } catch (MemcachedException e) {
            log.error("MemcachedClient operation fail");
            e.printStackTrace();
            throw new CtxDispatchException(e);
        } catch (TimeoutException e) {
            log.error("MemcachedClient operation timeout");
            e.printStackTrace();
            throw new CtxDispatchException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CtxDispatchException(e);
        }
    }

    /**
     * Does nothing; keys are removed by get or by the monitor.
     */
    @Override
    @Deprecated
    public void recycle(String key) throws CtxDispatchException {

    }

    @Override
    public void start() throws CtxDispatchException {
        // Only the first call while stopped initializes; concurrent or repeated calls return
        // without effect.
        if (isStarted.compareAndSet(false, true)) {
            try {
                memConf = new MemCachedConfig();
                String[] addresses = memConf.getMemCachedAddresses();
                StringBuilder sb = new StringBuilder();
                int count = 0;
                for (String address : addresses) {
                    sb.append(address);
                    // Joins with single spaces, e.g. ["h1:11211", "h2:11211"] becomes "h1:11211
                    // h2:11211", the list format AddrUtil.getAddresses parses.
                    if (count++ < addresses.length - 1)
                        sb.append(" ");
                }
                MemcachedClientBuilder builder = new XMemcachedClientBuilder(
                        AddrUtil.getAddresses(sb.toString()));
                builder.setConnectionPoolSize(50);
                memcachedClient = builder.build();
                cm = new CtxMonitor(memcachedClient);
                cm.start();
            } catch (Exception e1) {
                // Clears the flag so start can be retried; the cause is printed, and the thrown
                // exception carries only a message.
                isStarted.set(false);
                e1.printStackTrace();
                throw new CtxDispatchException("Start memCachedDispatcher failed.");
            }
        }
    }

    @Override
    public void stop() throws CtxDispatchException {
        // The monitor is stopped before the client shuts down so its thread stops issuing
        // requests; an IOException from shutdown is printed and the dispatcher still counts as
        // stopped.
        if (isStarted.compareAndSet(true, false)) {
            try {
                cm.stop();
                memcachedClient.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
