/*
 * Boots one or more ESB applications inside one JVM from command-line names, or asks an already
 * running instance to stop. The static block requires the deploy path property and maps each
 * application category to a launcher class name. init then checks the license, reads
 * applications.xml into the ordered launchers map, and reads env.properties to build the common
 * and application classpath URL arrays. After that it optionally starts the shared queue and hands
 * the command port to a background thread. start calls init before any launch, because
 * getClassLoader and both launch branches read launchers, commonURLs and appURLs, and each
 * application then runs on its own thread with its own URLClassLoader.
 */
package com.dc.esb.startup.standalone;

import com.bis.impls.license.DataFactory;
import com.bis.interfaces.license.LicenseEnvironment;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.JMXServerAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ESBStartup {
	/**
	 * Maps application name to category, launcher class and config path, filled by
	 * loadApplications in the order of the App elements; ALL mode starts applications in this same
	 * order.
	 */
	static LinkedHashMap<String, LauncherUnit> launchers = new LinkedHashMap<String, LauncherUnit>();
	/**
	 * Read once in the static block; every file and classpath location used later is resolved
	 * against it.
	 */
	static String deploy_path = null;
	/**
	 * Set by init to deploy_path plus "configs"; install paths for non-MOM applications are built
	 * under it.
	 */
	static String config_root_path = null;
	/**
	 * Assigned only by the single-argument branch of start.
	 */
	static String app = null;
	
	/**
	 * Copied from the launchers keys at the end of loading, so checkMultiApps can validate the
	 * names in a multi-argument start.
	 */
	static Set<String> apps = new HashSet<String>();
	/**
	 * Keyed by the category attribute from applications.xml; a category missing here leaves the
	 * LauncherUnit with a null class name.
	 */
	static Map<String, String> defaultTypes = new HashMap<String, String>();
	
	/**
	 * Appended directly to deploy_path, so the leading slash acts as the path separator.
	 */
	static String applicationsXML = "/bin/applications.xml";
	static String envProperties = "/bin/env.properties";
	
    /**
     * Milliseconds to pause after each thread start in ALL mode; an env.properties sleeptime of 5,
     * for example, replaces it with 5000.
     */
    static int sleeptime = 10000;
    static Object waitLock = new Object();
    
    /**
     * Built lazily by the first non-CONSOLE getClassLoader call, then reused as the parent of
     * every later application loader.
     */
    static ClassLoader commonCL = null;
    // Placeholder in classloader locations, replaced by the deploy path
    final static String deploy_path_para = "${DEPLOY_PATH}";
    /**
     * Filled by loadEnvironment, with any location also listed for applications removed.
     */
    static URL[] commonURLs = null;
    static URL[] appURLs = null;
    
    /**
     * Set by start only for exactly three arguments; see the counting there.
     */
    private static boolean isConsole = false;
    private static boolean isRuntime = false;
    
	public static final int VERSION = 0;
	static {
	    // Get the system property
	    deploy_path = System.getProperty("com.dc.esb.deploy_path");

	    // Exits before any other setup, since every path in this class is derived from the deploy
	    // path.
	    if(deploy_path==null){
	        System.err.println("Please set system property 'com.dc.esb.deploy_path'");
	        System.exit(1);
	    }
	    
		// IN, OUT and STOREFORWARD share one launcher class, and the three web-style categories
		// share the catalina bootstrap.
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
		defaultTypes.put("MONITORDIS", "org.apache.catalina.startup.Bootstrap");
		defaultTypes.put("LOGANALYSIS", "org.apache.catalina.startup.Bootstrap");
	}
	
	/**
	 * The license check runs first, so a bad license exits before any configuration is read.
	 * loadApplications has to run before launchers is copied into apps, and loadEnvironment has to
	 * run before any getClassLoader call.
	 */
	private static void init(){
		// Check license
		System.out
				.println("--------------------License验证开始--------------------");
		// Install root is relative to the working directory, with slashes converted to the
		// platform separator.
		LicenseEnvironment.getInstance().setInstallRoot("../bin".replace('/', File.separatorChar));
		int res = DataFactory.checkCoreClasses();
		// A -6 from the core class check is always fatal.
		if (res == -6) {
			System.err
					.println("--------------------核心类校验失败--------------------");
			System.exit(1);
		}
		// -5 means "no license"; starting from it makes the local check run whenever console mode
		// is off or the remote check returned -5.
		int ret = -5;
		if (isConsole()) {
			ret = checkMonitorLicense();
		}
		// For example, console mode with a remote check returning 0 skips DataFactory.check()
		// entirely.
		if (ret == -5) {
			ret = DataFactory.check();
		}
		if (ret == -1) {
			System.err
					.println("--------------------License验证失败--------------------");
			System.exit(1);
		} else if (ret == -5) {
			System.err
					.println("--------------------License不存在--------------------");
			// A missing license is fatal except in runtime mode, where only the message is
			// printed.
			if (!isRuntime()) {
				System.exit(1);
			}
		} else {
			System.out
					.println("--------------------License验证成功--------------------");
		}

		// Initial the variables
		config_root_path = deploy_path + File.separator + "configs";
		
		// Load configurations
		loadApplications();
		
		// Load environment variables
		loadEnvironment();
		
		// For inner mode
		loadSharedQueue();
		
		apps.addAll(launchers.keySet());
		
	    // Any failure to set up the command port ends the process with status 1.
	    try {
            startCommandor();
        } catch (IOException e) {
            System.err.println("--> Start command port failed!");
            e.printStackTrace();
            System.exit(1);
        }
	}
	
	public static boolean isRuntime() {
		return isRuntime;
	}

	public static boolean isConsole() {
		return isConsole;
	}

	/**
	 * 校验monitor返回的远程license，
	 * 内部将会调用com.bis.impls.license.DataFactory.check(content, secretKey,
	 * prodCode)
	 * 
	 * @return DataFactory.check的结果，未获取到license时返回-5
	 */
	private static int checkMonitorLicense() {
		String urlName = null;
		String content = null;

		String monitorRestURL = System.getProperty("com.dc.esb.monitorRestURL");
		// Only a property beginning with "http" is used; otherwise urlName stays null and the
		// method returns -5 without touching the network.
		if (monitorRestURL != null && monitorRestURL.startsWith("http")) {
			urlName = monitorRestURL + "/moniterService/getLicense";
		}
		if (urlName != null) {
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(urlName);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setUseCaches(false);
				InputStream in = urlConnection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(in, "utf-8"));
				StringBuffer temp = new StringBuffer();
				// Lines are joined without separators, so line breaks in the response body are
				// dropped.
				String line = bufferedReader.readLine();
				while (line != null) {
					temp.append(line);
					line = bufferedReader.readLine();
				}
				bufferedReader.close();
				content = temp.toString();
				System.out.println("--------------------远程获取license成功--------------------");
			} catch (IOException e) {
				// On an I/O failure content stays null, so the method falls through to -5.
				System.out.println("--------------------远程获取license失败--------------------");
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		}
		// The body must split into exactly three comma-separated fields, passed in order to
		// DataFactory.check; "x,y" or "x,y,z,w" returns -5 instead.
		if (content != null && !"".equalsIgnoreCase(content)) {
			String[] arrays = content.split(",");
			if(arrays.length == 3){
				int rc = DataFactory.check(arrays[0], arrays[1], arrays[2]);
				return rc;
			}
		}
		return -5;
	}

	private static void startCommandor() throws IOException{
		String cmdPort = System.getProperty("esb.command.port");
		if (cmdPort==null || cmdPort.length()==0){
			throw new IOException("System property 'esb.command.port' is not set!");
		}else{
			int port = -1;
			try{
				port = Integer.parseInt(cmdPort);
			}catch(Exception e){
				throw new IOException("System property 'esb.command.port' is not a proper Integer");
			}
			CommandRunnable cr = new CommandRunnable(port);
			new Thread(cr).start();
		}
	}

	private static void start(String[] args) throws Exception{
		// Mode detection counts arguments: IN and OUT count towards both totals, so "IN OUT
		// CONSOLE" gives console=3 and runtime=2 and sets only isConsole. "IN OUT ROUTER" sets
		// only isRuntime, and other counts set neither.
		if (args.length==3){
			int console = 0;
			int runtime = 0;
			for(String app : args){
				if("IN".equals(app) || "OUT".equals(app) || "ROUTER".equals(app)){
					runtime ++;
				}
				
				if("IN".equals(app) || "OUT".equals(app) || "CONSOLE".equals(app)){
					console ++;
				}
			}
			if(console==3){
				isConsole = true;
			}else if(runtime==3){
				isRuntime = true;
			}
		}

		init();
		
		// A single argument must be a configured name or ALL, otherwise the process exits; any
		// other argument count goes to the multi-application branch.
		if(args.length == 1){
		    app = args[0];
		    String launcher = "";
			if (null !=app && launchers.containsKey(app)){
				launcher = launchers.get(app).classname;
			}else if (!"ALL".equals(app)){
				System.err.println("Invalid start type");
				System.exit(1);
			}
			System.out.println("Ready to start ESB  ......");
			System.out.println("	-->Deploy path is " + deploy_path);
			System.out.println("	-->Config root path is " + config_root_path);
			System.out.println("	-->Application is " + app);
			
			try{
				if("ALL".equals(app)){
				    // Each configured application is started in turn, with the current thread
				    // sleeping sleeptime after each start before the next one.
				    for (String appName : launchers.keySet()){
				        Thread thread = null;
				        // MOM is started by StartMOMThread, with its home under deploy_path rather
				        // than under the configs directory.
				        if("MOM".equalsIgnoreCase(appName)){
				            thread = new Thread(new StartMOMThread(deploy_path + File.separator + launchers.get(appName).configpath, getClassLoader(appName)));
				        }else{
				        String install_path = config_root_path + File.separator + launchers.get(appName).configpath;
	                    // The property is JVM-wide and is set just before each thread is created,
	                    // so every launch overwrites the previous value.
	                    System.setProperty("com.dc.install_path",install_path);
				        ClassLoader cl = getClassLoader(appName);
				        // MainRunnable is loaded through the application loader and cast to the
				        // type this class sees; the cast works only when that loader resolves the
				        // class to the same definition.
				        Class clz = cl.loadClass("com.dc.esb.startup.standalone.MainRunnable");
				        Constructor c = clz.getDeclaredConstructor(new Class[] { String.class, String.class, ClassLoader.class, String.class });
				        c.setAccessible(true);
				        MainRunnable se = (MainRunnable)c.newInstance(new Object[] {appName, launchers.get(appName).classname, cl, install_path});
				        
				        thread = new Thread(se);
				        }
				        thread.start();
				        System.out.println("Waiting for " + sleeptime/1000 + " sencods......");
				        Thread.currentThread().sleep(sleeptime);
				    }
				}else{
				    Thread thread = null;
                    ClassLoader cl = getClassLoader(app);
				    // The loader is built before the MOM check, so both paths receive the same
				    // per-application loader.
				    if("MOM".equalsIgnoreCase(app)){
					    thread = new Thread(new StartMOMThread(deploy_path + File.separator + launchers.get(app).configpath, cl));
                    }
                    else{
    	                String install_path = config_root_path + File.separator + launchers.get(app).configpath;
                        System.setProperty("com.dc.install_path",install_path);
    					Class clz = cl.loadClass("com.dc.esb.startup.standalone.MainRunnable");
    					// This constructor takes no install path; the application gets it only
    					// through the system property set just above.
    					Constructor c = clz.getDeclaredConstructor(new Class[] { String.class, String.class, ClassLoader.class });
    					c.setAccessible(true);
    					MainRunnable se = (MainRunnable)c.newInstance(new Object[] {app, launchers.get(app).classname, cl});
    					thread = new Thread(se);
                    }
                    thread.start();
				}
			}catch(Exception e){
				e.printStackTrace();
				
				System.exit(1);
			}
		}else{
			// Throws out of main on an unknown or repeated name; for example "IN IN" fails on the
			// second IN before any thread starts.
			checkMultiApps(args);

			System.out.println("Ready to start ESB  ......");
			System.out.println("	-->Deploy path <" + deploy_path+">");
			System.out.println("	-->Config root path <" + config_root_path+">");
			System.out.print("	-->Application <");
			for(String arg : args) {
				System.out.print(arg + " ");
			}
			System.out.println(">");
			
			for (String appName : args) {
				Thread thread = null;
				
				if("MOM".equalsIgnoreCase(appName)){
					String momHome = deploy_path + File.separator + launchers.get(appName).configpath;
					StartMOMThread target = new StartMOMThread(momHome, getClassLoader(appName));
					thread = new Thread(target);
				}
				else{
				    String appPath = launchers.get(appName).configpath;
				    String install_path = "";
				    // An empty configpath gives an empty install path rather than the configs
				    // directory itself.
				    if(null == appPath || appPath.equals("")){
				    	install_path = "";
				    } else{
				    	install_path = config_root_path + File.separator + appPath;
				    }
				    System.setProperty("com.dc.install_path", install_path);
					// Built directly, so here MainRunnable is the class loaded by this class's own
					// loader.
					MainRunnable target = new MainRunnable(appName, 
						launchers.get(appName).classname, 
						getClassLoader(appName), 
						install_path);
					thread = new Thread(target);
				}
				
				thread.start();
			}
		}
	}

	/**
	 * Needs esb.command.port to be set, because parseInt throws on a missing or non-numeric value.
	 * It writes STOP in the platform charset and half-closes output so the receiver reads end of
	 * stream, then exits 0 without waiting for a reply.
	 */
	private static void stop() throws UnknownHostException, IOException{
		System.out.println("Stop the application...");
		int port = Integer.parseInt(System.getProperty("esb.command.port"));
		Socket socket = new Socket("127.0.0.1",port);
		OutputStream os = socket.getOutputStream();
		os.write("STOP".getBytes());
		socket.shutdownOutput();
		socket.close();
		System.exit(0);
	}

	private static void printUsage(){
		System.out.println("Usage: \n\t" +
				"ESBStartup ALL"
				+"|"+"CONSOLE"
				+"|"+"IN"
				+"|"+"OUT"
				+"|"+"ROUTER"
				+"|"+"JOURNAL"
				+"|"+"FLOW"
				+"|"+"SECURITY" + " "
				+ "to start applications\n\t" +
				"ESBStartup STOP to stop running applications");
	}
	
	/**
	 * Runs only when com.dc.inout.integrated is "true" after trimming, in any case. A failed JMX
	 * agent start is printed but does not stop startup, and the shared queue manager is still
	 * obtained.
	 */
	private static void loadSharedQueue() {
		String inteP = System.getProperty("com.dc.inout.integrated");
		if (inteP != null && inteP.trim().equalsIgnoreCase("true")) {
			try {
				JMXServerAgent.getInstance().start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			SharedQueueManager.getInstance();
		}
	}
	
	private static void loadEnvironment(){
		File file = new File(deploy_path + envProperties);
		// A missing file exits 1; any error while reading, including a non-integer sleeptime, also
		// exits 1 from the catch below.
		if (!file.exists() || !file.isFile()){
		    System.err.println(deploy_path + envProperties + " is missing......");
            System.exit(1);
		}else{
		    Properties props = new Properties();
		    FileInputStream fis = null;
		    try{
				fis = new FileInputStream(file);
				props.load(fis);
				
				String commonCLNames = props.getProperty("common.classloader");
				List<URL> listCommonUrls = new ArrayList<URL>();
				if(commonCLNames != null && !"".equals(commonCLNames)){
					System.out.println("Load property 'common.classloader': " + commonCLNames);
					String[] locations = commonCLNames.split(",");
					listCommonUrls = appendClassLoader(locations);
				}
				
				String applicationCLNames = props.getProperty("application.classloader");
				List<URL> listApplicationUrls = new ArrayList<URL>();
                if(applicationCLNames != null && !"".equals(applicationCLNames)){
                    System.out.println("Load property 'application.classloader': " + applicationCLNames);
                    String[] locations = applicationCLNames.split(",");
                    listApplicationUrls = appendClassLoader(locations);
                }
                
                // Remove the common classloader locations which already in the application classloader
                for(URL url1 : listApplicationUrls){
                	for(URL url2 : listCommonUrls){
                		if(url1.getPath().equals(url2.getPath())){
                			listCommonUrls.remove(url2);
                			break;
                		}
                	}
                }
                
                // Transfer to arrays
                commonURLs = new URL[listCommonUrls.size()];
                listCommonUrls.toArray(commonURLs);
                appURLs = new URL[listApplicationUrls.size()];
                listApplicationUrls.toArray(appURLs);

                String time = props.getProperty("sleeptime");
                if (time != null && !"".equals(time)) {
                    // The property is in seconds and the field in milliseconds.
                    sleeptime = Integer.parseInt(time) * 1000;
                }
                System.out.println("Load property 'sleeptime'");
                System.out.println("	-->sleeptime is " + sleeptime/1000 + " seconds\n");
		    }catch(Exception e){
                e.printStackTrace();
                System.exit(1);
            }finally{
                if(fis!=null){
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
		}
	}
	
    /**
     * Trims the caller's array entries in place. When an entry starts with the placeholder, every
     * occurrence of it is replaced by deploy_path. Paths that do not exist are skipped silently; a
     * directory adds itself plus its top-level jars, and a plain file is added only if it ends in
     * ".jar".
     */
    private static List<URL> appendClassLoader(String[] locations) throws MalformedURLException {
        List<URL> list = new ArrayList<URL>();
        if(locations!=null && locations.length>0){
            for (int i=0; i<locations.length; i++){
            	locations[i] = locations[i].trim();
            	if(locations[i].startsWith(deploy_path_para)){
            		locations[i] = locations[i].replace(deploy_path_para, deploy_path);
            	}
                File f = new File(locations[i]);
                if(f.exists()){
                    if (f.isDirectory()){
                        list.add(f.toURL());
                        
                        // Scan the directory and append the jars directly
                        URL[] jarURLs = findJars(f);
                        if(jarURLs != null && jarURLs.length > 0){
                        	for(URL jarURL : jarURLs){
                                list.add(jarURL);
                        	}
                        }
                    }else{
                    	if(f.getName().endsWith(".jar")){
                            list.add(f.toURL());
                    	}
                    }
                }
            }
        }
        return list;
    }
    
    /**
     * Scans one level only; returns null when listFiles gives null or an empty array, which
     * appendClassLoader checks for. A jar whose URL cannot be formed is printed and skipped.
     */
    private static URL[] findJars(File f){
        URL[] urls = null;
        File[] files = f.listFiles();
        
        if(files!=null && files.length>0){
            List<URL> list = new ArrayList<URL>();
            for (File ff : files){
                if(ff.isFile() && ff.getName().endsWith(".jar")){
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
	 * A missing file or any parse or XPath error exits 1. Each App element's name, configpath and
	 * category attributes become a LauncherUnit, and absent attributes evaluate to empty strings.
	 * A repeated name replaces the earlier value but keeps its first position in the
	 * LinkedHashMap.
	 */
	private static void loadApplications(){
		File file = new File(deploy_path + applicationsXML);
		if(!file.exists() || !file.isFile()){
		    System.err.println(deploy_path + applicationsXML + " is missing......");
		    System.exit(1);
		}else{
		    FileInputStream fis = null;
		    try{
	            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	            // Do not resolve external entities
	            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				fis = new FileInputStream(file);
				Document doc = builder.parse(fis);
				XPath xpath = XPathFactory.newInstance().newXPath();
				XPathExpression expr = null;
				// The root element must be named exactly as spelled here, or no applications are
				// loaded.
				expr = xpath.compile("/AppDefininition/App");
				NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
				System.out.println();
				if(nodes!=null){
					for(int i=0;i<nodes.getLength();i++){
						Node n = nodes.item(i);
						expr = xpath.compile("@name");
						String name = (String)expr.evaluate(n, XPathConstants.STRING);
						expr = xpath.compile("@configpath");
						String configpath = (String)expr.evaluate(n, XPathConstants.STRING);
						expr = xpath.compile("@category");
						String category = (String)expr.evaluate(n, XPathConstants.STRING);
						// An unknown or empty category yields a null class name from the map.
						String classname = defaultTypes.get(category);
						System.out.println("Initializing new application [name="+name+", type="+category+", configPath="+configpath+"]");
						launchers.put(name, new LauncherUnit(category,classname, configpath));
					}
					System.out.println();
				}
		    }catch(Exception e){
                e.printStackTrace();
                System.exit(1);
            }finally{
                if(fis!=null){
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
		}
	}
	
	/**
	 * Throws on the first name that is not configured or that appeared earlier in the same
	 * argument list.
	 */
	private static void checkMultiApps(String[] args) throws Exception{
		List<String> list = new ArrayList<String>();
		for(String type : args){
			if(!apps.contains(type) || list.contains(type)){
				throw new Exception("Invalid start types...");
			}else{
				list.add(type);
			}
		}
	}
	
    /**
     * CONSOLE gets a standalone loader holding only its config directory, with the system class
     * loader as parent, and sets the three catalina properties under
     * deploy_path/middleware/tomcat. All other types get appURLs plus their config directory, with
     * the shared common loader as parent.
     */
    private static ClassLoader getClassLoader(String appName) throws MalformedURLException {
        ClassLoader cl = null;
        LauncherUnit lu = launchers.get(appName);

        if("CONSOLE".equals(lu.type)){
            // If it's tomcat
            File log4jFile = new File(deploy_path + File.separator + "configs/"+ lu.configpath);
            URL[] us = new URL[1];
            us[0] = log4jFile.toURL();
            cl = new URLClassLoader(us);
            System.setProperty("CATALINA_HOME", deploy_path+"/middleware/tomcat");
            System.setProperty("catalina.home",deploy_path+"/middleware/tomcat");
            System.setProperty("catalina.base",deploy_path+"/middleware/tomcat");
            System.out.println();
            System.out.println("Set CATALINA_HOME as <" + System.getProperty("CATALINA_HOME")+">");
            System.out.println("Set catalina.home as <" + System.getProperty("catalina.home")+">");
            System.out.println("Set catalina.base as <" + System.getProperty("catalina.base")+">");
            System.out.println();
        }else{
            // If it's not tomcat
            if(commonCL == null){
                commonCL = new URLClassLoader(commonURLs);
                System.out.println("Includes the followings to common classloader:");
                for(URL url : commonURLs){
                    System.out.println("	-->" + url);
                }
                System.out.println();
            }
            
            // Instance for current application:
            //		Append the application's own config path to the application classloader
            URL[] us = new URL[appURLs.length+1];
            System.arraycopy(appURLs, 0, us, 0, appURLs.length);
            File log4jFile = new File(deploy_path + File.separator + "configs/"+ lu.configpath);
            us[us.length-1] = log4jFile.toURL();
            System.out.println("Includes the followings to application classloader:");
            for(URL url : us){
            	System.out.println("	-->Append " + url);
            }
            System.out.println();
            cl = new URLClassLoader(us,commonCL);
        }
        return cl;
    }
	
	public static void main(String[] args) throws Exception {
		// With no arguments the usage text is printed and the process exits 1. STOP in any case as
		// the first argument takes the stop path whatever follows it; anything else is treated as
		// application names.
		if(args==null || args.length==0){
			printUsage(); 
			System.exit(1);
		}
		if("STOP".equalsIgnoreCase(args[0])){
			System.out.println("Stop ESB applications...");
			stop();
		}else{
			start(args);
		}
	}
}
