/*
 * Queues packed monitoring messages and uploads them in batches to the admin service. Each add
 * method formats its level, optional module name, text and throwable with the inherited packer,
 * then pushes the result onto the front of a list guarded by this object's monitor. autoInvoke
 * sends the client location to SystemAdminService with retries and hands the reply to autoRun.
 * autoRun pauses reporting when there is no reply and otherwise starts Handler threads according
 * to the MCConfig flags. Each Handler loops forever, calling report every interval milliseconds
 * unless paused; report swaps out the list, joins and bzip2-compresses it and passes it to the
 * ManagerFactory manager.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.Bzip2Util;
import com.dc.esb.monitor.interfaces.IMessageCollector;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.InvokerDesc;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Properties;

/**
 * 管理消息管理器
 * 
 */
@InvokerDesc(code = "MESSAGE_COLLECTOR", type = "Client", description = "Interact with Server")
public class MessageCollector extends AbstractAutoRunInvoker implements IMessageCollector {

    private static final MyLog log = MyLogHelper.getFactory().getLog(MessageCollector.class);

    /**
     * 单例
     */
    private static MessageCollector instance;

    /**
     * 待发送消息队列
     */
    private LinkedList<String> list;

    /**
     * 挂起标志
     */
    private boolean pause;

    /**
     * 定时上传时间间隔
     */
    private long interval = 1000;

    /**
     * Enables retry with a budget of two sends for autoInvoke and stores this object as the shared
     * instance, so getInstance returns the most recently constructed collector.
     */
    public MessageCollector() {

        list = new LinkedList<String>();

        setRetry(true);

        setMaxRetryCount(2);
        instance = this;
    }

    /**
     * 取得实例
     * 
     * @return instance
     */
    public static MessageCollector getInstance() {
        // Lazy and unsynchronized; it returns whatever the constructor last stored and creates an
        // instance only if none was built.
        if (instance == null) {
            instance = new MessageCollector();
        }
        return instance;
    }

    public void addDebug(String msg) {
        _addMessage(packer.packeMsg("DEBUG", msg, null));
    }

    public void addInfo(String msg) {
        _addMessage(packer.packeMsg("INFO", msg, null));
    }

    /**
     * 向队列中添加消息
     * 
     * @param msg 消息
     */
    private void _addMessage(String msg) {
        // Locks the same monitor as report, so an add never lands in a list that report has
        // already swapped out; addFirst keeps the newest message at the head.
        synchronized (this) {
            list.addFirst(msg);
        }
    }

    public void addError(String msg) {
        _addMessage(packer.packeMsg("ERROR", msg, null));

    }

    public void addWarn(String msg) {
        _addMessage(packer.packeMsg("WARN", msg, null));

    }

    public void addFatal(String msg) {
        _addMessage(packer.packeMsg("FATAL", msg, null));

    }

    public void addError(String msg, Throwable th) {
        _addMessage(packer.packeMsg("ERROR", msg, th));
    }

    public void addWarn(String msg, Throwable th) {
        _addMessage(packer.packeMsg("WARN", msg, th));

    }

    public void addFatal(String msg, Throwable th) {
        _addMessage(packer.packeMsg("FATAL", msg, th));
    }

    /**
     * The whole upload runs while holding the lock, so add calls block until it finishes. A failed
     * upload is logged and its messages are dropped, because the list has already been replaced.
     */
    public synchronized void report() {

        if (list.size() < 1) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("上传消息" + list.size());
        }

        // Swaps the pending list for a fresh one, so new messages go into the new list while the
        // old batch is sent.
        LinkedList<String> msgList = list;

        list = new LinkedList<String>();

