/*
 * Servlet that starts the ESB monitoring service when the container initialises it and runs node
 * detection on GET requests. init works in a fixed order: database connection setup, ESB
 * preloading, fetching the manager and consumer client, and a license check. It then starts the
 * provider listener with a handler class named in the ESB config, sets up the default node, runs a
 * second license check and records startTime. Failures in the listener and node setup are logged
 * and printed but do not stop start-up, while a failed license check ends the JVM.
 */
package com.dc.esb.monitor.impls;

import com.bis.impls.license.DataFactory;
import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.preload.PreLoaderManager;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.DetectorSvc;
import com.dc.esb.monitor.view.configMng.nodeMng.DefaultNodeConfig;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StartJSFServer extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	private static final MyLog log = MyLogHelper.getFactory().getLog(StartJSFServer.class); 
	private ConsumerClient listener;
	private IManageComponent manager;
	/**
	 * Holds Long.MAX_VALUE until init reaches its last step, which runs only after both license
	 * checks have passed; it then holds the start time in milliseconds.
	 */
	public static long startTime = Long.MAX_VALUE;
	
	@Override
	public void init() throws ServletException {
		super.init();
		loadDBTemplate();
		
		//开启esb框架。。。
		try {
			PreLoaderManager.getInstance().startLoading();
		} catch (ConfigException e1) {
			e1.printStackTrace();
		}
		
		manager = initManager();
		listener = ConsumerClient.getInstance();
		
		if(log.isInfoEnabled())
			log.info("ESB管理监控开始启动...");

		System.out.println("ESB管理监控开始启动...");
		
		int ret = DataFactory.check();
		// The first check exits on -1 or -5; the second check, after start-up, exits only on -1.
		if(ret==-1||ret==-5){
			System.err.println("--------------------License验证失败--------------------");
			System.exit(1);
		}else{
			System.out.println("--------------------License验证成功--------------------");	
		}
		ClientConfig ccf = null;
		try {
			ccf = (ClientConfig) ClientConfig.getInstance();

			listener.setConfig(ccf);
			IServiceHandler handler = null;
			
			String handerImplName = ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");
			// If the handler class is missing or cannot be loaded, handler stays null and the
			// listener is still started with it.
			if(handerImplName==null){
				log.error("There is no implement class configuration for serviceHander");
			}else{
				try {
					handler = (IServiceHandler) Class.forName(handerImplName).newInstance();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
			listener.startProviderListener(handler, ESBConfig.createThreadPool("pool-StartJSFServer-ProviderListener"), null);
			//配置默认节点
			DefaultNodeConfig dnf = DefaultNodeConfig.getInstance();
			if(dnf.init()){
				if(log.isInfoEnabled())
					log.info("设置默认节点 " +dnf.getLocations()+"成功");
			}else{
				if(log.isErrorEnabled())
					log.error("设置默认节点失败");
			}
		} catch (Throwable th) {
			if(log.isErrorEnabled()){
				log.error("管理监控服务启动失败:" + th.getMessage(), th);
			}
			System.err.println("ESB管理监控服务启动失败:" + th.getMessage());
		}
		// Rechecks the license after the listener has started; any result other than -1 is
		// reported as success.
		ret = DataFactory.check();
		if(ret==-1){
			System.err.println("--------------------License验证失败--------------------");
			System.exit(1);
		}else{
			System.out.println("--------------------License验证成功--------------------");	
		}
		
		if(log.isInfoEnabled())
			log.info("ESB管理监控启动完成");
		System.out.println("ESB管理监控启动完成");
		startTime = System.currentTimeMillis();
	}

	private void loadDBTemplate() {
		DBConnection.init();
	}

	private IManageComponent initManager() {
		manager = ManagerFactory.getManager();
		return manager;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Requests with a missing or empty location do nothing. Detection runs only after the
		// manager has been obtained.
		if(manager != null){
			// cmd may be null; it is passed to the detector as it is.
			String loc = req.getParameter("location");
			String cmd = req .getParameter("cmd");
			if(loc==null||"".equals(loc)) return;
			DetectorSvc svc = new DetectorSvc();
			svc.detect(loc, cmd);
		}
	}
}
