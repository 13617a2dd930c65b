/*
 * Boots one or more named applications inside this JVM, or sends a stop request to an instance
 * that is already running. On start, init checks a local database port and starts a server there
 * if nothing answers. It then reads application definitions from applications.xml into launchers
 * and class-path settings from env.properties, opens the command port and schedules a daily
 * CheckLicense task. start runs each chosen application's boot class on its own thread through
 * MainRunnable, using a loader built by getClassLoader, and pauses between launches. The static
 * fields are filled in that order, so getClassLoader and checkMultiApps depend on init having run
 * first.
 */
package com.dc.esb.logconsole.startup;

import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.startup.standalone.CommandRunnable;
import com.dc.esb.util.NetworkServerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ESB服务启动类
 * 
 */

public class LogConsoleStartup {
	/**
	 * Maps each application name to its LauncherUnit in applications.xml order, and that order is
	 * the start order for ALL. A repeated name overwrites the earlier entry but keeps its first
	 * position.
	 */
	static LinkedHashMap<String, LauncherUnit> launchers = new LinkedHashMap<String, LauncherUnit>();
	static String deploy_path = null;
	static String config_root_path = null;
	static String app = null;
	/**
	 * Copy of the launcher names, taken after loading; checkMultiApps validates arguments against
	 * it.
	 */
	static Set<String> apps = new HashSet<String>();
	/**
	 * Maps an App category to the boot class run for it. Both known categories map to the Tomcat
	 * Bootstrap class, and any other category yields a null class name.
	 */
	static Map<String, String> defaultTypes = new HashMap<String, String>();
	
	static String applicationsXML = "/bin/applications.xml";		//定义applications.xml文件位置
	static String envProperties = "/bin/env.properties";			//定义env.properties文件位置
	/**
	 * Pause in milliseconds after each launch. env.properties may override it in whole seconds, so
	 * sleeptime=5 gives 5000.
	 */
	static int sleeptime = 10000;
	static Object waitLock = new Object();
	/**
	 * Parent loader for applications outside the two Tomcat categories, built from commonURLs on
	 * first need and then reused.
	 */
	static ClassLoader commonCL = null;
	/**
	 * An entry starting with this token has the token replaced with deploy_path by
	 * appendClassLoader.
	 */
	final static String deploy_path_para = "${DEPLOY_PATH}";
	static int derbyPort = 1528;
	
	/**
	 * Both arrays are filled by loadEnvironment. commonURLs leaves out any entry whose path also
	 * appears among the application URLs.
	 */
	static URL[] commonURLs = null;
	static URL[] appURLs = null;

	static {
		// Runs when the class loads, before main, so a missing deploy path exits with status 1
		// even for STOP.
		deploy_path = System.getProperty("com.dc.esb.deploy_path");
		// A non-numeric port property throws NumberFormatException here, which fails class
		// initialisation.
		derbyPort = Integer.valueOf(System.getProperty("com.dc.esb.derby.port","1528"));
		if(deploy_path == null)
		{
			System.err.println("Please set system property 'com.dc.esb.deploy_path'");
			System.exit(1);
		}
		defaultTypes.put("LOGANALYSIS", "org.apache.catalina.startup.Bootstrap");
		defaultTypes.put("DUALCONSOLE", "org.apache.catalina.startup.Bootstrap");
	}
	
	private static void init()
	{
		// Order matters here: applications must be loaded before apps is copied, and
		// loadEnvironment must set the URL arrays before getClassLoader is used.
		config_root_path = deploy_path + File.separator + "configs";
		Socket client = null;
		// A successful connect means something already listens on derbyPort, so no server is
		// started. Any exception, such as a refused connection, starts one.
		try {
            client = new Socket("localhost", derbyPort);
            System.out.println("--------------------derby服务器已经启动!--------------------");
            client.close();
        } catch (Exception e) {
            System.out.println("--------------------开始启动derby服务器--------------------");
			PrintWriter pw = new PrintWriter(System.out,true);
			NetworkServerUtil dbserver = new NetworkServerUtil(derbyPort,pw);
			dbserver.start();
		    System.out.println("--------------------结束启动derby服务器--------------------");
        }
		
		loadApplications();
		loadEnvironment();
		
		apps.addAll(launchers.keySet());
		
		try 
		{
			//启动远程管理端口
			startCommandor();
		} 
		catch (IOException e) 
		{
			System.err.println("--> Start command port failed!");
			e.printStackTrace();
			System.exit(1);
		}
		// One day in milliseconds is 24*60*60*1000 = 86,400,000. The first check runs after one
		// second on a daemon timer, so the timer does not keep the JVM alive.
		long period = 24 * 60 * 60 * 1000;
		Timer timerPulse = new Timer(true);
		timerPulse.schedule(new CheckLicense(),1000, period);
	}
	
