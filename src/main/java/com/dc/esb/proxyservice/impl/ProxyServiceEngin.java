/*
 * Runs a proxy flow. The message's service id selects a ProcessStack from ProcessManager, and
 * process walks that stack from the message's current index; each step's type code decides the
 * next index, until the index leaves the stack or is set to -1. The handlers for invoking,
 * extended steps, exceptions and finishing are static and replaceable, and the singleton exposes
 * three thread pools that those handlers use to call process again with the saved index. Finishing
 * goes through processFinish, which either delegates to a finish handle or records elapsed time
 * for top-level flows.
 */
package com.dc.esb.proxyservice.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.proxyservice.InvokeHandle;
import com.dc.esb.proxyservice.ProcessManager;
import com.dc.esb.proxyservice.ProcessStack;
import com.dc.esb.proxyservice.ProxyExceptionHandler;
import com.dc.esb.proxyservice.ProxyFinishHandle;
import com.dc.esb.proxyservice.ProxyService;
import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.process.Process;
import com.dc.esb.proxyservice.utils.FilterHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ProxyServiceEngin implements ProxyService {
    private static MyLog log = MyLogHelper.getFactory().getLog(ProxyServiceEngin.class);
    private static ProxyServiceEngin me = new ProxyServiceEngin();
    /**
     * Null unless set; while it is null, processFinish records timing itself instead of
     * delegating.
     */
    private static ProxyFinishHandle handle;
    private static InvokeHandle invoke = new LocakInvoke();
    private static InvokeHandle processHandler = new LocalProxyProcessHandle();
    private static ProxyExceptionHandler proxyExceptionHandler = new DefaultProxyExceptionHandler();

    public static ProxyServiceEngin getInstance() {
        return me;
    }

    /**
     * A single thread, so tasks on this pool run one at a time in submission order; the invoke
     * handlers use it to re-enter process.
     */
    private ExecutorService es = Executors.newFixedThreadPool(1, new ThreadFactory() {
        ThreadGroup tg;
        int count = 0;

        {
            tg = new ThreadGroup("pool-ProxyServiceEngin-es");
        }

        public Thread newThread(Runnable r) {
            return new Thread(tg, r, "pool-ProxyServiceEngin-es" + count++);
        }
    });

    /**
     * Thirty-thread pool exposed for multicast work and replaceable through setMuulticast_es.
     */
    private ExecutorService muulticast_es = Executors.newFixedThreadPool(30, new ThreadFactory() {
        ThreadGroup tg;
        int count = 0;

        {
            tg = new ThreadGroup("pool-ProxyServiceEngin-muulticast_es");
        }

        public Thread newThread(Runnable r) {
            return new Thread(tg, r, "pool-ProxyServiceEngin-muulticast_es" + count++);
        }
    });

    /**
     * Thirty-thread pool that LocakInvoke's varargs invoke uses for its delayed resubmission; it
     * has no setter.
     */
    private ExecutorService dangban_es = Executors.newFixedThreadPool(30, new ThreadFactory() {
        ThreadGroup tg;
        int count = 0;

        {
            tg = new ThreadGroup("pool-ProxyServiceEngin-dangban_es");
        }

        public Thread newThread(Runnable r) {
            return new Thread(tg, r, "pool-ProxyServiceEngin-dangban_es" + count++);
        }
    });

    public ExecutorService getDangban_es() {
        return dangban_es;
    }

    public ExecutorService getMuulticast_es() {
        return muulticast_es;
    }

    public void setMuulticast_es(ExecutorService muulticast_es) {
        this.muulticast_es = muulticast_es;
    }

    public ExecutorService getEs() {
        return es;
    }

    public void setEs(ExecutorService es) {
        this.es = es;
    }

    public static ProxyFinishHandle getHandle() {
        return handle;
    }

    public static void setHandle(ProxyFinishHandle handle) {
        ProxyServiceEngin.handle = handle;
    }

    public static InvokeHandle getInvoke() {
        return invoke;
    }

    public static void setInvoke(InvokeHandle invoke) {
        ProxyServiceEngin.invoke = invoke;
    }

    public static InvokeHandle getProcessHandler() {
        return processHandler;
    }

    public static void setProcessHandler(InvokeHandle processHandler) {
        ProxyServiceEngin.processHandler = processHandler;
    }

    public static ProxyExceptionHandler getProxyExceptionHandler() {
        return proxyExceptionHandler;
    }

    public static void setProxyExceptionHandler(ProxyExceptionHandler proxyExceptionHandler) {
        ProxyServiceEngin.proxyExceptionHandler = proxyExceptionHandler;
    }

    @Override
    public void process(ExchangeMessage exchangeMessage) {
        // An index of -1 means there is nothing left to run, so the call returns without
        // finishing.
        int currentIndex = exchangeMessage.getIndex();
        if(currentIndex == -1){
            return;
        }

        ProcessStack<Process> stack = ProcessManager.getProxyService(exchangeMessage.getServiceId());
        // A stopped message finishes at once, before any exception handling.
        if(exchangeMessage.isStop()){
            this.processFinish(exchangeMessage);
            return;
        }
        // With an exception pending: if the stack contains the current index, the exception
        // handler runs and the walk continues from there (the default handler clears the
        // exception); otherwise the flow finishes with the exception still set.
        if(exchangeMessage.getException()!=null){
            // 异常事务处理
            if(stack.containsIndex(currentIndex))
                exchangeMessage = proxyExceptionHandler.handle(exchangeMessage);
            else{
                this.processFinish(exchangeMessage);
                return ;
            }
        }

        // Only a top-level stack, one with no parent name, stamps the start time, and only once,
        // so later calls keep the first stamp; processFinish reads this header to compute elapsed
        // time.
        if(stack.getParentName() == null && exchangeMessage.getHeader("textKey")==null){
            exchangeMessage.setHeader("textKey", System.currentTimeMillis());
        }
        int rs;
        Process process;
        // size is read once, so steps added to the stack during the walk are not reached.
        int size=stack.size();
        while (currentIndex != -1 && currentIndex < size) {
            // Stored before each step so the step, and any handler it calls, sees the index of the
            // step that is running.
            exchangeMessage.setIndex(currentIndex);
            process = stack.get(currentIndex);
            int type = process.getType();

            if (log.isDebugEnabled()) {
                log.debug("Call Process:" + process);
                log.debug("ExchangeMessage:" + exchangeMessage);
            }

            // process type codes decide how the next index is computed
            switch (type) {
                // Type 0 has no action and just advances by one.
                case 0:
                    currentIndex++;
                    break;
                // Types 1 and 4 return a relative jump, with -1 meaning stop. At index 3 a result
                // of 2 moves to 5, while -1 leaves the loop without calling processFinish.
                case 1:
                case 4:
                    rs = (int) process.process(exchangeMessage);
                    if (rs == -1) {
                        currentIndex = -1;
                    } else {
                        currentIndex += rs;
                    }
                    break;
                // Types 2 and 3 also jump relatively but have no -1 check, so a negative result
                // moves the walk backwards and it goes on.
                case 2:
                case 3:
                    currentIndex += process.process(exchangeMessage);
                    break;
                // Types 5, 8, 10 and 11 return an absolute index. -1 leaves the loop without
                // finishing, and a value at or past size finishes the flow.
                case 5:
                case 8:
                case 10:
                case 11:
                    currentIndex = (int) process.process(exchangeMessage);
                    break;
                // Type 9 also returns an absolute index, but -1 is turned into size, so it ends
                // the flow and processFinish does run.
                case 9:
                    currentIndex = (int) process.process(exchangeMessage);
                    if(currentIndex == -1){
                        currentIndex=size;
                    }
                    break;
                default:
                    break;
            }
        }

        // Reached only after walking off the end of the stack; a -1 exit leaves finishing to a
        // later call.
        if (currentIndex >= size) {
            this.processFinish(exchangeMessage);
        }
    }

    public void processFinish(ExchangeMessage exchangeMessage) {
        if (handle == null) {
            // Timing is recorded only for top-level flows, reading back the textKey stamp as a
            // Long.
            if (ProcessManager.getProxyService(exchangeMessage.getServiceId()).getParentName() == null) {
                long end = System.currentTimeMillis();
                FilterHelper.writetime(end - ((Long) exchangeMessage.getHeader("textKey")).longValue());
                exchangeMessage.getBody("key");
                if (log.isDebugEnabled()) {
                    if (exchangeMessage.getException() != null) {
                        log.debug(exchangeMessage.getException());
                    }
                }
            }

        } else {
            // A custom handle takes over completely: no timing is written and its return value is
            // dropped.
            handle.handle(exchangeMessage);
        }
    }

}
