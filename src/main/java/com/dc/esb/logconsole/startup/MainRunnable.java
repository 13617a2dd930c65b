/*
 * Runs a boot class's static main with an empty argument array on the current thread, after making
 * the given loader the thread's context loader, and then prints the elapsed time.
 */
package com.dc.esb.logconsole.startup;

import java.lang.reflect.Method;

/**
 * 应用程序启动任务，在指定类加载器中调用启动类的main方法
 * 
 */
class MainRunnable implements Runnable
{
	String boot;
	ClassLoader classLoader;
	String app = "";
	
	MainRunnable(String app,String className,ClassLoader classLoader)
	{
		this.boot = className;
		this.classLoader = classLoader;
		this.app = app;
	}
	
	@Override
	public void run() 
	{
		try
		{
			long start = System.nanoTime();
			Thread.currentThread().setContextClassLoader(classLoader);
			// Any failure, including an exception thrown inside main, is printed and ends only
			// this thread.
			Class task = classLoader.loadClass(this.boot);
	        Method main = task.getMethod("main",new Class[]{String[].class});
	        Object[] objs = new Object[] { new String[0] };
	        main.invoke(null, objs);
			// Nanoseconds divided by 1,000,000 give milliseconds, so 2,500,000,000 ns prints 2500
			// ms.
			long end = System.nanoTime();
			System.out.println("\nESB application <"+app+"> startup in "+(end-start)/(1000000)+" ms");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
