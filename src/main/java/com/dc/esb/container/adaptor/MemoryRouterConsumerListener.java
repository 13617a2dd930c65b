/*
 * Handles reply and error messages that the core router delivers back to the consumer side and
 * routes each one back to whoever is waiting for it. It first unwraps an InnerMessage, tells
 * errors from replies by the MXSD_MSG_TYPE header, resolves the flow name and the pass-through
 * flag, and converts the payload between byte[] and IServiceDataObject. Then it branches on the
 * protocol mode in MXSD_IN_PMODE. A synchronous reply is handed to the waiting thread through its
 * SynObject. An asynchronous or pseudo-asynchronous reply gets a fresh context and is fed into the
 * adaptor frame with incomming.
 */
package com.dc.esb.container.adaptor;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.frame.AdaptorFlowIdentify;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolMode;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.sclite.trans.EmbeddedContext;
import com.dc.esb.container.service.adaptorflowidentify.AdaptorFlowIdentifyContainer;
import com.dc.esb.container.service.utils.SynObject;
import com.dc.esb.container.service.utils.SynObjectHolder;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.governance.metadata.impls.SDO;
import com.renribex.interfaces.esb.client.MemoryRouterIServiceHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class MemoryRouterConsumerListener implements MemoryRouterIServiceHandler {
    private static final MyLog log = MyLogHelper.getFactory().getLog(MemoryRouterConsumerListener.class);

    /**
     * Returns null on every path; results are delivered only by side effect, either into a waiting
     * SynObject or through the adaptor frame.
     */
    public byte[] dispatch(String serviceName, Object msg, Properties appHeaders) {
        // Stays null unless msg is an InnerMessage; reads of delocalized below allow for null.
        Map<String,PropertyBean> delocalized =null;
        // An InnerMessage carries the payload plus the delocalized context properties; reassigning
        // msg makes the later type checks see the payload itself.
        if(msg instanceof InnerMessage){
            InnerMessage innerMsg = (InnerMessage)msg;
            msg = innerMsg.getMsg();
            delocalized = innerMsg.getDelocalized();
        }
        //接收应答消息
        boolean errReturned = false;
        String sErr = appHeaders.getProperty("MXSD_MSG_TYPE");
        // Only the exact value MXSD_TYPE_ERROR marks an error; a missing or different header is
        // treated as a normal reply.
        if(sErr != null && sErr.equals("MXSD_TYPE_ERROR")){
            if (log.isInfoEnabled())
                log.info("ESBConsumerListener has received a error message from core-router! ");
            errReturned = true;
        }else{
            if (log.isInfoEnabled())
                log.info("ESBConsumerListener has received a reply message from core-router! ");
        }

        // The channel name is taken from MXSD_FROM for errors and from MXSD_TO for replies, and
        // the target service name is read from the opposite header, so the two names never come
        // from the same header.
        String from = errReturned ? appHeaders.getProperty("MXSD_FROM") : appHeaders.getProperty("MXSD_TO"); //服务名
        int mode = 0;
        try {
            // A missing or non-numeric MXSD_IN_PMODE makes parseInt throw, and the message is
            // dropped by returning null.
            mode = Integer.parseInt(appHeaders.getProperty("MXSD_IN_PMODE"));
        } catch (Exception e) {
            log.error("Parse protocol mode failed", e);
            return null;
        }
        IBaseContext context = null; //ESB上下文
        IServiceDataObject data = null; //业务数据
        // The flow name is looked up in this order: the inflowname carried in delocalized, then
        // the in-adaptor mapped to the channel, then the flow registered for the service name.
        PropertyBean flow = delocalized == null ? null : delocalized.get("inflowname");//原始入口
        String flowname = null;
        if (null == flow) {
        	flowname = AdaptorFlowIdentifyContainer.getInstance().getInAdaptor(from);
        	if (null == flowname) {
        		flowname = AdaptorFlowIdentify.getInstance().getFlowIdByServiceName(from);
        	}
        }else{
            flowname = flow.getValue();
        }
        boolean isThrough = false;
    	// An explicit isThrough property wins, compared case-insensitively ("TRUE" gives true,
    	// "yes" gives false); only when it is absent does the flow's configuration decide.
    	PropertyBean propertyBean = delocalized == null ? null : delocalized.get("isThrough");
    	if(propertyBean != null){
    		String through = propertyBean.getValue();
    		isThrough = "true".equalsIgnoreCase(through);
    	}else{
    		isThrough = AdaptorHelper.checkThrough(flowname);
    	}
    	
        String to = errReturned ? appHeaders.getProperty("MXSD_TO") : appHeaders.getProperty("MXSD_FROM"); //访问服务名
    	// A flow that is not pass-through needs an SDO: an SDO payload is used as it is, and any
    	// other payload is cast to byte[] and parsed against the target service's definition.
    	if(!isThrough){
    		if (msg instanceof IServiceDataObject) {
        		data = (IServiceDataObject) msg;
        	}else{
                try {
                	// StoreForwardService replies get an empty SDO instead of a parse of the
                	// bytes.
                	if(to.equalsIgnoreCase("StoreForwardService")){
                		data = new SDO();
                	}else{
	                    Properties props = new Properties();
	                    props.setProperty("serviceid", to);
	                    data = DataFactory.getSDOHelper().load((byte[])msg, props);
                	}
                	if(log.isDebugEnabled()){
                		log.debug("Convert bytes to IServiceDataObject " + data);
                	}
				} catch (IOException e) {
					log.error("Convert bytes to IServiceDataObject failed! ", e);
					return null;
				}
        	}
    	}else{
    		// A pass-through flow keeps raw bytes: an SDO payload is serialized with
    		// alternative=true so that msg becomes byte[], and data stays null in this branch.
    		if (msg instanceof IServiceDataObject) {
		        try {
		            Properties props = new Properties();
		            props.setProperty("alternative", "true");
		            props.setProperty("serviceid", to);
		            msg = DataFactory.getSDOHelper().save((IServiceDataObject)msg, props);
		            if(log.isDebugEnabled()){
                		log.debug("Convert IServiceDataObject to byte[] " + new String((byte[])msg, "utf-8"));
                	}
				} catch (IOException e) {
					log.error("Convert IServiceDataObject to byte[] failed! ", e);
					return null;
				}
        	}
    	}

        // 激活适配框架入口
        if (log.isInfoEnabled())
            log.info("Start to enter ESB Adaptor InFrame in " + LogHelper.logMode(mode) + " mode...");
        switch (mode) {
            case ProtocolMode.SYNCHRONOUS: // 同步
            	// On error the embedded context is built fresh and holds only code and message, so
            	// the correlation uuid must come from the MXSD_UUID header; otherwise it is read
            	// from the embedded context rebuilt from delocalized.
            	String uuid = "";
            	IEmbeddedContext sembedded = null;
            	if(errReturned){
            		uuid = appHeaders.getProperty("MXSD_UUID");
            		sembedded = newErrEmbedded("ESB-E-000053",appHeaders.getProperty("MXSD_ERROR_MSG"));
            	}else{
            		sembedded = ContextBuildHelper.getEmbeddedContext(delocalized);
            		uuid = sembedded.getValue("uuid").getValue();
            	}
                Object lock = null;
                // SynObjectHolder maps each pending synchronous request's uuid to the object its
                // caller waits on; with no entry, the log treats the reply as timed out and it is
                // dropped.
                SynObject syn = SynObjectHolder.getRequests().get(uuid);
                if (syn == null) {
                    if (log.isDebugEnabled())
                        log.error("Can not find synchronous lock on [" + uuid + "]-[" + System.currentTimeMillis() + "],the response message is timeout. Abandoning the message is preferred!");
                    return null;
                }
                lock = syn;
                ((SynObject) lock).setData(data);
                ((SynObject) lock).setOriginalData(msg);
                ((SynObject) lock).setEmbeddedContext(sembedded);
                ((SynObject) lock).setAllSet(true);
                // notify requires holding the lock's monitor, or it throws
                // IllegalMonitorStateException; it wakes a single waiting thread.
                synchronized (lock) {
                    lock.notify();
                }
                break;
            case ProtocolMode.ASYNCHRONOUS: // 异步
                //构建ESB消息头对象ESBContext,主要封装callback和callback config信息
                context = AdaptorFactory.getAdaptorFrame().createContext();
                ContextBuildHelper.buildRespContext(appHeaders, (ITransferableContext)context, delocalized);

                // 根据服务名获取协议
                ProtocolManagerContainer manager = ProtocolManagerContainer.
                        getInstance();
                // configs[1] of the channel binding is the config id whose runtime connector
                // receives the reply; a missing binding leaves the connector null.
                String[] configs = manager.getConfigsOnChannel(from);
                String configid = configs == null ? null : configs[1];
                IServerConnector conn = configid == null ? null :
                                        (IServerConnector) manager.
                                        getRuntimeConnector(configid);

                context.setLocalizedValue("connector", conn);
                context.setLocalizedValue("isReply", true);
                context.setLocalizedValue("isFromRouter", true);
                context.setDelocalizedValue("flowname", flowname);
                
                if(errReturned){
                	AdaptorHelper.setError(context, "ESB-E-000053", appHeaders.getProperty("MXSD_ERROR_MSG"));
                }
                if(isThrough){
                	context.setLocalizedValue("originalData", msg);
                }
                
                // A failure in the header check is only printed, and the message still enters the
                // frame.
                try {
					AdaptorHelper.checkHeaderAfterRouter(context,data);
				} catch (Exception e) {
					e.printStackTrace();
				}
                AdaptorFactory.getAdaptorFrame().incomming(context, data, mode);
                break;
            case ProtocolMode.PSEUDO_ASYNCHRONOUS: // 冲正
            	IEmbeddedContext pembedded = null;
            	String rChain = "";
            	if(errReturned){
            		rChain = appHeaders.getProperty("MXSD_RCHAIN");
            		pembedded = newErrEmbedded("ESB-E-000053",appHeaders.getProperty("MXSD_ERROR_MSG"));
            	}else{
            		 pembedded = ContextBuildHelper.getEmbeddedContext(delocalized);
            		 rChain = pembedded.getValue("recoverChain").getValue();
            	}
                
                // The recover chain must contain '#' to be processed: "a#b" passes, while "ab", ""
                // or null are logged and dropped.
                if(null != rChain && rChain.indexOf("#") != -1){
                	context = AdaptorFactory.getAdaptorFrame().createContext();
                	((ITransferableContext)context).setEmbeddedContext(pembedded);
                    context.setDelocalizedValue("recoverChain", rChain);
                    context.setLocalizedValue("isReply", true);
                    context.setLocalizedValue("isFromRouter", true);
                    
                    if(isThrough){
                    	context.setLocalizedValue("originalData", msg);
                    }
                    
                    try {
    					AdaptorHelper.checkHeaderAfterRouter(context,data);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
                    AdaptorFactory.getAdaptorFrame().incomming(context, data, mode);
                }else{
                    log.error("Invalid recover chain: "+rChain+". Abandoning the message is preferred!");
                    return null;
                }
                break;
            // An unknown mode is only logged, and the method falls through to return null.
            default:
                log.error("Unrecgonized Protocol Mode: " + mode);
        }

        return null;
    }

    /**
     * This byte[] overload does nothing; Java chooses it at compile time only when the argument's
     * static type is byte[].
     */
    public byte[] dispatch(String serviceName, byte[] msg, Properties addHeaders) {
        return null;
    }
    
    /**
     * Builds a standalone embedded context holding just the code and message as RGLOBALVAR
     * properties; it stands in for the delocalized context when the router reports an error.
     */
    public IEmbeddedContext newErrEmbedded(String code,String message){
    	IEmbeddedContext embedded = new EmbeddedContext();
    	embedded.setValue("code", new PropertyBean("code", code, PropertyType.RGLOBALVAR, 0));
    	embedded.setValue("message", new PropertyBean("message", message, PropertyType.RGLOBALVAR, 0));
    	return embedded;
    }
}