        try {

            _report(msgList);

            if (log.isDebugEnabled()) {
                log.debug("上传消息完成");
            }
        } catch (Exception e) {

            if (log.isErrorEnabled()) {
                log.error("上传消息失败:" + e, e);
            }

        }

    }

    /**
     * 上传运行数据
     * 
     * @param msgList 消息列表
     * @throws Exception 上传异常
     */
    private void _report(LinkedList<String> msgList) throws Exception {

        if (msgList == null || msgList.size() == 0) {
            return;
        }
        // Every message, including the last, is followed by the separator. A queue holding "b"
        // then "a" (newest first) becomes "b&&&&&&a&&&&&&".
        StringBuffer sb = new StringBuffer();
        for (String item : msgList) {
            sb.append(item);
            sb.append("&&&&&&");
        }
        byte[] buf = compressBuff(sb.toString());
        Properties appHeaders = new Properties();
        appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        // command is the inherited sub-type value. The report type marks this message as a batch
        // upload, while autoInvoke sends login.
        appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", command);
        appHeaders.setProperty("MXSD_DISTINCT_TO", "adminSrv");
        appHeaders.setProperty("MXSD_MC_REPORT_TYPE", "report");
        ManagerFactory.getManager().process(buf, appHeaders);
    }

    /**
     * The compressor returns a String, which is encoded as UTF-8 to form the bytes sent; both
     * lengths are logged at debug level.
     */
    private byte[] compressBuff(String sb) throws UnsupportedEncodingException {
        if(log.isDebugEnabled()){
            log.debug("压缩前长度:"+sb.getBytes("utf8").length);
        }
        Bzip2Util bz = new Bzip2Util();
        byte[] buf = bz.compress(sb).getBytes("utf8");
        if(log.isDebugEnabled()){
            log.debug("压缩后长长度:"+buf.length);
        }
        return buf;
    }

    /**
     * A null body, which autoInvoke passes when every send went unanswered, pauses reporting.
     * Otherwise one Handler thread is started for each enabled MCConfig flag, so with both flags
     * on, two threads named AppExceptionMonitor report from the same list.
     */
    @Override
    public byte[] autoRun(byte[] body, Properties headers) {

        if (body == null) {
            pause();
        } else {

            if (MCConfig.getInstance().isAppEnabled()) {
                Thread thread;
                thread = new Thread(new Handler());
                thread.setName("AppExceptionMonitor");
                thread.start();
            }

            if (MCConfig.getInstance().isLogEnabled()) {
                Thread thread;
                thread = new Thread(new Handler());
                thread.setName("AppExceptionMonitor");
                thread.start();
            }

        }

        return null;
    }

    /**
     * 上传未响应命令
     */
    public synchronized void pause() {

        // Nothing in this class clears the flag, so once paused the Handler threads keep sleeping
        // without reporting.
        if (log.isDebugEnabled()) {
            log.debug("服务器未响应,停止Reporter");
        }
        pause = true;
    }

    /**
     * 消息上传线程
     * 
     */
    private class Handler implements Runnable {
        /**
         * Reads the interval on every pass, so setInterval takes effect at the next sleep. An
         * interrupt is logged and the loop continues, because the loop has no exit.
         */
        public void run() {

            if (log.isInfoEnabled()) {
                log.info("Report Launcher start working.....");
                log.info("	interval:" + getInterval() + "ms");
            }

            while (true) {
                if (!pause) {
                    report();
                }
                try {
                    Thread.currentThread().sleep(getInterval());
                } catch (InterruptedException e) {
                    if (log.isErrorEnabled()) {
                        log.error(e, e);
                    }
                }
            }

        }
    }

    /**
     * @return the interval
     */
    public long getInterval() {
        return interval;
    }

    /**
     * @param interval the interval to set
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * 自运行
     */
    @Override
    public void autoInvoke() {

        // A command must be set first; without one this throws IllegalArgumentException instead of
        // sending.
        if (getCommand() == null) {
            if (log.isErrorEnabled()) {
                log.error("未为自运行命令处理器指定命令");
            }
            throw new IllegalArgumentException("未为自运行命令处理器指定命令");
        }

        ConsumerClient client = ConsumerClient.getInstance();

        byte[] msg = null;

        try {
            // The request body is the client location string encoded as UTF-8.
            msg = ClientConfig.getInstance().getLocation().getBytes("utf-8");

            Properties appHeaders = new Properties();
            appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
            appHeaders.setProperty("MXSD_DISTINCT_TO", "adminSrv");
            appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", command);
            appHeaders.setProperty("MXSD_ADMIN_MESSAGE_REQUEST", "true");
            appHeaders.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
            // appHeaders is freshly created, so this always sets the report type to login.
            if (appHeaders.getProperty("MXSD_MC_REPORT_TYPE") == null) {
                appHeaders.setProperty("MXSD_MC_REPORT_TYPE", "login");
            }

            byte[] ret = null;
            setOrigProp(appHeaders);
            // Sends until a reply arrives. Without always-wait, the count bounds the attempts:
            // with retry on and a count of 2, a first null reply leaves 1 and a second leaves 0,
            // which ends the loop with ret still null. With always-wait the loop keeps sending
            // until a reply arrives.
            while (ret == null && (isAlwaysWait() || (isRetry() && maxRetryCount > 0))) {
                Properties prop = getOrigProp();
                ret = client.send("SystemAdminService", msg, ESBConfig.getConfig().getSleepTime(), prop);
                maxRetryCount--;
                if (ret != null) {
                    break;
                }
            }
            // Resets the count that the loop decremented to cacheCount.
            setMaxRetryCount(cacheCount);
            autoRun(ret, appHeaders);
            
            return ;

        } catch (Exception e) {

            if (log.isErrorEnabled()) {
                log.error("自运行命令处理器执行出错:" + e, e);
            }

        }

    }

    /* (non-Javadoc)
     * @see com.renribex.interfaces.esb.admin.ICompInvoker#invoke(byte[], java.util.Properties)
     */
    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        // Forwards the body to SystemAdminService with a 0 timeout and returns null.
        // Caller-supplied headers are modified in place, and an existing report type is kept. Any
        // send failure is logged and rethrown as AdminServiceException.
        ConsumerClient client = ConsumerClient.getInstance();
        try {
            Properties appHeaders = null;
            if (headers == null) {
                appHeaders = new Properties();
            } else {
                appHeaders = headers;
            }
            appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
            appHeaders.setProperty("MXSD_DISTINCT_TO", "adminSrv");
            appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", command);
            appHeaders.setProperty("MXSD_ADMIN_MESSAGE_REQUEST", "true");
            appHeaders.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
            if (appHeaders.getProperty("MXSD_MC_REPORT_TYPE") == null) {
                appHeaders.setProperty("MXSD_MC_REPORT_TYPE", "login");
            }

            client.send("SystemAdminService", body, 0L, appHeaders);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("自运行命令处理器执行出错:" + e, e);
            }
            throw new AdminServiceException("自运行命令处理器执行出错:" + e);
        }
            return null;
    }

    public void addError(String message, String moduleName) {
        // The module-name variants pass the module ahead of the message to the packer's
        // four-argument form.
        _addMessage(packer.packeMsg("ERROR", moduleName, message, null));
    }

    public void addDebug(String msg, String moduleName) {
        _addMessage(packer.packeMsg("DEBUG", moduleName, msg, null));
    }

    public void addInfo(String msg, String moduleName) {
        _addMessage(packer.packeMsg("INFO", moduleName, msg, null));
    }

    public void addWarn(String msg, String moduleName) {
        _addMessage(packer.packeMsg("WARN", moduleName, msg, null));
    }

    public void addFatal(String msg, String moduleName) {
        _addMessage(packer.packeMsg("FATAL", moduleName, msg, null));

    }

    public void addError(String msg, String moduleName, Throwable th) {
        _addMessage(packer.packeMsg("ERROR", moduleName, msg, th));
    }

    public void addWarn(String msg, String moduleName, Throwable th) {
        _addMessage(packer.packeMsg("WARN", moduleName, msg, th));
    }

    public void addFatal(String msg, String moduleName, Throwable th) {
        _addMessage(packer.packeMsg("FATAL", moduleName, msg, th));
    }
}
