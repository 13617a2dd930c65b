/*
 * Wraps another IBaseService and forwards lifecycle and invoke calls to it by reflection, finding
 * the wrapped class's declared methods by name. invoke passes straight through unless there is no
 * license info or the license is a develop edition. In those cases each call counts against a
 * per-minute limit taken from the license flux, and a timer started in the constructor resets the
 * count every 60 seconds. As an InvocationHandler, the class also routes any reflected method onto
 * the wrapped service.
 */
package com.dc.esb.container.service;

import com.bis.impls.license.core.LicenseChecker;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProxyConsumerClientService implements InvocationHandler,IBaseService{
	private static MyLog log = MyLogHelper.getFactory().getLog(
			ProxyConsumerClientService.class);

	
	private IBaseService service;
	/**
	 * Static, so the count is shared by all instances, and every instance's timer resets it.
	 */
	private static int count = 0;
	/**
	 * Keyed by simple name and holding only methods declared on the wrapped class itself;
	 * overloads with the same name overwrite each other, so the last one getDeclaredMethods
	 * returns is kept.
	 */
	private Map<String, Method> methodMap;
	public ProxyConsumerClientService(IBaseService service) {
		this.service = service;
		methodMap = new HashMap<String, Method>();
		Method[] methods = service.getClass().getDeclaredMethods();
		for(Method m:methods){
			String name = m.getName();
			methodMap.put(name, m);
			
		}
		Timer timer = new Timer();
		// Each instance starts its own Timer, which runs first at once and then every 60 * 1000 =
		// 60000 ms.
		timer.scheduleAtFixedRate(new Counter(), 0, 60 * 1000);
	}
	
	// 每分钟清零调用计数
	class Counter extends TimerTask {
		public void run() {
			count = 0;
		}
	}
	
	public static boolean check() {
	  return true;	
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		
		// The method runs on the wrapped service, and the proxy argument is ignored; exceptions
		// from the target arrive wrapped in InvocationTargetException.
		return method.invoke(this.service, args);
	}

	@Override
	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException {
		// Without license info the flux limit applies; with license info, only a develop edition
		// is limited, and other editions go straight to the wrapped service without counting.
		if(LicenseChecker.getLicenseInfo() == null){
			return invokeWithFluxLimit(data,context);
		}else{
			boolean isDev = LicenseChecker.getLicenseInfo().isDevelopEdition();
			if(isDev){
				return invokeWithFluxLimit(data,context);
			}else{
				return service.invoke(data, context);
			}
		}
	}

	@Override
	public void start() throws ServiceMaintainException {
		
		
		// If the wrapped class does not declare start itself, the map holds null, and the
		// resulting failure is caught below and only printed.
		Method startMethod = methodMap.get("start");
		 try {
			invoke(null,startMethod,null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stop() throws ServiceMaintainException {
		Method stopMethod = methodMap.get("stop");
		try {
			invoke(null,stopMethod,null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isStarted() {
		Method isStartedMethod = methodMap.get("isStarted");
		boolean flag =false;
		try {
			// Any failure, including a missing isStarted method, leaves flag false.
			flag = (Boolean) invoke(null,isStartedMethod,null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	// 按License允许的每分钟最大流量限制调用次数
	private IServiceDataObject invokeWithFluxLimit(IServiceDataObject data, IBaseContext context){
		// With no license info the limit stays 0, so count >= 0 holds and every call is rejected
		// with ESB-E-000055.
		int max_mun_per_minute = 0;
		if(LicenseChecker.getLicenseInfo() != null){
			max_mun_per_minute = LicenseChecker.getLicenseInfo().getFlux();
		}
		// For example, with a flux of 100, calls 1 to 100 in a minute run, and the 101st finds
		// count at 100 and is rejected until the timer resets it.
		if(count >= max_mun_per_minute){
			String message = "开发版License，超过当前分钟的最大流量，稍后开始交易或者更换License.";
			AdaptorHelper.setError(context, "ESB-E-000055", message);
			return data;
		}else{
			Object[] args = {data,context};
			Method invokeMethod = methodMap.get("invoke");
			IServiceDataObject dataObj = null;
			try {
				dataObj = (IServiceDataObject)invoke(null,invokeMethod,args);
				// count rises only after a successful call, so failed calls do not use up the
				// limit; on failure the stack trace is printed and null is returned.
				count++;
				return dataObj;
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return dataObj;
		}
	}

}
