/*
 * Runs a fixed sequence of registered services on one data object, feeding each step's result to
 * the next, and picks optional branches from the value at /sdoroot/BH_PAY_NO. invoke wraps doProxy
 * and turns any failure into an error code and message on the context instead of throwing. Each
 * step goes through callService or callForceService into doService, which looks the service up,
 * checks it is started, dispatches it by service type either inline or on a new thread, and merges
 * its output into the input. When a step fails, doProxy runs that step's force services, logging
 * their own failures, and then rethrows the step's error so no later step runs.
 */
package com.dc.esb.proxyservice.explainengine.impl.proxyengines;

import com.dc.esb.container.ManagementException;
import com.dc.esb.container.adaptor.frame.ProcessHelper;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IProxyService;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.proxyservice.TransformToSDO;
import com.dc.esb.container.sclite.ScliteFactory;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.proxyservice.explainengine.impl.ProxyException;


public class Comp1 implements IProxyService{



	private static MyLog log = MyLogHelper.getFactory().getLog(Comp1.class);

	/**
	 * Set only by start and stop and read by isStarted; invoke does not consult it.
	 */
	private boolean state=false;



	/**
	 * On failure ret still holds the input, because the assignment from doProxy never completed,
	 * so callers get the original data back and must read the context for the error.
	 */
	@Override

	public IServiceDataObject invoke(final IServiceDataObject data, final IBaseContext context)

			throws InvokeException {

		IServiceDataObject ret = data;

		try {

			log.info("简单编译代理服务引擎Comp1开始运行");

			ret = doProxy(data, context);

			log.info("简单编译代理服务引擎Comp1运行结束");

		} catch (Exception e) {

			String msg = "简单编译代理服务引擎Comp1运行失败";

			// A ProxyException supplies its own code and message; any other exception is reported
			// with code ESB-E-000004 and the generic failure text.
			if (e instanceof ProxyException) {

				msg = ((ProxyException) e).getErrorMsg();

				AdaptorHelper.setError(context, ((ProxyException) e).getErrorCode(), msg);

			} else {

				AdaptorHelper.setError(context, "ESB-E-000004", msg);

			}

			log.error(msg, e);

		}

		return ret;

	}



