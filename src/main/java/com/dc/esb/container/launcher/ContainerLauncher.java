/*
 * Boots an ESB container in a fixed order: an optional in-memory queue listener, then the domain,
 * then consumer and/or provider message listeners chosen by bits of the mode value. The domain
 * step starts the admin service listener, runs preloading, marks the manager ready when
 * esb.management is true, and loads protocol configuration and mappings for every registered
 * manager. Consumer and Provider each configure a ConsumerClient, instantiate the service handler
 * class named in configuration and start a provider listener on an executor. Most failures are
 * printed and startup continues; a ConfigException from the domain stops start before any listener
 * opens and before the timestamp is set.
 */
package com.dc.esb.container.launcher;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.preload.PreLoaderManager;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.router.noroutermode.ConsumerClientFactory;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IServiceHandler;
import com.renribex.interfaces.esb.client.MemoryRouterIServiceHandler;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ContainerLauncher implements Runnable {

    private MyLog log = MyLogHelper.getFactory().getLog(ContainerLauncher.class);

    /**
     * Static, so it is shared by all launchers; it stays 0 until some start() gets past the domain
     * step, then holds the epoch millis at which start finished.
     */
    private static long startedFinishTimeStamp = 0;
    /**
     * esb.management = true
     */
    private String esb_management;
    /**
     * started when mode & 1 == 1
     */
    private Consumer consumer;
    /**
     * started when mode & 2 == 2
     */
    private Provider provider;
    /**
     * always started
     */
    private Domain domain;

    /**
     * 启动的模式，1-启动消费者，2-启动提供者
     */
    private int mode;

    /**
     * The mode is a bit mask: 1 starts the consumer side, 2 the provider side, 3 both, and with 0
     * only the domain starts.
     */
    public ContainerLauncher(int mode) {
        this.mode = mode;
    }

    /**
     * Order matters: the integrated memory queue listener comes before the domain, and the domain
     * (admin listener, preload, protocols) is fully up before any consumer or provider listener
     * opens.
     */
    public void start() {
        System.out.println("-->\tStarting ESB domain...");
        // Read here, before the Domain is created, because Domain.start consults this field to
        // decide whether the management component is marked ready.
        esb_management = ESBConfig.getConfig().getProperty("esb.management");
        if (log.isDebugEnabled()) {
            log.info("esb_management :" + esb_management);
        }
        // 内部集成消息队列先行
        boolean integrated = "true".equals(System.getProperty("com.dc.inout.integrated"));
        // Enabled only when the JVM system property com.dc.inout.integrated is exactly "true",
        // compared case-sensitively.
        if (integrated) {
            startMemeoryQueueListener();
        }
        domain = new Domain();
        // A ConfigException aborts the whole start, so no consumer or provider listener opens and
        // getStartedTimeStamp keeps returning 0.
        try {
            domain.start();
        } catch (ConfigException e1) {
            e1.printStackTrace();
            return;
        }
        System.out.println("-->\tStart ESB domain successfully!");

        // Example: mode 3 gives 3 & 1 == 1 and 3 & 2 == 2, so both sides start; mode 2 gives 2 & 1
        // == 0, so only the provider starts.
        if ((mode & 1) == 1) {
            consumer = new Consumer();
            // A consumer failure is printed but does not stop the provider from starting or the
            // timestamp from being set.
            try {
                consumer.start(mode);
            } catch (ContainerLauncherException e) {
                e.printStackTrace();
            }
        }

        if ((mode & 2) == 2) {
            provider = new Provider();
            try {
                provider.start(mode);
            } catch (ContainerLauncherException e) {
                e.printStackTrace();
            }
        }
        // Set even when the consumer or provider failed, because their exceptions were already
        // caught above.
        startedFinishTimeStamp = System.currentTimeMillis();
        System.out.println("-->\tESB Container is started sucessfully!");
    }

    public static long getStartedTimeStamp() {
        return startedFinishTimeStamp;
    }

    /**
     * The class name comes from the property com.renribex.esb.memoryrouter.invoker. Any failure,
     * including a missing name, is printed, and the success message below is printed anyway.
     */
    private void startMemeoryQueueListener() {
        System.out.println("-->\tIN/OUT integrated mode is open.");
        MemoryRouterIServiceHandler dispatcher = null;
        String _dispatcher = ESBConfig.getConfig().getProperty("com.renribex.esb.memoryrouter.invoker");
        try {
            // Reflective no-arg instantiation; if it throws, the next two lines are skipped, so no
            // listener is registered on the memory queue.
            dispatcher = (MemoryRouterIServiceHandler) Class.forName(_dispatcher).newInstance();
            /**
             * 获得消息队列的实现实例
             */
            ConsumerClient client = ConsumerClientFactory.getConsumerClient();
            // The memory router handler is registered with no executor and no message selector.
            client.startProviderListener(dispatcher, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("-->\tListener on memeory queue is established");
    }


    /**
     * Inner class so it can read the enclosing launcher's esb_management, which start() fills in
     * before creating the Domain.
     */
    public class Domain {

        public Domain() {
        }

        /**
         * Steps run in order: admin listener, preload, optional management readiness, then
         * protocol loading; a ConfigException raised before initProtocol leaves protocols
         * unloaded.
         */
        public void start() throws ConfigException {
            startManagement();
            //装载预加载的数据
            PreLoaderManager manager = PreLoaderManager.getInstance();
            manager.startLoading();

            // Compared case-insensitively, so TRUE or True also enable management; a missing
            // property leaves it disabled.
            if ("true".equalsIgnoreCase(esb_management)) {
                IManageComponent manager1 = ManagerFactory.getManager();
                manager1.setReady(true);
                startCommandProcess();
            }
            initProtocol();
        }

        /**
         * Local configuration loads first, then each per-project manager from
         * ProtocolManagerContainer. Config and mapping loading sit in separate try blocks so a
         * failure in one does not skip the other, but a failure inside a loop skips the managers
         * after it in that list.
         */
        private void initProtocol() {
            try {
                ProtocolConfigManager.getInstance().loadFromLocal();
                List<ProtocolConfigManager> list = ProtocolManagerContainer.getInstance().getProtocolConfigManager();
                for (ProtocolConfigManager manager : list) {
                    manager.loadProjectFromLocal();
                }
            } catch (ConfigException e) {
                e.printStackTrace();
            }
            try {
                ProtocolMappingManager.getInstance().loadFromLocal();
                List<ProtocolMappingManager> list = ProtocolManagerContainer.getInstance().getProtocolMappingManager();
                for (ProtocolMappingManager manager : list) {
                    manager.loadProjectFromLocal();
                }
            } catch (ConfigException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only startAdminListener does work here; the rest is info logging around it.
         */
        public void startManagement() {
            // 启动容器的监听处理程序

            if (log.isInfoEnabled())
                log.info("开始启动命名监听处理！");
            startAdminListener();
            if (log.isInfoEnabled()) {
                log.info("启动命名监听处理结束！");
                log.info("开始启动管理监控命令处理器！");
            }
            if (log.isInfoEnabled())
                log.info("启动启动管理监控命令处理器！");
        }

        /**
         * Starts a provider listener that receives only messages addressed to this client's
         * location, using the same handler class property as the consumer side.
         */
        private void startAdminListener() {
            IServiceHandler handler = null;
            String handerImplName = ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");
            // Stays empty if reading the client location fails, which in turn leaves the message
            // selector empty below.
            String location = "";
            try {
                location = ClientConfig.getInstance().getLocation();
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (SAXException e2) {
                e2.printStackTrace();
            } catch (ParserConfigurationException e2) {
                e2.printStackTrace();
            }

            // A missing class name is logged, and the listener below is still started with a null
            // handler.
            if (handerImplName == null) {
                log.error("There is no implement class configuration for serviceHander");
            } else {

                try {
                    handler = (IServiceHandler) Class.forName(handerImplName).newInstance();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            ConsumerClient listener = ConsumerClient.getInstance();
            IClientConfig cf = null;
            try {
                cf = ClientConfig.getInstance();
                String messageSelector = "";
                // Example: location node1 yields the selector MXSD_DISTINCT_TO='node1'; an empty
                // location keeps an empty selector.
                if (!location.equals("")) {
                    messageSelector = "MXSD_DISTINCT_TO='" + location + "'";
                    if (log.isInfoEnabled())
                        log.info("MessageSelector for client " + location + "is " + messageSelector);
                }
                listener.setConfig(cf);
                // The pool name carries the location, e.g.
                // pool-RouterConsumerListenerHandler-node1.
                listener.startProviderListener(handler, ESBConfig.createThreadPool("pool-RouterConsumerListenerHandler-" + location), messageSelector);
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (SAXException e1) {
                e1.printStackTrace();
            } catch (ParserConfigurationException e1) {
                e1.printStackTrace();
            } catch (JMSException e) {
                e.printStackTrace();
            } catch (UnknowServiceException e) {
                e.printStackTrace();
            } catch (NamingException e) {
                e.printStackTrace();
            }

        }

        private void startCommandProcess() {

            ManagerFactory.getManager();

            Properties appHeaders = new Properties(); // 消息头

            appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
            appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "LOAD_CONTAINER");
            try {
                ClientConfig.getInstance();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }

        }

    }

    public void stop() {
    }

    /**
     * Lets the launcher be handed to a Thread or executor; start then runs on that thread.
     */
    @Override
    public void run() {
        start();
    }

    /**
     * Started when mode bit 1 is set; unlike the admin listener it uses no message selector and
     * reports configuration or JMS errors as ContainerLauncherException.
     */
    public class Consumer {
        public Consumer() {
        }

        public void start(int mode) throws ContainerLauncherException {
            startConsumerListener();
            System.out.println("-->\tMessage listeners for IN container are established.");
        }

        /**
         * Configuration errors are rethrown wrapped, so the listener is never started without its
         * config.
         */
        private void startConsumerListener() throws ContainerLauncherException {
            ConsumerClient listener = ConsumerClient.getInstance();
            try {
                listener.setConfig(ClientConfig.getInstance());
            } catch (IOException e) {
                throw new ContainerLauncherException(e);
            } catch (SAXException e) {
                throw new ContainerLauncherException(e);
            } catch (ParserConfigurationException e) {
                throw new ContainerLauncherException(e);
            }
            IServiceHandler hander = null;
            String handerImplName = ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");
            // With no handler class configured, no listener is started and no error is raised.
            if (handerImplName != null) {
                // If instantiation fails, the error is printed and the listener starts with a null
                // handler.
                try {
                    Class clazz = Class.forName(handerImplName);
                    hander = (IServiceHandler) clazz.newInstance();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // An executor already set on the client is reused; otherwise a fixed pool is built
                // here.
                Executor executor = listener.getExecutor();
                if (executor == null) {
                    // Node type 2 names the pool out; any other node type names it in.
                    String location = ESBConfig.getConfig().getNodeType() == 2 ? "out" : "in";
                    // thread_pool_size must parse as a decimal int; otherwise Integer.parseInt
                    // throws NumberFormatException, which is not caught and leaves start()
                    // uncaught.
                    executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(
                            Integer.parseInt(ESBConfig.getConfig().getProperty("thread_pool_size")),
                            new ThreadFactory() {
                                ThreadGroup tg = new ThreadGroup("pool-RouterConsumerListenerHandler-" + location);
                                int count = 0;

                                @Override
                                public Thread newThread(Runnable r) {
                                    // Threads are numbered per factory:
                                    // pool-RouterConsumerListenerHandler-in0, then in1, and so on.
                                    return new Thread(tg, r, "pool-RouterConsumerListenerHandler-" + location + count++);
                                }
                            });
                }
                try {
                    listener.startProviderListener(hander, executor, null);
                } catch (JMSException e) {
                    throw new ContainerLauncherException(e);
                } catch (UnknowServiceException e) {
                    throw new ContainerLauncherException(e);
                } catch (NamingException e) {
                    throw new ContainerLauncherException(e);
                }
            }
        }

        public void stop(int mode) {
        }
    }

    /**
     * Started when mode bit 2 is set; it mirrors Consumer except that a missing executor comes
     * from ESBConfig.createThreadPool rather than a locally built fixed pool.
     */
    public class Provider {
        public Provider() {
        }

        public void start(int mode) throws ContainerLauncherException {
            startProviderListener();
            System.out.println("-->\tMessage listeners for OUT Container are established.");
        }

        private void startProviderListener() throws ContainerLauncherException {
            ConsumerClient listener = ConsumerClient.getInstance();
            try {
                listener.setConfig(ClientConfig.getInstance());
            } catch (IOException e) {
                throw new ContainerLauncherException(e);
            } catch (SAXException e) {
                throw new ContainerLauncherException(e);
            } catch (ParserConfigurationException e) {
                throw new ContainerLauncherException(e);
            }
            IServiceHandler hander = null;
            String handerImplName = ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");
            if (handerImplName != null) {
                try {
                    Class clazz = Class.forName(handerImplName);
                    hander = (IServiceHandler) clazz.newInstance();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                Executor executor = listener.getExecutor();
                if (executor == null) {
                    String location = ESBConfig.getConfig().getNodeType() == 2 ? "out" : "in";
                    executor = ESBConfig.createThreadPool("pool-RouterConsumerListenerHandler-" + location);
                }
                try {
                    listener.startProviderListener(hander, executor, null);
                } catch (JMSException e) {
                    throw new ContainerLauncherException(e);
                } catch (UnknowServiceException e) {
                    throw new ContainerLauncherException(e);
                } catch (NamingException e) {
                    throw new ContainerLauncherException(e);
                }
            }
        }
    }

}
