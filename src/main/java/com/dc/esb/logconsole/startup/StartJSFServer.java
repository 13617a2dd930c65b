/*
 * Runs as a servlet whose init brings the log console's back end up. It opens the database
 * connection, gets the component manager and the ConsumerClient singleton, and starts a provider
 * listener with a handler created by reflection and a message selector built from the client
 * location. The listener and default-node steps share one try block, so a failure there is logged
 * but init still finishes. Init then records the start time and launches CheckFile, which loads
 * backup log files from a temp folder into MongoDB storage. doGet starts a detection for a node
 * location passed in the request.
 */
package com.dc.esb.logconsole.startup;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.handler.impl.MongoDBLogStorage;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.DetectorSvc;
import com.dc.esb.monitor.view.configMng.nodeMng.DefaultNodeConfig;
import com.dc.esb.monitor.view.monitor.log.logSysConfig.BakLibConfigDBUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class StartJSFServer extends HttpServlet
{
	private static final long	serialVersionUID	= 1L;

	private static final MyLog	log					= MyLogHelper.getFactory().getLog(StartJSFServer.class);

	/**
	 * Static, so every instance of this servlet shares it; init fills it from
	 * ESBConfig.getConfig().
	 */
	private static ESBConfig	adminConfig;
	private int					sleepTime			= 10000;

	@SuppressWarnings("unused")
	private ConsumerClient		listener;

	@SuppressWarnings("unused")
	private IManageComponent	manager;

	/**
	 * Failures between getting the client config and setting the default node are caught as
	 * Throwable, so the start time and the CheckFile thread are reached whatever happens in that
	 * block.
	 */
	public void init() throws ServletException
	{
		super.init();
		// Runs first, so the connection setup comes before the listener, the default-node step and
		// the database query made by CheckFile.
		loadDBTemplate();
		this.manager = initManager();
		listener = ConsumerClient.getInstance();

		if (log.isInfoEnabled())
		{
			log.info("应用开始启动...");
		}
		System.out.println("应用开始启动...");
		adminConfig = ESBConfig.getConfig();
		if (adminConfig.getSleepTime() == 0)
			this.sleepTime = adminConfig.getSleepTime();
		ClientConfig ccf = null;
		try
		{
			// The client config is given to the listener before the listener is started further
			// down this block.
			ccf = (ClientConfig) ClientConfig.getInstance();
			listener.setConfig(ccf);
			IServiceHandler handler = null;
			// The handler class name comes from this configuration key; if the key is absent,
			// handler stays null and is still passed to startProviderListener.
			String handerImplName = ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");
			if (handerImplName == null)
				log.error("There is no implement class configuration for serviceHander");
			else
			{
				try
				{
					// Needs a public no-argument constructor; any failure is only printed, leaving
					// handler null.
					handler = (IServiceHandler) Class.forName(handerImplName).newInstance();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}

			String location = "";
			try
			{
				// ClientConfig.getInstance() is called again here because this call declares the
				// three checked exceptions caught below; on any of them the location keeps its
				// initial value.
				location = ClientConfig.getInstance().getLocation();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			String messageSelector = "";
			if (!location.equals(""))
			{
				// For a location N1 the selector becomes MXSD_DISTINCT_TO='N1'. With no location
				// the listener is started without a filter.
				messageSelector = "MXSD_DISTINCT_TO='" + location + "'";
				if (log.isDebugEnabled())
					log.debug("MessageSelector for AdminServer " + location + "is " + messageSelector);
			}
			// The listener receives its own thread pool, named so that its threads can be told
			// apart.
			listener.startProviderListener(handler, ESBConfig.createThreadPool("pool-logconsole-ProviderListener"), messageSelector);

			DefaultNodeConfig dnf = DefaultNodeConfig.getInstance();
			// The outcome of init() is only logged; a failed default node does not stop startup.
			if (dnf.init())
			{
				if (log.isInfoEnabled())
				{
					log.info("设置默认节点 " + dnf.getLocations() + "成功");
				}
			}
			else
			{
				if (log.isErrorEnabled())
				{
					log.error("设置默认节点失败");
				}
			}

		}
		catch (Throwable th)
		{
			// Logs with the stack trace and also prints the message to stderr; init then goes on
			// to completion instead of failing.
			if (log.isErrorEnabled())
			{
				log.error("应用启动失败:" + th.getMessage(), th);
			}
			System.err.println("应用服务启动失败:" + th.getMessage());
		}
		if (log.isInfoEnabled())
		{
			log.info("应用启动完成");
		}
		System.out.println("应用启动完成");

		// Written to a static field of a different class with the same simple name, hence the
		// fully qualified name; it is set even when listener startup failed.
		com.dc.esb.monitor.impls.StartJSFServer.startTime = System.currentTimeMillis();

		// Started last, on its own thread, so loading the stored files does not hold up servlet
		// init.
		new CheckFile().start();
	}

	private void loadDBTemplate()
	{
		DBConnection.init();
	}

	/**
	 * Stores the manager in the field and also returns it, so the assignment in init writes the
	 * same value again.
	 */
	private IManageComponent initManager()
	{
		this.manager = ManagerFactory.getManager();
		return manager;
	}

	@SuppressWarnings("unused")
	private void loadInvoker(IManageComponent manager)
	{
		Properties prop = new Properties();
		FileInputStream fis = null;

		try
		{
			File cfgFile = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "conf", "invokers.properties");
			if (cfgFile.isFile() && cfgFile.exists())
			{
				if (log.isInfoEnabled())
				{
					log.info("Invokers加载路经:" + cfgFile.getAbsolutePath());
				}
			}
			else
			{
				if (log.isErrorEnabled())
				{
					log.error("无法加载Invokers,配置文件无效:" + cfgFile);
				}
				System.err.println("无法加载Invokers,配置文件无效:" + cfgFile);
			}
			fis = new FileInputStream(cfgFile);
			prop.load(fis);
			Iterator<?> it = prop.keySet().iterator();
			while (it.hasNext())
			{
				String cmdName = (String) it.next();
				ICompInvoker invoker = initInvoker(prop.getProperty(cmdName));
				if (invoker != null)
				{
					manager.addInvoker(cmdName, invoker);
					if (log.isDebugEnabled())
					{
						log.debug("添加命令处理器 [" + cmdName + "]-" + prop.getProperty(cmdName));
					}
				}
				else
				{
					if (log.isWarnEnabled())
					{
						log.warn("添加命令处理器 失败 [" + cmdName + "]-" + prop.getProperty(cmdName));
					}
					System.err.println("添加命令处理器 失败 [" + cmdName + "]-" + prop.getProperty(cmdName));
				}
			}
		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * @throws IOException
	 * @throws ServletException
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Does nothing until init has set the manager, and writes nothing to the response.
		if (manager != null)
		{
			String loc = req.getParameter("location");
			String cmd = req.getParameter("cmd");
			if (loc != null && !"".equals(loc))
			{
				// The cmd parameter may be null; detection only runs when a non-blank location is
				// given.
				DetectorSvc svc = new DetectorSvc();
				svc.detect(loc, cmd);
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ICompInvoker initInvoker(String property)
	{
		try
		{
			this.getClass();
			Class.forName(property);
			this.getClass();
			return (ICompInvoker) Class.forName(property).newInstance();
		}
		catch (Exception e)
		{
			if (log.isWarnEnabled())
			{
				log.warn("加载命令处理器失败:" + property, e);
			}
			System.err.println("加载命令处理器失败:" + property + " " + e.getMessage());
			return null;
		}
	}

	class CheckFile extends Thread
	{
		@Override
		public void run()
		{
			// Keeps its initial value when the query fails or when no row is named
			// bak_log_save_path.
			String libraryAddr = "";
			String sql = "getBakLibConfig";
			try
			{
				// Runs the statement named getBakLibConfig with no parameters; each row is a map
				// that holds a paramname and a paramvalue.
				List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, new HashMap<String, Object>()));
				for (Map<String, String> item : result)
				{
					// 检索参数备份文件地址
					if (item.get("paramname").equals("bak_log_save_path"))
					{
						// The stored value goes through BakLibConfigDBUtil.decode before use; if
						// several rows match, the last one wins.
						libraryAddr = BakLibConfigDBUtil.decode(item.get("paramvalue"));

					}
				}
			}
			catch (DBException e)
			{
				e.printStackTrace();
			}

			// Files are read from the temp/temp folder under the backup path.
			String backLibTemp = libraryAddr + File.separator + "temp/temp";
			File file = new File(backLibTemp);
			String[] fileArr = file.list();
			// File.list returns null when the path is not a directory, so a missing folder ends
			// the thread the same way an empty one does.
			if (null == fileArr || fileArr.length <= 0)
				return;
			MongoDBLogStorage mds = new MongoDBLogStorage();
			List<String> fileList = new ArrayList<String>();
			// 过滤掉文件名含Index的索引文件
			for (String fileString : fileArr)
			{
				// Any name that contains Index is left out before storing.
				if (fileString.indexOf("Index") >= 0)
					continue;
				fileList.add(fileString);
			}
			for (String temp : fileList)
			{
				String path = backLibTemp + File.separator + temp;
				System.out.println("正在存储" + temp + "...");
				// The test is indexOf > 0, so a name like log_business_1 goes to business, while a
				// name that begins with business (index 0) is stored as platform.
				if (temp.indexOf("business") > 0)
				{
					mds.store(new File(path), "business");
				}
				else
				{
					mds.store(new File(path), "platform");
				}
			}
		}
	}
}