	private static void startCommandor() throws IOException
	{
		// A missing, empty or non-integer esb.command.port becomes an IOException, which init
		// reports before exiting. The listener then runs on a new thread.
		String cmdPort = null;
		cmdPort = System.getProperty("esb.command.port");
		if(cmdPort == null || cmdPort.length() == 0)
		{
			throw new IOException("System property 'esb.command.port' is not set!");
		}
			
		int port = -1;
		try
		{
			port = Integer.parseInt(cmdPort);
		}
		catch(Exception e)
		{
			throw new IOException("System property 'esb.command.port' is not a proper Integer");
		}
		
		CommandRunnable cr = new CommandRunnable(port);
		(new Thread(cr)).start();
	}
	
	private static void start(String[] args) throws Exception
	{
		// With one argument this starts that application, or every loaded one for ALL. Several
		// arguments must be known names with no repeats. Before each loader is built,
		// com.dc.install_path is set to configs/<configpath> under the deploy path. That property
		// is global, so the next launch overwrites it.
		init();
		//单个启动参数
		if(args.length == 1)
		{
			app = args[0];
			String launcher = "";
			// An unknown name other than ALL exits with status 1.
			if(null == app || !launchers.containsKey(app))
			{
				if(!"ALL".equals(app))
				{
					System.err.println("Invalid start type");
					System.exit(1);
				}
			}
			else
				launcher = launchers.get(app).classname;
			
			System.out.println("Ready to start ESB "+ app + "  ......");
			System.out.println("\t-->Deploy path is " + deploy_path);
			System.out.println("\t-->Config root path is " + config_root_path);
			System.out.println("\t-->Application is "+ app);
			try
			{
				if("ALL".equals(app))
				{
					// Launches in applications.xml order and sleeps sleeptime after every launch,
					// including the last one.
					for(String appName : launchers.keySet())
					{
						String install_path = config_root_path + File.separator + launchers.get(appName).configpath;
						System.setProperty("com.dc.install_path", install_path);
						ClassLoader cl = getClassLoader(appName);
						// MainRunnable is loaded through the application's loader and built by
						// reflection, with its package-private constructor made accessible. The
						// same loader is passed in for the boot class.
						Class clz = cl.loadClass("com.dc.esb.logconsole.startup.MainRunnable");
						Constructor c = clz.getDeclaredConstructor(String.class,String.class,ClassLoader.class);
						c.setAccessible(true);
						MainRunnable se = (MainRunnable)c.newInstance(appName,launchers.get(appName).classname, cl);
						Thread thread = new Thread(se);
						thread.start();
						System.out.println("Waiting for " + (sleeptime/1000) + " sencods......");
						Thread.currentThread();
						Thread.sleep(sleeptime);
					}
				}
				else
				{
					String install_path = config_root_path + File.separator + launchers.get(app).configpath;
					System.setProperty("com.dc.install_path", install_path);
					ClassLoader cl = getClassLoader(app);
					Class clz = cl.loadClass("com.dc.esb.logconsole.startup.MainRunnable");
					Constructor c = clz.getDeclaredConstructor(String.class,String.class,ClassLoader.class);
					c.setAccessible(true);
					MainRunnable se = (MainRunnable)c.newInstance(app,launchers.get(app).classname, cl);
					Thread thread = new Thread(se);
					thread.start();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				System.exit(1);
			}
		}
		else // 多个启动参数
		{
			// Throws before anything is launched if any argument is unknown or repeated.
			checkMultiApps(args);
			
			System.out.println("Ready to start ESB " + app + " ......");
			System.out.println("\t-->Deploy path <" + deploy_path+ ">");
			System.out.println("\t-->Config root path <"+ config_root_path + ">");
			System.out.print("\t-->Application <");
			for(String arg : args)		
				System.out.print(arg + " ");
			System.out.println(">");
			
			// Unlike the single-argument path, a failure here propagates out of start instead of
			// exiting with status 1.
			for(String appName : args)
			{

				String install_path = config_root_path + File.separator + launchers.get(appName).configpath;
				System.setProperty("com.dc.install_path", install_path);

				Thread thread = new Thread(new MainRunnable(appName, launchers.get(appName).classname, getClassLoader(appName)));
				thread.start();
				
				Thread.currentThread();
				Thread.sleep(sleeptime);
			}
			
		}
		
	}
	
	private static void stop() throws UnknownHostException, IOException 
	{
		// Connects to the command port on the loopback address and writes the bytes of STOP. It
		// then shuts down output so the reader sees end of stream, and exits with status 0.
		// esb.command.port must hold an integer or parseInt throws.
		System.out.println("Stop the application...");
	
		//stop port
		int port = Integer.parseInt(System.getProperty("esb.command.port"));
		
		Socket socket = new Socket("127.0.0.1", port);  
	    OutputStream os = socket.getOutputStream();  
	    os.write("STOP".getBytes());  
	    
	    socket.shutdownOutput();  
	    socket.close();
	    
	    System.exit(0);
	}
	
	public static void main(String[] args) throws Exception
	{
		// No arguments exits with status 1. A first argument of STOP in any letter case stops the
		// instance, and anything else is treated as application names.
		if(args == null || args.length == 0)
			System.exit(1);
		if("STOP".equalsIgnoreCase(args[0]))			//调用stop函数
		{			System.out.println("Stop ESB applications...");
			stop();
			return;
		}
		else
		{
			start(args);
			return;
		}
	}


	private static void loadSharedQueue() {
		SharedQueueManager sqm = SharedQueueManager.getInstance();		
	}

	/**
	 * 加载环境变量文件
	 */
	private static void loadEnvironment() 
	{
		// Reads env.properties under the deploy path. A missing file or any error while loading
		// exits with status 1.
		File file = new File(deploy_path+envProperties);
		if(file.exists() && file.isFile()) 
        {
			Properties props = new Properties();
			FileInputStream fis = null;
		    try 
		    {
		    	fis = new FileInputStream(file);
				props.load(fis);
				//通用类加载器地址列表
				String commonCL = props.getProperty("common.classloader");
				List<URL> commonList = new ArrayList<URL>();

				
				// Entries are comma separated, and an absent or empty value leaves the list empty.
				if(commonCL != null && !"".equals(commonCL))
				{
					System.out.println("Load property 'common.classloader': "+commonCL);
					String[] locations = commonCL.split(",");
					commonList = appendClassLoader(locations);
				}
				
				//应用程序类加载器地址列表
				String appCL = props.getProperty("application.classloader");
				List<URL> appList = new ArrayList<URL>();
				if(appCL != null && !"".equals(appCL))
				{
					System.out.println("Load property 'application.classloader': "+appCL);
					String[] locations = appCL.split(",");
					appList = appendClassLoader(locations);					
				}
				
				// For each application URL, removes the first common URL with the same path. For
				// example, common a.jar,b.jar and application b.jar leave common as a.jar. The
				// break right after remove matters, because going on with the for-each after a
				// removal can throw ConcurrentModificationException.
				for(URL url1 : appList)
				{
					for(URL url2 : commonList)
					{
						if(url1.getPath().equals(url2.getPath()))
						{
							commonList.remove(url2);
							break;
						}
					}
				}
				commonURLs = new URL[commonList.size()];
				commonList.toArray(commonURLs);
				
				appURLs = new URL[appList.size()];
				appList.toArray(appURLs);
				
				String time = props.getProperty("sleeptime");
				// An absent or empty value keeps 10000, and a non-integer value throws and exits
				// through the catch.
				if(time != null && !"".equals(time)) 
				{
					sleeptime = Integer.parseInt(time)*1000; 
				}
				System.out.println("Load property 'sleeptime'");
				System.out.println("\t-->sleeptime is " +sleeptime/1000+" seconds\n");
			} 
		    catch (Exception e) 
		    {
				e.printStackTrace();
				System.exit(1);
			}
            finally 
            {
                if(fis != null) 
                {
                    try 
                    {
                        fis.close();
                    } 
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
		}
        else 
        {
        	System.err.println(deploy_path + envProperties+ " is missing......");
		    System.exit(1);
        }
	}
	
	
	
	/**
	 * 解析路径字符串列表，生成对应的URL列表
	 * @param locations 路径字符串列表
	 * @return URL列表
	 * @throws MalformedURLException
	 */
	private static List<URL> appendClassLoader(String[] locations) throws MalformedURLException
	{
		// Each entry is trimmed, and an entry starting with the token has every occurrence of it
		// replaced; the caller's array is changed in place. A directory adds itself plus the jar
		// files directly inside it, but not those in subdirectories. An existing file counts only
		// if its name ends in .jar, and missing paths are skipped without a message. For example,
		// ${DEPLOY_PATH}/lib holding x.jar yields lib then lib/x.jar.
		List<URL> list = new ArrayList<URL>();
		if(locations != null && locations.length > 0)
		{
			for(int i=0;i<locations.length;i++)
			{
				locations[i] = locations[i].trim();
				if(locations[i].startsWith(deploy_path_para))
					locations[i] = locations[i].replace(deploy_path_para, deploy_path);
				File f = new File(locations[i]);
				if(f.exists())
				{
					if(f.isDirectory())
					{
						list.add(f.toURL());
						URL[] jarURLs = findJars(f);
						if(jarURLs != null && jarURLs.length > 0)
						{
							for(URL jarURL : jarURLs)
							{
								list.add(jarURL);
							}
						}
					}
					else
					{
						if(f.getName().endsWith(".jar"))
							list.add(f.toURL());
					}
				}
			}
		}
		
		return list;
	}
	
	private static URL[] findJars(File f)
	{
		// Returns null when the directory cannot be listed or is empty, and otherwise only the
		// regular files ending in .jar. A jar whose URL cannot be formed is printed and skipped.
		URL[] urls = null;
		File[] files = f.listFiles();
		if(files!=null && files.length>0)
		{
			List<URL> list = new ArrayList<URL>();
			for(File ff : files)
			{
				if(ff.isFile() && ff.getName().endsWith(".jar"))
				{
					try 
					{
						list.add(ff.toURL());
					} 
					catch (MalformedURLException e) 
					{
						e.printStackTrace();
					}
				}
			}
			
			urls = new URL[list.size()];
			list.toArray(urls);
		}
		
		return urls;
	}
	
	/**
	 * 加载应用程序信息
	 */
	private static void loadApplications() 
	{
		// Reads applications.xml under the deploy path. A missing file or any parse error exits
		// with status 1.
		File file = new File(deploy_path+applicationsXML);
		if(file.exists() && file.isFile()) 
        {
			FileInputStream fis = null;
		    try 
		    {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// 禁止解析外部实体
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder =  factory.newDocumentBuilder();
		    	fis = new FileInputStream(file);
			    Document doc = builder.parse(fis);
			    
			    XPath xpath = XPathFactory.newInstance().newXPath();
			    XPathExpression expr = null;
			    
			    // Selects each App element directly under the root, and the root element must be
			    // spelled exactly AppDefininition in the file.
			    expr = xpath.compile("/AppDefininition/App");
			    NodeList nodes = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
				
			    System.out.println();
			    
			    if(nodes != null)
			    {
			    	for(int i=0;i<nodes.getLength();i++)
			    	{
			    		Node n = nodes.item(i);
			    		
			    		// A missing attribute evaluates to the empty string rather than null.
			    		expr = xpath.compile("@name");
			    		String name = (String)expr.evaluate(n, XPathConstants.STRING);
		    		
			    		expr = xpath.compile("@configpath");
			    		String configpath = (String)expr.evaluate(n, XPathConstants.STRING);
			    		
			    		expr = xpath.compile("@category");
			    		String category = (String)expr.evaluate(n, XPathConstants.STRING);
			    		// Categories other than LOGANALYSIS and DUALCONSOLE give a null class name
			    		// here.
			    		String classname = defaultTypes.get(category);
			    		
			    		System.out.println("Initializing new application [name=" + name
			    				+ ", type=" + category
			    				+ ", configPath=" + configpath + "]");			    		
			    		launchers.put(name, new LauncherUnit(category, classname, configpath));
			    	}
			    	System.out.println();
			    }
			    
			} 
		    catch (Exception e) 
		    {
				e.printStackTrace();
				System.exit(1);
			}
            finally 
            {
                if(fis != null) 
                {
                    try 
                    {
                        fis.close();
                    } 
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
		}
        else 
        {
        	System.err.println(deploy_path + applicationsXML + " is missing......");
		    System.exit(1);
        }
		
	}
	
	/**
	 * 检查启动参数是否都是在applications.xml中定义过，且没有重复参数
	 * @param args 启动参数
	 * @throws Exception
	 */
	private static void checkMultiApps(String[] args) throws Exception
	{
		List<String> list = new ArrayList<String>();
		// Suppose A and B are defined. Then arguments A B A fail at the second A, and A C fails at
		// C.
		for(String type : args)
		{
			if(!apps.contains(type) || list.contains(type))
			{
				throw new Exception("Invalid start types...");
			}
			else
			{
				list.add(type);
			}
		}
	}
	
	
	/**
	 * 获取对应应用程序的类加载器
	 * @param appName 应用程序名
	 * @return 类加载器
	 * @throws MalformedURLException
	 */
	private static ClassLoader getClassLoader(String appName) throws MalformedURLException
	{
		ClassLoader cl = null;
		// Callers only pass names already found in launchers, since lu would otherwise be null.
		LauncherUnit lu = launchers.get(appName);
		// Both Tomcat categories get a loader holding only the configs path, with the system
		// loader as parent. They also set the three Tomcat home properties to middleware/tomcat
		// under the deploy path. Other categories get the application URLs plus the configs path,
		// with the shared common loader as parent.
		if("LOGANALYSIS".equals(lu.type) || "DUALCONSOLE".equals(lu.type))
		{
			File log4jFile = new File(deploy_path + File.separator + "configs/"+ lu.configpath);
			URL[] us = {log4jFile.toURL()};
			cl = new URLClassLoader(us);
			
			System.setProperty("CATALINA_HOME",deploy_path + "/middleware/tomcat");
			System.setProperty("catalina.home",deploy_path + "/middleware/tomcat");
			System.setProperty("catalina.base",deploy_path + "/middleware/tomcat");
			
			System.out.println();
			System.out.println("Set CATALINA_HOME as <"+ System.getProperty("CATALINA_HOME")+">");
			System.out.println("Set catalina.home as <"+System.getProperty("catalina.home")+">");
			System.out.println("Set catalina.base as <"+System.getProperty("catalina.base")+">");
			System.out.println();
		}
		else
		{
			if(commonCL == null)
			{
				commonCL = new URLClassLoader(commonURLs);
				System.out.println("Includes the followings to common classloader:");
				for(URL url : commonURLs)
				{
					System.out.println("\t-->"+url);
				}
				System.out.println();
			}
			
			// One extra slot holds the configs path last, after every application URL, so two
			// application URLs give an array of three.
			URL[] us = new URL[appURLs.length + 1];
			System.arraycopy(appURLs, 0, us, 0, appURLs.length);
			
			File log4jFile = new File(deploy_path + File.separator + "configs/"+ lu.configpath);
			us[us.length-1] = log4jFile.toURL();
			
			System.out.println("Includes the followings to application classloader:");
			for(URL url : us)
				System.out.println("\t-->Append "+url);
			System.out.println();
			
			cl = new URLClassLoader(us,commonCL);
		}
		
		return cl;
	}
}