	/**
	 * Steps run strictly in this order, each taking the previous step's output. A failing step
	 * leaves ret at the last good result, and that result is what its force services receive. For
	 * example, if Busi2 fails, BusiForce1 and then BusiForce3 run on Busi1's output, each failure
	 * is only logged, and then Busi2's exception propagates.
	 */
	private IServiceDataObject doProxy(IServiceDataObject data, IBaseContext context) throws ProxyException {

		IServiceDataObject ret = data;

		try{
			ret = callService(ret, context, "Busi1",false);
		}catch(ProxyException e3){

			try{
				ret = callForceService(ret,context,"BusiForce3",false);
			}catch (ProxyException e4){
				e4.printStackTrace();
				log.error("强制服务："+"BusiForce3"+" 调用失败",e4);
			}
			throw e3;
		}


		try{
			ret = callService(ret, context, "Busi2",false);
		}catch(ProxyException e3){

			try{
				ret = callForceService(ret,context,"BusiForce1",false);
			}catch (ProxyException e4){
				e4.printStackTrace();
				log.error("强制服务："+"BusiForce1"+" 调用失败",e4);
			}

			try{
				ret = callForceService(ret,context,"BusiForce3",false);
			}catch (ProxyException e4){
				e4.printStackTrace();
				log.error("强制服务："+"BusiForce3"+" 调用失败",e4);
			}
			throw e3;
		}


		// BusiForce1 runs here as an ordinary step through callService, so the force flag is not
		// set and the context code check in doService applies.
		try{
			ret = callService(ret, context, "BusiForce1",false);
		}catch(ProxyException e3){

			try{
				ret = callForceService(ret,context,"BusiForce3",false);
			}catch (ProxyException e4){
				e4.printStackTrace();
				log.error("强制服务："+"BusiForce3"+" 调用失败",e4);
			}
			throw e3;
		}


		try{
			// threadCall is true, so Busi3 runs on its own thread and this call returns its input
			// unchanged without waiting. A failure inside that thread never reaches this catch;
			// doForceService handles it there instead.
			ret = callService(ret, context, "Busi3",true);
		}catch(ProxyException e3){

			try{
				ret = callForceService(ret,context,"BusiForce3",false);
			}catch (ProxyException e4){
				e4.printStackTrace();
				log.error("强制服务："+"BusiForce3"+" 调用失败",e4);
			}
			throw e3;
		}


		log.info("判断条件：sdo?path=/sdoroot/BH_PAY_NO,sdo?path=/sdoroot/BH_PAY_NO,sdo?path=/sdoroot/BH_PAY_NO 的表达式：\"111\".equals(${a}) || ( \"aaa\".equals(${a}) && \"fff\".equals(${a}) )");

		// All three reads use the same path on the current ret. getValue throws when the value is
		// missing or null, so an absent BH_PAY_NO aborts the chain instead of making the condition
		// false.
		Object payNoA = getValue("sdo?path=/sdoroot/BH_PAY_NO,sdo?path=/sdoroot/BH_PAY_NO,sdo?path=/sdoroot/BH_PAY_NO", "/sdoroot/BH_PAY_NO", ret);
		Object payNoB = getValue("sdo?path=/sdoroot/BH_PAY_NO,sdo?path=/sdoroot/BH_PAY_NO,sdo?path=/sdoroot/BH_PAY_NO", "/sdoroot/BH_PAY_NO", ret);
		Object payNoC = getValue("sdo?path=/sdoroot/BH_PAY_NO,sdo?path=/sdoroot/BH_PAY_NO,sdo?path=/sdoroot/BH_PAY_NO", "/sdoroot/BH_PAY_NO", ret);

		// && binds tighter than ||, so for value v this is "111".equals(v) || ("aaa".equals(v) &&
		// "fff".equals(v)). For v = "111" it is true; for v = "aaa" the "fff" test makes the
		// second clause false.
		boolean result1 = "111".equals(payNoA)||"aaa".equals(payNoB)&&"fff".equals(payNoC);
		if (result1) { // true code fragment

			try{
				ret = callService(ret, context, "Busi4",false);
			}catch(ProxyException e4){

				try{
					ret = callForceService(ret,context,"BusiForce3",false);
				}catch (ProxyException e5){
					e5.printStackTrace();
					log.error("强制服务："+"BusiForce3"+" 调用失败",e5);
				}
				throw e4;
			}


			log.info("判断条件：sdo?path=/sdoroot/BH_PAY_NO 的表达式：\"222\".equals(${a})");

			// Read again from ret after Busi4, so a value that Busi4 changed decides this branch.
			Object payNo2 = getValue("sdo?path=/sdoroot/BH_PAY_NO", "/sdoroot/BH_PAY_NO", ret);
			boolean result2 = "222".equals(payNo2);
			if (result2) { // true code fragment

				try{
					// A Busi5 failure runs BusiForce2, BusiForce3 and BusiForce4, in that order,
					// before rethrowing.
					ret = callService(ret, context, "Busi5",false);
				}catch(ProxyException e5){

					try{
						ret = callForceService(ret,context,"BusiForce2",false);
					}catch (ProxyException e6){
						e6.printStackTrace();
						log.error("强制服务："+"BusiForce2"+" 调用失败",e6);
					}

					try{
						ret = callForceService(ret,context,"BusiForce3",false);
					}catch (ProxyException e6){
						e6.printStackTrace();
						log.error("强制服务："+"BusiForce3"+" 调用失败",e6);
					}

					try{
						ret = callForceService(ret,context,"BusiForce4",false);
					}catch (ProxyException e6){
						e6.printStackTrace();
						log.error("强制服务："+"BusiForce4"+" 调用失败",e6);
					}
					throw e5;
				}


				try{
					ret = callService(ret, context, "Busi6",false);
				}catch(ProxyException e5){

					try{
						ret = callForceService(ret,context,"BusiForce2",false);
					}catch (ProxyException e6){
						e6.printStackTrace();
						log.error("强制服务："+"BusiForce2"+" 调用失败",e6);
					}

					try{
						ret = callForceService(ret,context,"BusiForce3",false);
					}catch (ProxyException e6){
						e6.printStackTrace();
						log.error("强制服务："+"BusiForce3"+" 调用失败",e6);
					}
					throw e5;
				}


				try{
					ret = callService(ret, context, "BusiForce2",false);
				}catch(ProxyException e5){

					try{
						ret = callForceService(ret,context,"BusiForce3",false);
					}catch (ProxyException e6){
						e6.printStackTrace();
						log.error("强制服务："+"BusiForce3"+" 调用失败",e6);
					}
					throw e5;
				}
			}

		} // end if true


		// Evaluated whether or not the first branch was taken, on whatever ret the earlier steps
		// produced.
		log.info("判断条件：sdo?path=/sdoroot/BH_PAY_NO 的表达式：\"333\".equals(${a})");

		Object payNo3 = getValue("sdo?path=/sdoroot/BH_PAY_NO", "/sdoroot/BH_PAY_NO", ret);
		boolean result3 = "333".equals(payNo3);
		if (result3) { // true code fragment

			try{
				ret = callService(ret, context, "Busi7",false);
			}catch(ProxyException e4){

				try{
					ret = callForceService(ret,context,"BusiForce3",false);
				}catch (ProxyException e5){
					e5.printStackTrace();
					log.error("强制服务："+"BusiForce3"+" 调用失败",e5);
				}
				throw e4;
			}


                log.info("判断条件：sdo?path=/sdoroot/BH_PAY_NO 的表达式：\"444\".equals(${a})");

				// Read after Busi7. This branch was entered with "333", so result4 is true only
				// when Busi7's output holds "444".
				Object payNo4 = getValue("sdo?path=/sdoroot/BH_PAY_NO", "/sdoroot/BH_PAY_NO", ret);
				boolean result4 = "444".equals(payNo4);
				if (result4) { // true code fragment

					try{
						ret = callService(ret, context, "Busi8",false);
					}catch(ProxyException e5){

						try{
							ret = callForceService(ret,context,"BusiForce3",false);
						}catch (ProxyException e6){
							e6.printStackTrace();
							log.error("强制服务："+"BusiForce3"+" 调用失败",e6);
						}
						throw e5;
					}


					try{
						ret = callService(ret, context, "Busi9",false);
					}catch(ProxyException e5){

						try{
							ret = callForceService(ret,context,"BusiForce3",false);
						}catch (ProxyException e6){
							e6.printStackTrace();
							log.error("强制服务："+"BusiForce3"+" 调用失败",e6);
						}
						throw e5;
					}
				}

		} // end if true


		try{
			ret = callService(ret, context, "Busi10",false);
		}catch(ProxyException e3){

			try{
				ret = callForceService(ret,context,"BusiForce3",false);
			}catch (ProxyException e4){
				e4.printStackTrace();
				log.error("强制服务："+"BusiForce3"+" 调用失败",e4);
			}
			throw e3;
		}


		// BusiForce3 and Busi11 have no force services, so their failures propagate at once.
		try{
			ret = callService(ret, context, "BusiForce3",false);
		}catch(ProxyException e5){
			throw e5;
		}


		try{
			ret = callService(ret, context, "Busi11",false);
		}catch(ProxyException e5){
			throw e5;
		}


		try{
			ret = callService(ret, context, "CompA", false);
		}catch(ProxyException e){

			try{
				ret = callForceService(ret,context,"BusiForce4",false);
			}catch (ProxyException e4){
				e4.printStackTrace();
				log.error("强制服务："+"BusiForce4"+" 调用失败",e4);
			}
			throw e;
		}


		try{
			ret = callService(ret, context, "BusiForce4",false);
		}catch(ProxyException e6){
			throw e6;
		}



		return ret;

	}

