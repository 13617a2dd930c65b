/*
 * Starts the ESB container during servlet init: it logs all JVM system properties, takes the node
 * type from ESBConfig as the launcher mode, and runs ContainerLauncher.start on a single dedicated
 * thread. init waits for that task, so the servlet finishes initialising only after start returns
 * or fails.
 */
package com.dc.esb.container.launcher;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class ContainerLauncherServlet extends HttpServlet {

    private static MyLog log = MyLogHelper.getFactory().getLog(ContainerLauncherServlet.class);

    private static int containerType = 0;
    private ContainerLauncher esbLauncher;
    private ExecutorService startExec = null;

    @Override
    public void init() throws ServletException {
        if (log.isInfoEnabled())
            log.info("ESB 开始容器启动............");
        Properties properties = System.getProperties();
        Set set = properties.keySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            String key = String.valueOf(it.next());
            log.info(key + "= " + properties.getProperty(key));
        }
        // The node type doubles as the mode bit mask, with 1 for consumer, 2 for provider and 3
        // for both; zero or negative values are rejected.
        containerType = ESBConfig.getConfig().getNodeType();
        if (containerType <= 0)
            throw new IllegalArgumentException("未指定Esb部署方式，Esb部署方式支持consumer、provider、both三种方式。");

        if (log.isInfoEnabled())
            log.info("ESB 容器部署方式 : " + containerType);

        startExec = Executors.newSingleThreadExecutor(new ThreadFactory() {
            ThreadGroup tg = new ThreadGroup("pool-ContainerLauncherServlet");
            int count = 0;

            @Override
            public Thread newThread(Runnable r) {
                // Threads are named pool-ContainerLauncherServlet0 and upward.
                return new Thread(tg, r, "pool-ContainerLauncherServlet" + count++);
            }
        });
        FutureTask<Boolean> ft = new FutureTask<Boolean>(new StartLauncherTask(containerType));
        startExec.submit(ft);
        // Blocks init until start completes; an exception thrown by start arrives wrapped in
        // ExecutionException and is only printed.
        try {
            if (ft.get() == true) {

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        super.destroy();
        esbLauncher.stop();
    }

    private class StartLauncherTask implements Callable<Boolean> {

        private int cType;

        StartLauncherTask(int cType) {
            this.cType = cType;
        }

        public Boolean call() throws Exception {
            // Stored in the servlet field so destroy can reach the launcher.
            esbLauncher = new ContainerLauncher(this.cType);
            esbLauncher.start();
            return true;
        }

    }
}
