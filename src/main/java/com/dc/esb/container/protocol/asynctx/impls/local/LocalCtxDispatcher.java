/*
 * Stores request contexts in memory under a key and hands them back when the matching reply
 * arrives. put copies the context into a new cached one, wraps it and registers a timeout marker
 * for CtxTimeoutMarcher. get clones the cached context into the reply's context. For a single
 * package it removes and closes the cached entry. For multi-package traffic the entry stays
 * cached, and each get must claim it through WrappedContext.engage, which the next put releases
 * with free.
 */
package com.dc.esb.container.protocol.asynctx.impls.local;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ISystemicContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.asynctx.CtxDispatchException;
import com.dc.esb.container.protocol.asynctx.CtxDispatcher;
import com.dc.esb.container.sclite.PoolableBaseContext;
import com.renribex.impls.esb.ESBConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存存取对方接收包保存的上下文信息
 */
public class LocalCtxDispatcher implements CtxDispatcher {
    private static final MyLog log = MyLogHelper.getFactory().getLog(LocalCtxDispatcher.class);

    @Override
    public void start() throws CtxDispatchException {}

    @Override
    public void stop() throws CtxDispatchException {}

    @Override
    public void get(String key, IBaseContext context) throws CtxDispatchException {
        Boolean _isMultiPkg = (Boolean) context.getLocalizedValue("MultiPackage");
        boolean isMultiPkg = _isMultiPkg == null ? false : _isMultiPkg.booleanValue();
        
        // 从本地缓存中通过key值获取缓存的报文上下文
        WrappedContext xcontext = null;
        // Multi-package reads leave the entry and its marker in place so later packages find it;
        // single reads take both out at once.
        if (isMultiPkg) {
            xcontext = LocalCtxDispatcherConfig.getCachedContexts().get(key);
        } else {
            xcontext = LocalCtxDispatcherConfig.getCachedContexts().remove(key);
            synchronized (CtxTimeoutMarcher.getContexts()) {
                CtxTimeoutMarcher.getContexts().remove(key);
            }
        }

        if (xcontext == null) {
            // The flag is set before throwing so the caller can tell the reply context has no
            // cached request behind it.
            context.setLocalizedValue("isContextRuined", true);
            throw new CtxDispatchException("本地没有找到缓存Context, key=" + key);
        } else if (isMultiPkg) { // 当前报文支持多包传送，这个时候我们用一个策略，即，进行等待...
            String _timeout = ESBConfig.getConfig().getProperty("esb.container.recvctx.timeout");
            // The wait defaults to 5000 ms unless esb.container.recvctx.timeout is set; a
            // configured 0 skips the loop and counts as timed out at once.
            int timeout = 5000;
            if (_timeout != null) {
                timeout = Integer.parseInt(_timeout);
            }
            long startTime = System.currentTimeMillis();
            long leftTime = timeout;
            // This loop spins without sleeping until engage succeeds, which happens only after the
            // previous holder's put has called free.
            while (leftTime > 0) {
                if (xcontext.engage()) break;
                leftTime = timeout - (System.currentTimeMillis() - startTime);
            }

            if (leftTime <= 0) {
                // 等待了超时异常，我们抛出异常。当前包丢弃，主动关闭对应的Context
                xcontext = LocalCtxDispatcherConfig.getCachedContexts().remove(key);
                synchronized (CtxTimeoutMarcher.getContexts()) {
                    CtxTimeoutMarcher.getContexts().remove(key);
                }
                if (xcontext != null) {
                    ISystemicContext ctx = (ISystemicContext) xcontext.getContext();
                    ctx.close();   
                }
                throw new CtxDispatchException("超过等待时间" + timeout + " 毫秒，没有处理多包数据");
            }
        }

        // 将上下文设置到新的Context中，以被使用
        try{
            if (log.isDebugEnabled()) {
                log.debug("Get cached context with key=" + key + " and clone it");
            }
            Boolean multiPackage = (Boolean) context.getLocalizedValue("MultiPackage");
            if ((multiPackage == null) || (multiPackage == false)) {
                // A single-package read drops originalData from the cached context before cloning,
                // so it is not copied into the reply context.
                xcontext.getContext().removeLocalizedValue("originalData");
            }
            ContextBuildHelper.cloneContext(xcontext.getContext(), context);
        } catch (Exception e) {
            throw new CtxDispatchException(e);
        } finally {
            // Only single-package entries are closed, since multi-package entries stay cached for
            // the next package.
            if (!isMultiPkg) {
                ISystemicContext ctx = (ISystemicContext) xcontext.getContext();
                ctx.close();
            }
        }
    }

