/*
 * Boots and shuts down the flow-control server through a singleton Runnable. start runs on
 * whatever thread executes this Runnable. It applies an optional root path to TokenServerConfig
 * and schedules the token manager callback on a daemon timer. It then starts the JMS connector,
 * launches the token socket server on its own thread, and starts the ServerListener with a
 * pulse-monitor timer. Finally it schedules the primary/backup validation and checks the license,
 * exiting the JVM on codes -1 or -5. closeSocketServer stops the socket server, the connector and
 * the ServerListener.
 */
package com.dc.esb.flowcontrol.impl;

import com.bis.impls.license.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.interfaces.ITokenManageDispatch;
import com.dc.esb.flowcontrol.interfaces.ITokenServerConfig;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.PulseMonitorTask;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.connect.ServerListener;

import java.io.IOException;
import java.util.Timer;

public class FlowControlManager implements Runnable {
    private MyLog log = MyLogHelper.getFactory().getLog(FlowControlManager.class);
    private static FlowControlManager manager;

    private ITokenManageDispatch dispatch = TokenManageDispatchImp.getInstance();
    private String rootPath;
    private TokenSocketServerImp socketServer = null;
    private FlowControlConnector connector = null;

    private FlowControlManager() {
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static FlowControlManager getInstance() {
        if (manager == null) {
            manager = new FlowControlManager();
        }
        return manager;
    }

    public ITokenManageDispatch getIManageDispatch() {
        return dispatch;
    }
    
   /**
    * Must be set before run to take effect, because start reads it only once during startup.
    */
   public void setRootPath(String rootPath) {
       this.rootPath = rootPath;
   }
    
    private void start() {
        if (log.isInfoEnabled()) {
            log.info("FlowControlManager start");
        }
        System.out.println("流控服务器开始启动...");
        if (log.isDebugEnabled()) {
            log.debug("init TokenConfig ");
        }
        System.out.println("init TokenConfig");
        // A null root leaves TokenServerConfig's root unchanged.
        if (rootPath != null) {
            TokenServerConfig.setRoot(rootPath);
        }
        
        ITokenServerConfig config = TokenServerConfig.getConfig();
        // Daemon timer, so it does not keep the JVM alive; the validation task is scheduled on it
        // later.
        Timer timer = new Timer(true);
        long period = TokenServerConfig.getConfig().getTokenCallbackPeriod();
        // A delay of 0 runs the token callback at once, then every period milliseconds.
        timer.schedule(TokenServerContainerFactory.getInstance().getTokenServerContainer().getTokenManager(),
            0, period);
        if (log.isDebugEnabled()) {
            log.debug("初始化流控服务器调度器 ");
        }
        System.out.println("初始化流控服务器调度器 ");
        if (log.isDebugEnabled()) {
            log.debug("启动流控服务器AdminServ JMS监听");
        }
        System.out.println("启动流控服务器AdminServ JMS监听");
        connector = new FlowControlConnector();
        connector.run();
        if (log.isDebugEnabled()) {
            log.debug("初始化流控服务器的令牌容器");
        }
        System.out.println("初始化流控服务器的令牌容器");
        if (log.isDebugEnabled()) {
            log.debug("启动流控服务器SocketServer监听");
        }
        System.out.println("启动流控服务器SocketServer监听");
        // Returns immediately because the socket server runs on a new thread, so the following
        // steps do not wait for it.
        runSocketServer();
		try {
		    ServerListener.getInstance().start();
		    System.out.println("ServerListener监听启动成功! ");
		    long pulseIntevalTime = config.getPulseIntervalTime();
			Timer timerPulse = new Timer(true);
			// First pulse after 1000 ms, then every pulseIntevalTime ms; if ServerListener fails
			// to start, the IOException skips this scheduling.
			timerPulse.schedule(new PulseMonitorTask(pulseIntevalTime), 1000L, pulseIntevalTime);
			System.out.println("脉冲服务线程启动成功! ");
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("ServerListener监听启动失败! ");
		}
        
        // Validation first runs after 1 ms on the same timer as the token callback, so both tasks
        // share that timer's single thread.
        timer.schedule(new MainServerValidateClient(), 1, config
            .getMainServerValiPeriod()); 
        if (log.isInfoEnabled()) {
            log.info("FlowControlManager end ");
        }
        // The license check runs last, after all listeners are started; any code other than -1 or
        // -5 counts as success.
        int ret = DataFactory.check();
        if(ret == -1 || ret == -5){
        	System.err.println("--------------------License验证失败--------------------");
            System.exit(1);
        } else{
        	System.out.println("--------------------License验证成功--------------------");
        }
        System.out.println("流控服务器开始启动完成! ");
    }
   
    public void runSocketServer() {
        new Thread(new Runnable() {
            public void run() {
                // Closes any earlier server first, so repeated calls replace the server instead of
                // adding another.
                if (socketServer != null) {
                    socketServer.close();
                    socketServer = null;
                }
                socketServer = new TokenSocketServerImp();
                socketServer.setManageDispatch(dispatch);
                try {
                    socketServer.execute();
                } catch (IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error(e.getMessage(), e);
                    }
                }

            }
        }).start();
    }
      
    public void closeSocketServer() {
        if (socketServer != null) {
            socketServer.close();
            socketServer = null;
        }
        if(connector!=null){
        	connector.close();
        	connector = null;
        }

		// The ServerListener is stopped only if it reports started.
		if(ServerListener.getInstance().isStart()){
			ServerListener.getInstance().stop();
		}

    }

    public void run() {
        start();
    }
}
