/*
 * A single class loader, built when the class is first initialized, holds the registry client jars
 * from the installation's lib directory. Building it adds esb_all.jar and every jar under
 * juddiv3_libs, and points the uddi.client.xml system property at uddi.xml in the install root. It
 * then defines JUDDIV3Operation from those jars, runs its static startRegistry(), creates one
 * instance and caches five of its methods by name. Each public wrapper sets the thread context
 * class loader to this loader, invokes the cached method reflectively on that instance and
 * restores the previous loader. Errors are printed and yield null results or no effect.
 */
package com.dc.esb.container.juddiv3.client;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class JUDDIV3ClassLoader extends URLClassLoader {
	static String path = null;
	static String uddipath = null;
	static{
		// The static block sets path and uddipath before constructing the instance, because init()
		// reads uddipath.
		path = ESBConfig.getConfig().getInstallRoot();
		
		uddipath = ESBConfig.getConfig().getInstallRoot() + File.separator + "uddi.xml";

		File f = new File(path);
		// The jars sit two levels above the install root; for example, an install root of
		// /opt/esb/node/conf gives /opt/esb/lib.
		f = f.getParentFile().getParentFile();
		f = new File(f, "lib");

		path = f.getAbsolutePath();
		
		// Constructing here runs init(), so loading the jars and starting the registry happen
		// during class initialization.
		me = new JUDDIV3ClassLoader(new URL[0], path, "esb_all.jar");
	}
	/**
	 * Declared without an initializer, so it keeps the instance assigned by the static block
	 * above.
	 */
	private static JUDDIV3ClassLoader me;
	public static JUDDIV3ClassLoader getInstance(){
		return me;
	}
	private Class cls = null;
	private Object juddiv3Op = null;

	private String libs;
	private String jarName;
	/**
	 * @param urls 初始URL列表
	 * @param libs 包含juddiv3及juddiv3用到的包库的路径
	 * @param jarName libs目录下的主jar包名
	 */
	public JUDDIV3ClassLoader(URL[] urls, String libs, String jarName) {
		// The system class loader is the parent, and the list starts empty; init() adds every URL.
		super(urls, ClassLoader.getSystemClassLoader());
		this.libs = libs;
		this.jarName = jarName;
		init();
	}

	private Method addService = null;
	private Method deleteService = null;
	private Method getBusinessDetail = null;
	private Method getFindAllService = null;
	private Method getAllBusinessDetail = null;
	
	private void init(){
		File f = new File(libs);
		File esb_all = new File(f, jarName);
		try {
			URL url = esb_all.toURL();
			System.out.println(url.toString());
			addURL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// A child name that begins with a separator still resolves under the parent, giving
		// libs/juddiv3_libs.
		f = new File(f, File.separator + "juddiv3_libs");
		File[] fs = f.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().toLowerCase().endsWith(".jar");
			}
		});
		for(int i = 0; i < fs.length; i++){
			try {
				URL url = fs[i].toURL();
				System.out.println(url.toString());
				addURL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		// Set before JUDDIV3Operation is defined and startRegistry() runs.
		System.setProperty("uddi.client.xml", uddipath);
		Thread curr = Thread.currentThread();
		ClassLoader current = curr.getContextClassLoader();
		// Code inside the jars that loads through the context loader then finds classes here. The
		// previous loader is restored at the end, and the catches below do not rethrow, so they
		// still reach that restore.
		curr.setContextClassLoader(this);
		try {
			// findClass reads only this loader's own URLs and skips parent delegation, so the
			// class is defined by this loader even if the parent can also see it.
			cls = findClass("com.dc.esb.container.juddiv3.client.JUDDIV3Operation");
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>"+cls.getResource("JUDDIV3Operation.class"));
			Method startRegistry = cls.getMethod("startRegistry");
			// The target is null because startRegistry is static.
			startRegistry.invoke(null);
			// Requires a public no-argument constructor. If any earlier step throws, this and
			// every method lookup after it are skipped, and those fields stay null.
			juddiv3Op = cls.newInstance();
					
			addService = getMethod("addService");
			
			deleteService = getMethod("deleteService");

			getBusinessDetail = getMethod("getBusinessDetail");
			
			getFindAllService = getMethod("getFindAllService");

			getAllBusinessDetail = getMethod("getAllBusinessDetail");
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		curr.setContextClassLoader(current);
	}
	
	/**
	 * Matches by name alone among public methods, inherited ones included, and returns the first
	 * match, so overloads are not told apart. Returns null when the name is absent.
	 */
	private Method getMethod(String name){
		Method[] ms = cls.getMethods();
		for(Method e: ms){
			if(e.getName().equals(name)){
				return e;
			}
		}
		return null;
	}
	
	/**
	 * The argument should be an object built by createServiceInfo(), so its class comes from this
	 * loader and matches the cached method's parameter type.
	 */
	public void addService(Object serviceInfo){
		Thread curr = Thread.currentThread();
		ClassLoader current = curr.getContextClassLoader();
		curr.setContextClassLoader(this);
		try {
			addService.invoke(juddiv3Op, serviceInfo);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		curr.setContextClassLoader(current);
	}
	
	public void deleteService(Object serviceInfo){
		Thread curr = Thread.currentThread();
		ClassLoader current = curr.getContextClassLoader();
		curr.setContextClassLoader(this);
		try {
			deleteService.invoke(juddiv3Op, serviceInfo);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		curr.setContextClassLoader(current);
	}
	
	/**
	 * Returns whatever the reflected method returns, or null when the call fails.
	 */
	public Object getBusinessDetail(String serviceName){
		Thread curr = Thread.currentThread();
		ClassLoader current = curr.getContextClassLoader();
		curr.setContextClassLoader(this);
		Object rs = null;
		try {
			rs = getBusinessDetail.invoke(juddiv3Op, serviceName);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		curr.setContextClassLoader(current);
		return rs;
	}
	
	/**
	 * Takes no argument and returns null on failure.
	 */
	public Object getFindAllService(){
		Thread curr = Thread.currentThread();
		ClassLoader current = curr.getContextClassLoader();
		curr.setContextClassLoader(this);
		Object rs = null;
		try {
			rs = getFindAllService.invoke(juddiv3Op);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		curr.setContextClassLoader(current);
		return rs;
	}
	
	/**
	 * The argument is passed through unchanged.
	 */
	public Object getAllBusinessDetail(String _auathInfo){
		Thread curr = Thread.currentThread();
		ClassLoader current = curr.getContextClassLoader();
		curr.setContextClassLoader(this);
		Object rs = null;
		try {
			rs = getAllBusinessDetail.invoke(juddiv3Op, _auathInfo);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		curr.setContextClassLoader(current);
		return rs;
	}
	
	public Object createServiceInfo(String serviceName, String serviceUrl, String description, String accessPointType, String businessUrl){
		Object obj = null;
		try {
			String className = "com.dc.esb.container.juddiv3.client.ServiceInfo";
			// Class.forName with this loader goes through loadClass, which asks the parent first,
			// unlike the findClass call in init(). Passing false skips static initialization until
			// first use.
			Class cls = Class.forName(className, false, this);
			// The five strings are passed to the constructor in the order of this method's
			// parameters. No context loader switch is made here, and null is returned on failure.
			Constructor con = cls.getConstructor(String.class, String.class, String.class, String.class, String.class);
			obj = con.newInstance(serviceName, serviceUrl, description, accessPointType, businessUrl);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