	/**
	 * Ordinary call: not forced, so doService treats a code left on the context as a failure.
	 */
	private IServiceDataObject callService(IServiceDataObject data,IBaseContext context,String serviceName,boolean threadCall) throws ProxyException{
		return doService(data,context,serviceName,false,threadCall);
	}

	/**
	 * Marks the context as force-executing before the call and passes hasException true. Nothing
	 * in this class resets the flag, so it remains set on the context for later calls.
	 */
	private IServiceDataObject callForceService(IServiceDataObject data,IBaseContext context,String serviceName,boolean threadCall) throws ProxyException{
		context.setDelocalizedValue("MXSD_BR_FORCE_EXECUTE", "true");
		return doService(data,context,serviceName,true,threadCall);
	}

	/**
	 * Asynchronous failure handling: only Busi3 maps to a force service, BusiForce3; any other
	 * name returns data untouched. Errors from BusiForce3 are logged, not thrown.
	 */
	private IServiceDataObject doForceService(IServiceDataObject data,IBaseContext context,String serviceName) {
		IServiceDataObject ret = data;
		if ("Busi3".equals(serviceName)) {
			try{
				ret = callForceService(ret,context,"BusiForce3",false);
			}catch (ProxyException e4){
				e4.printStackTrace();
				log.error("强制服务："+"BusiForce3"+" 调用失败",e4);
			}
		}


		return ret;
	}

