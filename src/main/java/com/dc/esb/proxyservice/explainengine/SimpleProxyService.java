/*
 * Proxy service entry point. When the license allows proxy services, it reads the target service
 * id from the context, checks that this service is started, and delegates to the engine that
 * ProxyEngineFactory returns for that id. Failures are not thrown to the caller: they are recorded
 * on the context through AdaptorHelper.setError with an ESB code and logged, and the input data is
 * returned. The state flag only answers isStarted and is not consulted by invoke.
 */
package com.dc.esb.proxyservice.explainengine;

import com.bis.impls.license.core.LicenseChecker;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IProxyService;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.proxyservice.explainengine.impl.ProxyEngineFactory;
import com.dc.esb.proxyservice.explainengine.impl.ProxyException;
import com.dc.esb.proxyservice.explainengine.interfaces.ISimpleProxyEngine;

public class SimpleProxyService implements IProxyService
{
	private static MyLog log = MyLogHelper.getFactory().getLog(
			SimpleProxyService.class);
	private boolean state = false;

	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException
	{
        // Without license info or the proxy-service permission, error ESB-E-000057 is set and the
        // input is returned untouched.
        if(LicenseChecker.getLicenseInfo() != null && LicenseChecker.getLicenseInfo().isCanRunWithProxyService()){
            // ret stays as the input data unless the engine call completes, so a failure returns
            // the request unchanged.
            IServiceDataObject ret = data;
            String serviceId = null;
            try
            {
                // 获取代理服务名称
                serviceId = context.getDelocalizedValue("immuneServiceid");
                IService proxy = ServiceContainer.getInstance().getService(serviceId);
                if (!proxy.isStarted())
                {
                    // Reports ESB-E-000006 when the looked-up service is not running.
                    ProxyException.setErrorCodeAndThrow(
                            "ESB-E-000006", "代理服务" +
                            serviceId + "未启动", null, log);
                }
                // 根据服务名称获取代理引擎
                ISimpleProxyEngine engine = ProxyEngineFactory.getProxyEngine(serviceId);
                ret = engine.invoke(data, context);
            } catch (Exception e)
            {
                String msg = "代理服务引擎运行失败";
                if(e instanceof ProxyException){
                    msg = ((ProxyException)e).getErrorMsg();
                    String code = ((ProxyException)e).getErrorCode();
                    // Blank codes fall back to ESB-E-000004 and empty messages to a text naming
                    // the service id; other exceptions get ESB-E-000004 with the generic
                    // engine-failure message.
                    if(code==null||code.trim().length()<1){
                        code="ESB-E-000004";
                    }
                    if(msg==null||msg.length()<1){
                        msg="调用服务："+serviceId+"　出现异常";
                    }
                    AdaptorHelper.setError(context, code, msg);
                }else{
                    AdaptorHelper.setError(context, "ESB-E-000004", msg);
                }

                log.error(msg,e);
            }
            return ret;
        }else{
            AdaptorHelper.setError(context, "ESB-E-000057", "您的license不允许使用组合服务");
            System.out.println("您当前license组合服务功能不允许使用");
            return data;
        }
	}

	public void start() throws ServiceMaintainException
	{
		this.state = true;
	}

	public void stop() throws ServiceMaintainException
	{
		this.state = false;
	}

	public boolean isStarted()
	{
		return state;
	}

}
