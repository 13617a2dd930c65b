/*
 * Routes an admin task either to RunTask's remote send or, for nodes whose name starts with
 * sandbox, to AdminMemQClient with the same body, headers and timeout.
 */
package com.renribex.impls.esb.admin.cluster;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;
import java.util.concurrent.Callable;

public class RunTaskSupportMQ extends RunTask implements Callable<byte[]> {
    private static MyLog log =  MyLogHelper.getFactory().getLog(RunTaskSupportMQ.class);

    public RunTaskSupportMQ(String cluster, byte[] body, Properties headers, long timeOut) {
        super(cluster, body, headers, timeOut);
    }

    @Override
    public byte[] call() {
        if (! isLocal()) {
            return super.call();
        }
        try {
            return sendWithMQ();
        } catch (Throwable e) {
            if (log.isErrorEnabled())
                log.error(e);
            return ICompInvoker.FAILED;
        }
    }

    /**
     * check if this a local service.
     */
    private boolean isLocal() {
        String nodeName = headers.getProperty("nodeName");
        if (nodeName != null) {
            // An exact sandbox match also satisfies startsWith, so this is a prefix test: sandbox2
            // counts as local and mysandbox does not. A missing nodeName header means remote.
            return "sandbox".equals(nodeName) ? true : nodeName
                .startsWith("sandbox");
        } else {
            return false;
        }
    }

    /**
     * execute local service with memory queue
     */
    private byte[] sendWithMQ() throws Throwable {
        return AdminMemQClient.getInstance().send(body, headers, timeOut);
    }
}