	private IServiceDataObject doService(IServiceDataObject data,IBaseContext context,String serviceName,boolean hasException,boolean threadCall) throws ProxyException{
		IServiceDataObject ret = data;
		try{
			log.info("代理服务开始调用"+" <<"+serviceName+">>");
			// The shared context's "flowname" is overwritten on every call, including force
			// services.
			context.setDelocalizedValue("flowname", serviceName);
			IService impl = ServiceContainer.getInstance().getService(serviceName);
			IServiceCell cell = ServiceFactory.createDefaultServiceFactory().getServiceManager().getService(serviceName);
			ServiceType st = (ServiceType)cell.getServiceProperty("serviceType");
			if (impl == null) {
				ProxyException.setErrorCodeAndThrow("ESB-E-000004","服务: <"+serviceName+"> 没有注册!" , null, log);
			}
			if (!impl.isStarted()) {
				ProxyException.setErrorCodeAndThrow("ESB-E-000004","服务：<"+serviceName+"> 没有启动!" , null, log);
			}
			// Inline dispatch: business and proxy services go through ProcessHelper with the force
			// flag on when hasException is true or the context already holds a non-successful
			// code. Base services are invoked directly, and any other type leaves ret as the
			// input.
			if(!threadCall) {
				switch(st) {
					case BUSINESS:
					case PROXY:
						ret = new ProcessHelper().newProcess(data, serviceName, context, hasException || (!ESBCodes.isSuccessful(context)));
						break;
					case BASE:
						ret = impl.invoke(data, context);
						break;
				}
			} else {
				log.info("代理服务异步调用 <<"+serviceName+">>");
				// asynchronous call on a copy of the context and the data: failures are only logged
				// and the force services run
				final IBaseContext targetContext = ScliteFactory.getContextPool().create();
				// The worker runs on a fresh pooled context filled by fullCopyContext and on a
				// clone of data, not on the caller's objects; null data stays null.
				ContextBuildHelper.fullCopyContext(context, targetContext);
				final IServiceDataObject sdo = data != null ? data.clone() : null;
				Thread t = new Thread(new Runnable(){
					@Override
					public void run() {
						try{
							switch(st) {
								case BUSINESS:
								case PROXY:
									new ProcessHelper().newProcess(sdo, serviceName, targetContext, true);
									break;
								case BASE:
									impl.invoke(sdo, targetContext);
									break;
							}
						}catch(Exception e){
							String msg = "调用服务："+serviceName+"　出现异常";
							ProxyException ex = new ProxyException(msg, e);
							ex.setErrorCode("ESB-E-000004");
							ex.setErrorMsg(msg);
							log.error(ex.getErrorMsg(), ex);
							doForceService(sdo,targetContext,serviceName);

						}
					}
				});
				// The thread is not joined, so doService returns at once with ret equal to data,
				// and the merge below is skipped.
				t.start();
			}

			// For non-forced calls, any non-null "code" on the context after the service returns
			// counts as a failure. Forced calls skip this check, so a code already present does
			// not fail them.
			if (!hasException && context.getDelocalizedValue("code") != null) {
				throw new ProxyException("服务:"+serviceName+"调用异常");
			}
			// Merges only when the service returned a different, non-null object; otherwise ret is
			// returned as is.
			if(data != null && ret != null && ret != data) {
				ret = TransformToSDO.margeSDO(null, data, ret);
			}
			log.debug("代理服务调用 <<"+serviceName+">>"+"结束");
		}
		catch (ManagementException e){
			String error = context.getDelocalizedValue("code");
			String message = context.getDelocalizedValue("message");
			ProxyException.setErrorCodeAndThrow(error, message, e, log);
		}
		catch (RuntimeException e){
			String error = context.getDelocalizedValue("code");
			String message = context.getDelocalizedValue("message");
			ProxyException.setErrorCodeAndThrow(error, message, e, log);
		}
		catch (Exception e){
			String msg = "调用服务："+serviceName+"　出现异常";
			ProxyException.setErrorCodeAndThrow("ESB-E-000004", msg, e, log);
		}
		return ret;
	}

	/**
	 * key only labels error messages; path is what is read. A null path, a null sdo and a missing
	 * or null value each raise ESB-E-000004 rather than yielding null.
	 */
	private Object getValue(String key,String path,IServiceDataObject sdo) throws ProxyException{
		Object value = null;
		if (path == null){
			ProxyException.setErrorCodeAndThrow("ESB-E-000004", "表达式:"+key+" 拼写错误", null, log);
		}else{
			if (sdo == null){
				ProxyException.setErrorCodeAndThrow("ESB-E-000004", "取表达式:"+key+" 时发现SDO为null", null, log);
			}else{
				value = sdo.get(path);
				if (value == null) {
					ProxyException.setErrorCodeAndThrow("ESB-E-000004", "参数:"+key+" 在取路径："+path+" 时SDO中未找到，或值为null", null, log);
				}
			}

		}
		return value;
	}

	/**
	 * start and stop only toggle the state flag.
	 */
	@Override
	public void start() throws ServiceMaintainException {
		this.state=true;

	}

	@Override
	public void stop() throws ServiceMaintainException {
		this.state=false;
	}

	@Override
	public boolean isStarted() {
		return this.state;
	}

}
