/*
 * Starts the ESB applications when the servlet container initialises this servlet. init checks the
 * license, then load reads applications.xml into launcher entries keyed by app name and reads
 * env.properties into common and application classpath URL lists. It may also start the JMX agent
 * and shared queue, and schedules a daily license recheck. It then starts the IN, OUT and ROUTER
 * apps, each on its own thread, and calls the mapped class's main through a class loader whose
 * parent is one shared common loader. All of this state is in static fields, so load must finish
 * before getClassLoader reads commonURLs, appURLs and launchers.
 */
package com.dc.esb.startup.standalone;

import com.bis.impls.license.DataFactory;
import com.bis.interfaces.license.LicenseEnvironment;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.JMXServerAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ESBStartupServlet extends HttpServlet {

	private static final long serialVersionUID = 2343876546412368449L;
	
	/**
	 * Keeps the order of the App entries in applications.xml; a repeated name replaces the earlier
	 * unit but keeps its first position.
	 */
	private static LinkedHashMap<String, LauncherUnit> launchers = new LinkedHashMap<String, LauncherUnit>();

	
	private static String deploy_path = null;
	private static String config_root_path = null;
	
	private static Set<String> apps = new HashSet<String>();
	/**
	 * Maps an App's category attribute to the main class launched for it; a category not listed
	 * here gives a null classname.
	 */
	private static Map<String,String> defaultTypes = new HashMap<String,String>();

	private static String applicationsXML = "/bin/applications.xml";
	private static String envProperties = "/bin/env.properties";

	/**
	 * Milliseconds; env.properties gives the value in seconds, so "30" becomes 30000.
	 */
	private static int sleeptime = 10 * 1000;
	/**
	 * Built once, lazily, in getClassLoader, and used as the parent of every application class
	 * loader.
	 */
	private static ClassLoader commonCL = null;
	/**
	 * Only a location that starts with this placeholder has it replaced by deploy_path.
	 */
	private static final String deploy_path_para = "${DEPLOY_PATH}";
	private static URL[] commonURLs = null;
	private static URL[] appURLs = null;

	static {
		defaultTypes.put("CONSOLE", "org.apache.catalina.startup.Bootstrap");
		defaultTypes.put("IN", "com.dc.esb.startup.standalone.ContainerLauncherMain");
		defaultTypes.put("OUT", "com.dc.esb.startup.standalone.ContainerLauncherMain");
		defaultTypes.put("ROUTER", "com.dc.esb.startup.standalone.RouterLauncherMain");
		defaultTypes.put("FLOW", "com.dc.esb.startup.standalone.FlowLauncherMain");
		defaultTypes.put("JOURNAL", "com.dc.esb.startup.standalone.JournalLauncherMain");
		defaultTypes.put("SECURITY", "com.dc.esb.startup.standalone.SecurityLauncherMain");
		defaultTypes.put("REVERSAL", "com.dc.esb.startup.standalone.ReversalLauncherMain");
		defaultTypes.put("STOREFORWARD", "com.dc.esb.startup.standalone.ContainerLauncherMain");
		defaultTypes.put("MONITOR", "com.dc.esb.startup.standalone.MonitorAppLauncherMain");
	}

	private void load() {
		// Set first because init builds each app's install path from it after load returns.
		config_root_path = deploy_path + File.separator + "configs";
		loadApplications();
		loadEnvironment();
		loadSharedQueue();
		// Must follow loadApplications, which is what fills launchers.
		apps.addAll(launchers.keySet());
		long period = 24*60*60*1000; 
		Timer timerPulse = new Timer(true);
		// The timer thread is a daemon, so it does not keep the JVM alive; the first check runs
		// after 1 s, then every 86,400,000 ms (24 h).
		timerPulse.schedule(new CheckLicense(), 1000, period);
	}
	
	
	
	@Override
	public void init() throws ServletException {
		
		// Read before the property is overwritten below, so the license install root uses whatever
		// value the JVM was started with.
		String rootPath = System.getProperty("com.dc.esb.deploy_path");
		// The web application's root directory on disk; every config and classpath file is
		// resolved from it.
		deploy_path = getServletConfig().getServletContext().getRealPath("/");
		System.setProperty("com.dc.esb.deploy_path", deploy_path);
		System.out.println("--------------------License验证开始--------------------");
		
		LicenseEnvironment.getInstance().setInstallRoot(rootPath+File.separatorChar+"bin");
		int ret = 0;
		// Only -1 and -5 are treated as failure; any other result counts as success.
		ret = DataFactory.check();
		if (ret == -1) {
			System.err.println("--------------------License验证失败--------------------");
			destroy();
		}else if(ret == -5){
			System.err.println("--------------------License验证失败--------------------");
			destroy();
		}else {
			System.out.println("--------------------License验证成功--------------------");
		}
		load();
		
		// Only these three apps are launched, and each name must be an App name in
		// applications.xml, because launchers.get is dereferenced directly.
		String[] args = {"IN","OUT","ROUTER"};
        for (String appName : args) {
            Thread thread = null;
		    // For example, configpath "in" gives deploy_path/configs/in, which is passed to the
		    // app's main as its only argument.
		    String install_path = config_root_path + File.separator + launchers.get(appName).configpath;
		    try {
		            thread = new Thread(new MainRunnable(appName,launchers.get(appName).classname,getClassLoader(appName),install_path));
		    } catch (MalformedURLException e) {
                e.printStackTrace();
            }
		    thread.start();
        }
	}
	
	
    /**
     * Acts only when com.dc.inout.integrated is "true" after trimming, in any case; if the JMX
     * agent fails to start, the error is printed and the shared queue manager is still created.
     */
    private static void loadSharedQueue() {

        String inteP = System.getProperty("com.dc.inout.integrated");
        if (null != inteP && inteP.trim().equalsIgnoreCase("true")) {
            try {
                JMXServerAgent.getInstance().start();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            SharedQueueManager.getInstance();
        }
    }

	/**
	 * A missing file or any error while reading it stops the JVM with status 1.
	 */
	private static void loadEnvironment() {
		File file = new File(deploy_path + envProperties);
		if (file.exists() && file.isFile()) {
			Properties props = new Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				props.load(fis);
				String commonCL = props.getProperty("common.classloader");
				List<URL> commonList = new ArrayList<URL>();
				if(commonCL != null && !"".equals(commonCL)){
					System.out.println("Load property 'common.classloader': " + commonCL);
					
					String[] locations = commonCL.split(",");
					commonList = appendClassLoader(locations);
				}
				
				String appCL = props.getProperty("application.classloader");
				List<URL> appList = new ArrayList<URL>();
				if(appCL != null && !"".equals(appCL)){
					System.out.println("Load property 'application.classloader': " + appCL);
					
					String[] locations = appCL.split(",");
					appList = appendClassLoader(locations);
				}
				
				// A URL whose path is in both lists stays only in the application list, so that
				// class is loaded by the app loader and not the shared one; for example, common
				// "a.jar,b.jar" and app "b.jar" give common [a.jar]. The break leaves the inner
				// loop as soon as the list is modified, so the removal does not disturb iteration.
				for (URL url1 : appList) {
					for (URL url2 : commonList) {
						if (url1.getPath().equals(url2.getPath())) {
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
				if(time != null && !"".equals(time)){
					// A non-numeric value throws here; the catch below prints it and exits.
					sleeptime = Integer.parseInt(time) * 1000;
				}
				System.out.println("Load property 'sleeptime'");
				System.out.println("\t-->sleeptime is " + sleeptime/1000 + " seconds\n");
				
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}finally{
				if(fis != null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			System.err.println(deploy_path + envProperties + " is missing......");
			System.exit(1);
		}
	}

	/**
	 * 将path的文件或者包含的文件的路径添加给classLoader路径中去<br/><br/>
	 * change deploy root path<br/><br/>
	 *  
	 * @param locations	文件路径列表
	 * @throws MalformedURLException
	 */
	private static List<URL> appendClassLoader(String[] locations) throws MalformedURLException {
		List<URL> list = new ArrayList<URL>();
		// Entries of the caller's array are trimmed and rewritten in place.
		if (locations != null && locations.length > 0) {
			for (int i = 0; i < locations.length; i++) {
				
				//remove space
				locations[i] = locations[i].trim();
				//change deploy root path
				if (locations[i].startsWith(deploy_path_para)) {
					// For example, "${DEPLOY_PATH}/lib" becomes deploy_path followed by "/lib".
					locations[i] = locations[i].replace(deploy_path_para, deploy_path);
				}
				//add as classloader
				File f = new File(locations[i]);
				
				// Paths that do not exist are skipped silently; a directory adds itself plus the
				// .jar files directly inside it (subdirectories are not searched); a plain file is
				// added only if its name ends in ".jar".
				if (f.exists()) {
					if (f.isDirectory()) {
						list.add(f.toURL());
						URL[] jarURLs = findJars(f);
						if (jarURLs != null && jarURLs.length > 0) {
							for (URL jarURL : jarURLs) {
								list.add(jarURL);
							}
						}
					}else{
						//if file, add by the file extention is .jar
						if (f.getName().endsWith(".jar")) {
							list.add(f.toURL());
						}
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * find all jar files in current folder
	 * @return return all jar files in current folder
	 * 
	 */
	private static URL[] findJars(File f) {
		URL[] urls = null;
		// listFiles returns null for an unreadable directory, and an empty directory skips the
		// block, so callers can get null back and must check for it.
		File[] files = f.listFiles();
		if (files != null && files.length > 0) {
			List<URL> list = new ArrayList<URL>();
			for (File ff : files) {
				if (ff.isFile() && ff.getName().endsWith(".jar")) {
					try {
						list.add(ff.toURL());
					} catch (MalformedURLException e) {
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
	 * read applications info from xml<br/><br/>
	 * 
	 */
	private void loadApplications() {
		File file = new File(deploy_path + applicationsXML);
		if (file.exists() && file.isFile()) {
			FileInputStream fis = null;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Keeps entity references in applications.xml from pulling in content from outside
				// the file.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				fis = new FileInputStream(file);
				Document doc = builder.parse(fis);
				XPath xpath = XPathFactory.newInstance().newXPath();
				XPathExpression expr = null;

				//read all apps config
				expr = xpath.compile("/AppDefininition/App");
				NodeList nodes = (NodeList) expr.evaluate(doc,
						XPathConstants.NODESET);
				System.out.println();
				if (nodes != null) {
					for (int i = 0; i < nodes.getLength(); i++) {
						Node n = nodes.item(i);
						
						// An absent attribute evaluates to an empty string, not null.
						expr = xpath.compile("@name");
						String name = (String) expr.evaluate(n,
								XPathConstants.STRING);

						expr = xpath.compile("@configpath");
						String configpath = (String) expr.evaluate(n,
								XPathConstants.STRING);

						expr = xpath.compile("@category");
						String category = (String) expr.evaluate(n,
								XPathConstants.STRING);

						// The classname comes only from the category; applications.xml cannot name
						// a class directly.
						String classname = defaultTypes.get(category);
						
						System.out.println("Initializing new application [name=" + name
								+ ", type=" + category 
								+ ", configPath=" + configpath + "]");
						
						
						launchers.put(name, new LauncherUnit(category, classname,
								configpath));
					}
					System.out.println();
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}finally{
				if(fis != null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			System.err.println(deploy_path + applicationsXML
					+ " is missing......");
			System.exit(1);
		}
	}
	
	/**
	 * 获取应用的自定义类加载器<br/><br/>
	 * <b>注意</b>：只能获取应用名称至少存在于applications.xml一次的类加载器<br/><br/>
	 * 
	 * @param appName
	 * @return
	 * @throws MalformedURLException
	 */
	private ClassLoader getClassLoader(String appName)
			throws MalformedURLException {
		ClassLoader cl = null;
		
		// Requires appName to be a key in launchers, since lu.configpath is read below without a
		// check.
		LauncherUnit lu = launchers.get(appName);

		if(commonCL == null){
			// With no parent given, this loader delegates to the system class loader.
			commonCL = new URLClassLoader(commonURLs);
			//output
			System.out.println("Includes the followings to common classloader:");
			for (URL url : commonURLs) {
				System.out.println("\t-->" + url);
			}
			System.out.println();
		}
		//application urls plus the application's config path
		URL[] us = new URL[appURLs.length + 1];
		System.arraycopy(appURLs, 0, us, 0, appURLs.length);
		File log4jFile = new File(deploy_path + File.separator
				+ "configs/" + lu.configpath);
		us[us.length-1] = log4jFile.toURL();
		//output
		System.out.println("Includes the followings to application classloader:");
		for (URL url : us) {
			System.out.println("\t-->Append " + url);
		}
		System.out.println();

		// Delegation is parent-first, so a class on the common classpath is taken from there
		// before the app's own URLs are searched.
		cl = new URLClassLoader(us,
				commonCL);
		return cl;
	}
	
	/**
	 * Holds one App entry's category, mapped main class and config path, relative to configs.
	 */
	class LauncherUnit {
		
		String classname = null;
		
		String type = null;
		
		String configpath = null;
		
		LauncherUnit(String type, String classname, String configpath) {
			this.classname = classname;
			this.type = type;
			this.configpath = configpath;
		}
	}
	
	class CheckLicense extends TimerTask {

		/**
		 * Only logs a failed check; running apps are not stopped. Catching every exception keeps
		 * one failing check from ending the timer thread and cancelling later runs.
		 */
		public void run() {
			try {
				int ret = DataFactory.check();
				if (ret == -1) {
					System.err.println("--------------------License验证失败--------------------");
					System.err.println("--------------------please update license--------------------");
				}else if(ret == -5){
					System.err.println("--------------------License验证失败--------------------");
					System.err.println("--------------------please update license--------------------");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	class MainRunnable implements Runnable {
		
		String boot;
		ClassLoader classLoader;
		String app = "";
		String installRoot = "";
		
		MainRunnable(String app,String pix, ClassLoader classLoader) {
			this.boot = pix;
			this.classLoader = classLoader;
			this.app = app;
		}
		
		MainRunnable(String app,String pix, ClassLoader classLoader,String installRoot) {
			this(app,pix,classLoader);
			this.installRoot = installRoot;
		}

		public void run() {
			try {
				long start = System.nanoTime();
				// Code in the launched main that loads through the context class loader then
				// resolves against this app's loader.
				Thread.currentThread().setContextClassLoader(classLoader);
				Class task = classLoader.loadClass(boot);
				Method main = task.getMethod("main", String[].class);
				// Wrapping the String[] inside an Object[] makes invoke pass it as main's single
				// argument instead of treating it as the argument list.
				Object[] objs = {new String[]{}};
				if(installRoot != null && installRoot.trim().length() > 0){
					objs = new Object[]{new String[] {installRoot}};
				}
				main.invoke(null, objs);
				long end = System.nanoTime();
				// The time covers the whole main call, so it is the startup time only if main
				// returns once startup is done.
				System.out.println("\nESB application <" + app + "> startup in "
						+ (end - start)/1000000 + " ms");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
