/*
 * Keeps contexts made for pseudo-asynchronous calls in a map keyed by a generated serial, and
 * gives each serial a timer in a timeout controller. create() builds a context, stamps the serial
 * into it under "pserial", stores it and starts its timer. release() takes it out of the map and
 * cancels the timer. If the timer fires first, the listener removes the context itself, marks it
 * as a timed-out error reply and feeds it back into the adaptor frame. Because both paths go
 * through the map's atomic remove, only one of release and timeout gets a given context.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.timeout.Controller;
import com.dc.esb.container.adaptor.timeout.ObjectControlled;
import com.dc.esb.container.adaptor.timeout.TimeOutListener;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ISystemicContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.PoolableBaseContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class PseudoContextCache {


    /**
     * Created lazily by getInstance, and reused by every later call.
     */
    private static PseudoContextCache pcc = null;

    static PseudoContextCache getInstance(){
        if (pcc == null){
            pcc = new PseudoContextCache();
        }
        return pcc;
    }



    /**
     * Seeded with the current time in the constructor; each createContext takes the next value as
     * the base context's id.
     */
    private AtomicLong serial = new AtomicLong();
    private ConcurrentHashMap map = new ConcurrentHashMap();
    /**
     * Default in milliseconds, replaced from ContainerConfig when the controller is initialised.
     */
    private int timeout = 30000; //超时时间
    private static final MyLog log = MyLogHelper.getFactory().getLog(PseudoContextCache.class);

    /**
     * Sequence number added to every cache serial so that two contexts cached in the same
     * millisecond still get distinct keys.
     */
    AtomicInteger count = new AtomicInteger(0);

    /**
     * The seed is set and the controller started before the constructor returns, so create() can
     * always register a timer.
     */
    PseudoContextCache(){
        synchronized (this){
            serial.set(System.currentTimeMillis());
            initTimeOutController();
        }
    }

    private IBaseContext createContext(){

        // The id is the counter as a decimal string: a seed of 1000 gives "1000", then "1001" on
        // the next call.
        return new PoolableBaseContext(""+serial.getAndIncrement());
    }
    private Controller<String> controller = null;
    private void initTimeOutController(){
        timeout = ContainerConfig.getInstance().getTimeout();
        controller = new Controller<String>();
        // Called when a serial's timer expires; if release() already removed the bean, map.remove
        // returns null and nothing is done.
        TimeOutListener<String> listener =  new TimeOutListener<String>(){
            private IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
            public void process(ObjectControlled<String> obj) {
                String serial = obj.getObject();
                TimedContextBean temp = (TimedContextBean)map.remove(serial);
                IBaseContext ctx = temp == null ? null:temp.getContext();
                if(ctx != null) {
                    if(log.isDebugEnabled()) {
                        log.debug("March the timeout journey for " + ctx.getLocalizedValue("pserial")
                                + " with context " + ctx);
                    }
                    // The error code and the isReply and pseudo.timeOut flags let the re-entered
                    // flow treat this context as a failed reply.
                    AdaptorHelper.setError(ctx, "ESB-E-000024", "Cached context  times out");
                    ctx.setLocalizedValue("isReply", true);
                    ctx.setLocalizedValue("pseudo.timeOut", true);
                    PseudoAsynFrameRunnable task = (PseudoAsynFrameRunnable)ctx.getLocalizedValue("flowobj");
                    // Only contexts carrying a PseudoAsynFrameRunnable under "flowobj" are pushed
                    // back into the frame; any others are only dropped from the cache.
                    if(task!=null){
                        task.setCtxTimeOut(true);
                        ctx.removeLocalizedValue("isFromRouter");
                        log.debug("Before incoming "+ctx);
                        frame.incomming(ctx,null,2);
                    }
                }
            }
        };
        controller.setTimeOutListener(listener);
        controller.start();

    }

    IBaseContext create(){
        IBaseContext context = createContext();
        if (context != null){
            long cacheTime = System.currentTimeMillis();
            int sequence = count.incrementAndGet();
            // The key joins the base serial, the sequence and the cache time, e.g. base "1000",
            // sequence 3 and time T give "1000_3_T".
            String serial = ((ISystemicContext)context).getSerial() + "_" + sequence +"_"+ cacheTime;
            context.setLocalizedValue("pserial",serial);
            TimedContextBean bean = new TimedContextBean(serial, context);
            map.put(serial,bean);
            // The timer counts from cacheTime and expires after timeout milliseconds unless
            // release() removes it first.
            controller.add(serial,cacheTime,timeout);
            if(log.isDebugEnabled()) {
                log.debug("Create context with serial " + serial + " finish.");
            }
        }
        return context;
    }
    /**
     * Returns the cached context and cancels its timer, or null for a null serial, an unknown or
     * already timed-out serial, or an exception.
     */
    IBaseContext release(String serial){
        if (serial == null){
            return null;
        }else{
            try{
                TimedContextBean bean = (TimedContextBean) map.remove(serial);
                return release(bean);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        return null;
    }

    private IBaseContext release(TimedContextBean bean){
        IBaseContext context = null;
        if(bean!= null){
            context = bean.getContext();
            controller.remove(bean.getSerial());
            if(log.isDebugEnabled()) {
                log.debug(" Release " + bean.getSerial() +" finish.");
            }
        }
        return context;
    }

    private class TimedContextBean{
        private IBaseContext context;
        private String serial;
        TimedContextBean(String serial,IBaseContext context){
            this.serial = serial;
            this.context = context;
        }

        String getSerial(){
            return serial;
        }
        IBaseContext getContext(){
            return context;
        }
    }



}