    @Override
    public void put(String key, IBaseContext context) throws CtxDispatchException {
    	if (log.isDebugEnabled()) {
			log.debug("Store context with key=" + key + " to local");
	    }
    	
        // 获取超时时间并保存到Marcher管理中
    	CtxTimeoutMarkable ctm = new CtxTimeoutMarkable();
    	ctm.setKey(key);
        Object timeout = context.getLocalizedValue("ctxTimeout");
        if (timeout == null) {
            timeout = ContainerConfig.getInstance().getTimeout();
        }
        // The timeout must be an Integer, both from ctxTimeout and from the container default, or
        // this cast throws.
        ctm.setTimeout((Integer) timeout);
        Object sendTime = context.getLocalizedValue("ctxSendTime");
        // When ctxSendTime is set, send time takes that value; otherwise the current time.
        if (sendTime == null) {
            ctm.setSendTime(System.currentTimeMillis());
        } else {
            // Going through String.valueOf accepts a Long or a numeric String; for example "1700"
            // becomes 1700.
            ctm.setSendTime(Long.parseLong(String.valueOf(sendTime)));
        }
        
        // 将当前Context保存到缓存中
        IBaseContext newContext = null; // 构建新的Context
        try {
            newContext = creatCacheContext(context);
        } catch (Throwable e) {
            // A failure is logged and reported, so no null context is cached.
            log.error("oldContext = " + context);
            log.error("newContext = " + newContext);
            throw new CtxDispatchException("构建缓存Context失败, key=" + key + ", " + e);
        }
        // The first put for a key creates the wrapper and the marker; later puts keep the first
        // marker, so expiry counts from the first send.
        WrappedContext wc = LocalCtxDispatcherConfig.getCachedContexts().get(key);
        if (wc == null) {
            wc = new WrappedContext();
            LocalCtxDispatcherConfig.getCachedContexts().put(key, wc);
            synchronized (CtxTimeoutMarcher.getContexts()) {
            CtxTimeoutMarcher.getContexts().put(key, ctm);
            }
            wc.setContext(newContext);
        } else {
            wc.setContext(newContext);
            // Releasing the claim here lets one spinning multi-package get proceed, pairing each
            // later put with one get.
            wc.free();
        }
    }
    
    /**
     * The incoming context gets a stack entry pushed, and its stack is copied into a new list for
     * the cached context, which then pops its top; multi-package traffic also carries the original
     * data across.
     */
    private IBaseContext creatCacheContext(IBaseContext context) {
        IBaseContext newContext = new PoolableBaseContext(System.currentTimeMillis() + "");
        ITransferableContext ctx =  (ITransferableContext) context;
        ctx.setPushed(false);
        ctx.pushStack();
        List<String> stack = ctx.getStack();
        ((ITransferableContext) newContext).setStack(new ArrayList<String>(stack));
        ((ITransferableContext) newContext).setPushed(true);
        ((ITransferableContext) newContext).popStack();
        
        Boolean multiPackage = (Boolean) context.getLocalizedValue("MultiPackage");
        if (multiPackage != null && multiPackage == true) {
            Object obj = ContextDataHelper.drawOriginalObject(context);
            ContextDataHelper.injectOriginalData(newContext, obj);
        }
        return newContext;
    }

    @Override
    public void recycle(String key) throws CtxDispatchException {
        
    }

}
