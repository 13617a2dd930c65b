/*
 * Sends the request in the context to a backend business service through a client connector and
 * stores a synchronous reply back into the context. invoke first rejects messages already past the
 * total timeout. It then resolves the target service id (the current proxy service when the cell
 * is PROXY-typed) and picks a connector from protocol identification, falling back to
 * PAASBussinessServicePost. Before sending, it runs the connector's mapped protocol flow on the
 * incoming message. Failures are recorded on the context through AdaptorHelper with ESB error
 * codes instead of being thrown.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.protocoladaptor.ProtocolFlowAdaptor;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolMode;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBusinessService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.governance.metadata.impls.SDO;

import java.io.IOException;

public class DefaultBusinessService implements IBusinessService {

    /**
     * Toggled only by start and stop; invoke does not check it.
     */
    private boolean isstarted = false;
    private static final MyLog log = MyLogHelper.getFactory().getLog(DefaultBusinessService.class);

    public boolean isStarted() {
        return isstarted;
    }

    public void start() throws ServiceMaintainException {
        isstarted = true;
    }

    public void stop() throws ServiceMaintainException {
        isstarted = false;
    }

    public DefaultBusinessService() {
    }

    public IServiceDataObject invoke(IServiceDataObject data,
                                     IBaseContext context) throws InvokeException {

        // Checked before any work so an expired request is never forwarded; this early return
        // leaves isReply unset.
        if(AdaptorHelper.checkOvertime_total(context))
        {
            AdaptorHelper.setError(context, "ESB-E-000052",
                    "Container received a timeout message!");
            if (log.isErrorEnabled())
                log.error("ESB OUT container received a overtime message from in.");
            return data;
        }
        String toid = getServiceID(context);
        
        String[] configs = protocolIdentify(context);
        // configs[0] is the protocol config id; a null array or null first entry yields no runtime
        // connector, which makes the next line try PAASBussinessServicePost.
        IClientConnector conn =  (IClientConnector)(configs==null||configs[0]==null?null:ProtocolManagerContainer.getInstance().getRuntimeConnector(configs[0]));

        conn = conn == null ? PAASBussinessServicePost.findConnector(context) : conn;
        if (conn == null)
        {
            String message = "No proper Client Connector mapping on " + toid + ",or connector not found";
            if(log.isErrorEnabled())
            {
                log.error(message);
            }
            AdaptorHelper.setError(context, "ESB-E-000005", message);
            return data;
        }

        if (log.isDebugEnabled())
        {
            log.debug("The request parameter is: \n" + LogHelper.logData(null, context));
        }

        String configid = null;
		// The connector's config id keys the protocol flow mapping, whose first entry is the flow
		// applied to the incoming context before sending.
		configid = conn.getConfig().getID();

        if (configid != null) {
			String[] protocolFlow = ProtocolManagerContainer.getInstance().getFlowMapping(configid);
			if (protocolFlow != null) {
				ProtocolFlowAdaptor.getInstance().incomming((ITransferableContext) context, data, protocolFlow[0]);
			}
		}

        // 0: 同步, 1: 异步, 2: 伪异步
        int mode = (Integer) context.getLocalizedValue("mode");

        // Null means there is nothing to send, so the call stops here with an error code.
        Object object = ContextDataHelper.drawOriginalObject(context);
        if(object ==null){
            String errorMsg = "Current message is null, can't convert it to IServiceDataObject";
            log.error(errorMsg);
            AdaptorHelper.setError(context, "ESB-E-000002", errorMsg);
            // A fresh empty SDO replaces the incoming data in the return value for this case.
            data = new SDO();
            //这时候不需在做协议的出站适配
            return data;
        }

        try {
            // send receives the whole context; its return value is treated as the reply only in
            // synchronous mode.
            Object obj = conn.send(context);

            // Only synchronous calls write the reply back. A null reply is accepted when the
            // context has an "inputCheck" value; otherwise it is raised as an IOException and
            // handled as a failed call below.
            if (mode == ProtocolMode.SYNCHRONOUS) {
                if(obj ==null &&(context.getLocalizedValue("inputCheck")==null)){
                    throw new IOException("The received data is null");
                }
                ContextDataHelper.injectOriginalData(context, obj);
            }

            if (log.isDebugEnabled())
            {
                switch (mode)
                {
                    case ProtocolMode.SYNCHRONOUS:
                        log.debug("Invoking business service " + toid + " in synchronous mode successfully.");
                        log.debug("The response parameter is: \n" + LogHelper.logData(null, context));
                        break;
                    case ProtocolMode.ASYNCHRONOUS:
                        log.debug("Invoking business service " + toid + " in asynchronous mode successfully.");
                        break;
                    case ProtocolMode.PSEUDO_ASYNCHRONOUS:
                        log.debug("Invoking business service " + toid + " in pseudo-asynchronous mode successfully.");
                        break;
                }
            }
            // Checked again after the provider answered, so a late reply is reported as a timeout
            // even though it was received, and isReply is not set.
            if(AdaptorHelper.checkOvertime_total(context))
            {
                AdaptorHelper.setError(context, "ESB-E-000052",
                        "Container received a timeout message!");
                if (log.isErrorEnabled())
                    log.error("ESB OUT container received a overtime message from provider.");
                return data;
            }

        } catch (IOException e) {
            String message = "Invoking business service " + toid + " failed, caused by: \n" + ExceptionHelper.fullPrintException(e);
            log.error(message);

            // The error is set only while the context still reports success, so an error code set
            // earlier is not overwritten.
            if(ESBCodes.isSuccessful(context)){
                AdaptorHelper.setError(context, "ESB-E-000002", message);
            }
        }
        // Reached after a successful send and after an IOException, marking the context as a reply
        // that did not come from the router.
        context.setLocalizedValue("isReply", true);
        context.setLocalizedValue("isFromRouter", false);

        return data;
    }

    /**
     * Looks up the cell registered for immuneServiceid; a PROXY-typed cell makes the id come from
     * proxy_current_service, while a missing cell or any other type gives immuneServiceid.
     */
    private String getServiceID(IBaseContext context)
    {
    	String serviceid = context.getDelocalizedValue("immuneServiceid");
    	ServiceType stype = null;
    	IServiceCell cell = LscManagerContainer.getInstance().getSrvCell(serviceid);
    	if(cell != null)
    	{
    		stype = (ServiceType)cell.getServiceProperty("serviceType");
    	}
    	if(stype == ServiceType.PROXY)
    	{
    		serviceid = context.getDelocalizedValue("proxy_current_service");
    	}
    	else
    	{
    		serviceid = context.getDelocalizedValue("immuneServiceid");
    	}
    	return serviceid;
    }

    /**
     * 协议识别：系统名称为空时使用业务服务中配置的协议，否则按系统（及服务）查找协议，未找到时使用业务服务中配置的协议
     */
    private String[] protocolIdentify(IBaseContext context)
    {
        ProtocolManagerContainer manager = ProtocolManagerContainer.getInstance();
        // Returned as null when there is no service id.
        String[] configs = null;
        String serviceId = getServiceID(context);
        String sys = context.getDelocalizedValue("realSystem");

        if (serviceId == null)
        {
            return configs;
        }

        if (sys == null) //依标准化配置确定
        {
            configs = manager.getConfigOnService(serviceId);
            log.debug("服务系统名称为null, 使用业务服务中配置的协议");
        }
        else
        {
        	
            log.debug("协议识别：" + "系统名称=" + sys + "  服务名称=" + serviceId);
            // A wildcard value of "*" means the protocol is found by system name alone.
            String serviceWildCard=context.getDelocalizedValue("SERVICEWILDCARD");
            //通配服务时仅按系统识别协议
            if(serviceWildCard!=null&&serviceWildCard.equals("*"))
            {
            	configs = ProtocolIdentifyManager.getInstance().getProtocol(sys);
            }
            else
            {
	            //优先以系统绑定的协议作为路由依据
	            configs = ProtocolIdentifyManager.getInstance().getProtocol(sys, serviceId);
                // Falls back to the service's configured protocol when the system/service binding
                // is missing or its first entry is an empty string.
                if (configs == null)
                {
                    log.warn("系统名称=" + sys + "  服务名称=" + serviceId + ", 没有找到协议,使用业务服务中配置的协议");
                    configs = manager.getConfigOnService(serviceId);
                }
                else if ("".equals(configs[0]))
                {
                    log.warn("系统名称=" + sys + "  服务名称=" + serviceId + ", 没有找到系统中服务绑定协议,使用业务服务中配置的协议");
                    configs = manager.getConfigOnService(serviceId);
                }
            }
        }

        // Logs only the first entry, the protocol config id used to find the connector.
        if (log.isDebugEnabled() && configs != null)
        {
            log.debug("协议识别结束：protocols = [" + configs[0] + "] ");
        }

        return configs;
    }
}
