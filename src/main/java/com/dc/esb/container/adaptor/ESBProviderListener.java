/*
 * Handles messages the core router delivers to a provider. Detection messages are echoed, admin
 * messages go to the manager, and error returns and messages stamped before the container started
 * are dropped. Replies go to OverFrameBroker. For a request, the code finds the flow and service
 * cell, rebuilds the context stack from the MXSD_element headers, and decodes the top element as
 * the embedded context. It then picks the protocol mode from the proxy setup or from the protocol
 * bound to the real system or service. A context is created (cached for pseudo-asynchronous),
 * merged, filled from headers and node identity, given the raw bytes or loaded data, and passed to
 * incomming.
 */
package com.dc.esb.container.adaptor;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.frame.AdaptorFlowIdentify;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.ProtocolMode;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.launcher.ContainerLauncher;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.container.proxyservice.broker.BrokerFactory;
import com.dc.esb.container.proxyservice.broker.OverFrameBroker;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.sclite.trans.ContextCoderDecoder;
import com.dc.esb.container.sclite.trans.ContextMerger;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.governance.metadata.impls.SDO;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 提供者ESB适配器监听器
 */
public class ESBProviderListener implements IServiceHandler {

	/**
	 * One logger shared by every instance of the listener.
	 */
	private final static MyLog log = MyLogHelper.getFactory().getLog(ESBProviderListener.class);

	
	/**
	 * 服务调用分发器
	 */
	@Override
	public byte[] dispatch(String serviceName, byte[] msg, Properties appHeaders) {
		//定义是否直通
		boolean isThrough = false;
		//检验header是否为空
		if(appHeaders != null){
			
			
			//静态报文识别
	        if (appHeaders.getProperty("MXSD_DETECTION_MSG") != null && appHeaders.getProperty("MXSD_DETECTION_MSG").equalsIgnoreCase("true")){
	        	// A detection message is returned unchanged.
	        	return msg;
	        }
	        //用于判断该消息是否为admin传过来的消息
	        else if("ADMIN_MESSAGE".equalsIgnoreCase(appHeaders.getProperty("MXSD_MSG_TYPE"))){
				// The manager's result is returned as the response to an admin message.
				return ManagerFactory.getManager().process(msg, appHeaders);
			}
	        else {
	        	String sErr = appHeaders.getProperty("MXSD_MSG_TYPE");
	        	//检查是否错误返回
	            if(sErr != null && sErr.equals("MXSD_TYPE_ERROR")){
	            	if(log.isDebugEnabled()) log.debug("ESB\u9519\u8bef\u6d88\u606f\uff0c\u4e0d\u505a\u5904\u7406\uff01");
	            	// Unlike the consumer side, error returns are logged at debug level and
	            	// dropped.
	            	return null;
	            }
	            
	            //检测是否为积压消息
	            if(isCumulate(appHeaders)){
	            	if(log.isInfoEnabled()) log.info("discard a cumulate message with header " + appHeaders );
	            	return null;
	            }
	            
				// Only the exact lowercase string "true" marks a reply.
				boolean isReply = "true".equals(appHeaders.getProperty("MXSD_isReply"));
				//记录日志
				if(log.isDebugEnabled()) log.debug("ESBProviderListener has received a " + (isReply ? "reply" : "request") + " message from core-router! ");

				//通过over_frame对此报文进行相应操作
				if (isReply) {
					try {
						// Replies are handed to OverFrameBroker; an IOException there is only
						// printed, and null is returned either way.
						OverFrameBroker.response(msg, appHeaders);
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				// 调用ESB服务
				int mode = 0;
				String serviceId = appHeaders.getProperty("MXSD_TO");
				ServiceType stype = null;
				String flowId = null;
				//从消息头获取流程名
				flowId = (String)appHeaders.get("MXSD_OUT_FLOWNAME");
				// 消息头中没有时按服务名查找流程名
				if(flowId == null) {
					flowId = AdaptorFlowIdentify.getInstance().getFlowIdByServiceName(serviceId);
				}
				IServiceCell cell = null;
				cell = LscManagerContainer.getInstance().getSrvCell(serviceId);
				if (cell!=null) {
					stype = (ServiceType)cell.getServiceProperty("serviceType");
				}
				else {
					//找不到服务单元时按直通处理
					flowId = "paas_business_service";
					isThrough = true;
				}
		
				//获取堆栈大小
				int stackSize = Integer.parseInt(appHeaders.getProperty("MXSD_stackSize"));
				// The stack cannot be larger than the header count: stackSize 3 needs
				// MXSD_element0 to MXSD_element2.
				if (stackSize < 1 || stackSize > appHeaders.size()) {
					log.error("Invalid stack size: " + stackSize + ". Abandoning the message is preferred!");
					return null;
				}
				List<String> stack = new ArrayList<String>();
				for(int i = 0;i < stackSize;i++) {
					// A missing element header adds a null entry to the stack.
					stack.add(appHeaders.getProperty("MXSD_element" + i));
				}
				//堆栈最顶端的为Embedded内容
				IEmbeddedContext top = ContextCoderDecoder.decode(stack.get(stackSize - 1));
				
				IClientConnector conn = null;
				if (stype == ServiceType.PROXY) {
					//获取这个cell的实现类
					String impl = (String)cell.getServiceProperty("impl");
					//如果不是proxy的实现类，需要通过底层转发
					if (cell==null || !"com.dc.esb.proxyservice.explainengine.SimpleProxyService".equals(impl)){
						mode = ProtocolMode.ASYNCHRONOUS;//转发后强制异步了
						conn = BrokerFactory.getProxyConnector();
					}
					//否则就是proxy执行
					else {
						//从配置文件中获取节点配置文件决定是使用什么模式的引擎
						String engineType = ESBConfig.getConfig().getProperty("proxyEngineType","synEngine");
						//如果proxy的异步引擎
						if(engineType.equalsIgnoreCase("asynengine")){
							mode = ProtocolMode.ASYNCHRONOUS;
						}else {
							mode = ProtocolMode.SYNCHRONOUS;
						}
						//消息在proxyservice中原样转发,不转到其他节点用不到connector
						conn = null;
					}
				}
				else { 
					//获取使用的协议
					PropertyBean bean = top.getValue("realSystem");
					// When the embedded context names a real system, the protocol is looked up by
					// system and service together.
					if(bean!=null){	//有#systemId#的标识规范，用此值获取协议
						ProtocolManagerContainer manager = ProtocolManagerContainer.getInstance();
						String sys = bean.getValue();
						ProtocolIdentifyManager identifyManager = ProtocolIdentifyManager.getInstance();
						String protocol[] = identifyManager.getProtocol(sys, serviceId);
						// If no protocol is found, or the first entry is empty, the protocol
						// configured on the service is used instead.
						if(protocol == null) {
							log.warn("\u7cfb\u7edf\u540d\u79f0="+sys+"  \u670d\u52a1\u540d\u79f0="+serviceId+", \u6ca1\u6709\u627e\u5230\u534f\u8bae,\u4f7f\u7528\u4e1a\u52a1\u670d\u52a1\u4e2d\u914d\u7f6e\u7684\u534f\u8bae");
							protocol = manager.getConfigOnService(serviceId);
						}
						else if("".equals(protocol[0])) {
							log.warn("\u7cfb\u7edf\u540d\u79f0="+sys+"  \u670d\u52a1\u540d\u79f0="+serviceId+", \u6ca1\u6709\u627e\u5230\u7cfb\u7edf\u4e2d\u670d\u52a1\u7ed1\u5b9a\u534f\u8bae,\u4f7f\u7528\u4e1a\u52a1\u670d\u52a1\u4e2d\u914d\u7f6e\u7684\u534f\u8bae");
							protocol = manager.getConfigOnService(serviceId);
						}
						
						// The first protocol entry is the connector config id, and that runtime
						// connector's mode decides the mode.
						IConnector runtimeConnector = manager.getRuntimeConnector(protocol[0]);
						mode = runtimeConnector.getProtocolMode();
					}
					else	//没有#systemId#的标识规范，用原有方式获取协议
						mode = ProtocolIdentifyManager.getInstance().getServiceMode(serviceId);
				}
				
				// 如果服务直通，则设置无格式的originalData而且不创建sdo
				IBaseContext context = null;
				IServiceDataObject data = null;
				if(!isThrough) {
					// The flow setting is checked only if a missing service cell has not already
					// forced pass-through.
					isThrough = AdaptorHelper.checkThrough(flowId);
				}
				if (log.isInfoEnabled()) log.info("Start to enter ESB Adaptor OutFrame in " + LogHelper.logMode(mode) + " mode...");
				// 各种模式下执行相应的操作...
				switch(mode) {
				case ProtocolMode.SYNCHRONOUS : // 同步模式
				case ProtocolMode.ASYNCHRONOUS : // 异步模式
					// Synchronous and asynchronous modes share a plain context, while
					// pseudo-asynchronous mode uses a cached one.
					context = AdaptorFactory.getAdaptorFrame().createContext();
						break;
					case ProtocolMode.PSEUDO_ASYNCHRONOUS : // 提交模式
						context = AdaptorFactory.getAdaptorFrame().createCachedContext();
						break;
	
					default :
						log.error("Unrecgonized Protocol Mode: " + mode);
						// An unknown mode returns before any context is created.
						return null;
				}
				
				///设置传输上下文参数
				((ITransferableContext)context).setStack(stack);
				
				//合并栈顶嵌入上下文中的属性
				ContextMerger.mergeForward(((ITransferableContext)context), top);
				
				//将 appHeader中的数据填到context中
				ContextBuildHelper.buildContext(appHeaders, ((ITransferableContext)context));
				
				// 设置节点标识和集群标识
				String nodename = ESBConfig.getConfig().getProperty("identify.node");
				String loopid = ESBConfig.getConfig().getProperty("cluster.identify");
				((ITransferableContext)context).setDelocalizedValue("identify.node",nodename,PropertyType.CONSTANT);
				((ITransferableContext)context).setDelocalizedValue("cluster.identify",loopid,PropertyType.CONSTANT);
				
				if(stype != null) {
					context.setLocalizedValue("servicetype", stype);
				}
				
				context.setLocalizedValue("mode", mode);
				context.setLocalizedValue("connector", conn);
				context.setLocalizedValue("isReply", isReply);
				context.setLocalizedValue("isFromRouter", true);
				context.setDelocalizedValue("flowname", flowId);
				// Records the MXSD_TO service id on the context.
				context.setLocalizedValue("immuneServiceid", serviceId);
				
				if(isThrough) {
					context.setLocalizedValue("originalData", msg);
				}
				else {
					try {
						// A null message on a non-pass-through call is not dropped; the context
						// gets error ESB-E-000061 and continues with an empty SDO.
						if(msg==null){
							String errorMsg = "Current message is null, can't convert it to IServiceDataObject";
							log.error(errorMsg);
							AdaptorHelper.setError(context, "ESB-E-000061", errorMsg);
							data=new SDO();
						}else{
						//返回SDO对象
						Properties props = new Properties();
						props.setProperty("serviceid", serviceId);
						data = DataFactory.getSDOHelper().load(msg, props);
						}
					}
					catch(Throwable e) {
						log.error("Convert bytes to IServiceDataObject failed! ", e);
						return null;
					}
				}
				try {
					// Header check failures are only printed, and the request still reaches the
					// frame.
					AdaptorHelper.checkHeaderAfterRouter(context, data);
				}catch (Exception e) {
					e.printStackTrace();
				}
				AdaptorFactory.getAdaptorFrame().incomming(context, data, mode);
			}
		}
		return null;
	}
	
	/**
	 * 消息如果是积压消息，将进行丢弃
	 */
	private boolean isCumulate(Properties appHeaders){
		// A message counts as backlog when its timestamp header is non-zero and earlier than the
		// container's start time. Example: stamp 1000 with start 2000 gives true, while 2000 or
		// 3000 gives false. A missing or blank stamp gives false, and a non-numeric one throws
		// NumberFormatException.
		boolean isCumulate = false;
	    
	    String msg_timestamp = appHeaders.getProperty("timestamp");
	    
	    long msg_timestamp_l = 0;
	    
	    if(msg_timestamp != null && msg_timestamp.trim().length() > 0){
	    	msg_timestamp_l = Long.parseLong(msg_timestamp);
	    }
	    
	    if(msg_timestamp_l != 0){
	    	long containerLauncherTimeStamp = 0;
	    	// While the start time is still 0, the loop sleeps one second and tries again, with no
	    	// limit on how long it waits.
	    	do{
	    		containerLauncherTimeStamp = ContainerLauncher.getStartedTimeStamp();
	    		if(containerLauncherTimeStamp == 0) {
	    			try {
	    				Thread.sleep(1000);
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
	    		}
	    	} while(containerLauncherTimeStamp == 0);
	    	if(msg_timestamp_l < containerLauncherTimeStamp){//如果报文的发送时间早于启动时间说明是积压的消息
	    		isCumulate = true;
		    }
	    }
	    return isCumulate; 
	}
	

}
