/*
 * Handles messages the core router sends back to the consumer side. Detection messages are echoed,
 * admin messages go to the manager, and replies or error returns are routed by the MXSD_IN_PMODE
 * header. In synchronous mode the result is stored on the waiting SynObject found by uuid, and
 * that object is notified. In asynchronous and pseudo-asynchronous modes a new context is built
 * and handed to the adaptor frame's incomming. Unless the call is pass-through, the payload is
 * loaded into a service data object keyed by the peer service id; dispatch returns null except for
 * detection and admin messages.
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
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.sclite.trans.ContextCoderDecoder;
import com.dc.esb.container.sclite.trans.ContextMerger;
import com.dc.esb.container.sclite.trans.EmbeddedContext;
import com.dc.esb.container.service.utils.SynObject;
import com.dc.esb.container.service.utils.SynObjectHolder;
import com.dc.esb.container.util.common.LogHelper;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.IOException;
import java.util.Properties;

/**
 * 为Consumer端的callback监听
 */
public class ESBConsumerListener implements IServiceHandler {
	
	/**
	 * One logger shared by every instance of the listener.
	 */
	private final static MyLog log = MyLogHelper.getFactory().getLog(ESBConsumerListener.class);

	@Override
	public byte[] dispatch(String serviceName, byte[] msg, Properties appHeaders) {
		// Set when MXSD_MSG_TYPE is exactly MXSD_TYPE_ERROR; it changes which of MXSD_FROM and
		// MXSD_TO is read, and replaces the decoded embedded context with an error one.
		boolean errReturned = false;
        // A detection message is returned unchanged before any routing header is looked at.
        if (appHeaders.getProperty("MXSD_DETECTION_MSG") != null && appHeaders.getProperty("MXSD_DETECTION_MSG").equalsIgnoreCase("true")){
                return msg;
        }
		//用于判断该消息是否为admin传过来的消息
		if("ADMIN_MESSAGE".equalsIgnoreCase(appHeaders.getProperty("MXSD_MSG_TYPE"))){
			// Admin messages skip reply handling entirely, and the manager's result becomes the
			// response bytes.
			return ManagerFactory.getManager().process(msg, appHeaders);
		}
		
        String sErr = appHeaders.getProperty("MXSD_MSG_TYPE");
        if(sErr != null && sErr.equals("MXSD_TYPE_ERROR")){
        	if(log.isInfoEnabled()) log.info("ESBConsumerListener has received a error message from core-router! ");
        	errReturned = true;
        }
        else {
        	if(log.isInfoEnabled()) log.info("ESBConsumerListener has received a reply message from core-router! ");
        }
	
		// On an error return the local service id comes from MXSD_FROM, on a normal reply from
		// MXSD_TO; the data loads below read the opposite header for the peer id.
		String serviceID = errReturned ? appHeaders.getProperty("MXSD_FROM") : appHeaders.getProperty("MXSD_TO");

		int mode = 0;
		try {
			// A missing header makes parseInt receive null and throw NumberFormatException, which
			// lands in the catch and drops the message with null.
			mode = Integer.parseInt(appHeaders.getProperty("MXSD_IN_PMODE"));
		}
		catch(Exception e) {
			log.error("Parse protocol mode failed", e);
			return null;
		}
		
		//获取连接器对象
		ProtocolManagerContainer manager = ProtocolManagerContainer.getInstance();
		String[] configs = manager.getConfigsOnChannel(serviceID);
		// The second entry of the channel config is the connector config id; with no configs, conn
		// stays null and is stored that way in the asynchronous context.
		String configid = configs == null ? null :  configs[1];
		IServerConnector conn = configid == null ? null : (IServerConnector) manager.getRuntimeConnector(configid);
		
		//定义上下文，如果必要的化，构造服务调用的数据类型
		IBaseContext context = null;
		IServiceDataObject data = null;
		boolean isThrough = false;
		String through = null;
		// Flow id consulted by checkThrough when neither the embedded context nor the context says
		// whether the call is pass-through.
		String flowname = AdaptorFlowIdentify.getInstance().getFlowIdByServiceName(serviceID);
		
		// 各种模式下执行相应的操作...
		if (log.isInfoEnabled()) log.info("Start to enter ESB Adaptor InFrame in " + LogHelper.logMode(mode) + " mode...");
		switch(mode) {
		case ProtocolMode.SYNCHRONOUS : // 同步模式
		
			// 通过EnbeddedContext从appHeaders中恢复uuid
			String uuid = "";
			IEmbeddedContext sembedded = null;
			if (errReturned) {
				uuid = appHeaders.getProperty("MXSD_UUID");
				// Error returns carry no encoded embedded context, so one holding code
				// ESB-E-000053 and the router's error text is built instead.
				sembedded = newErrEmbedded("ESB-E-000053", appHeaders.getProperty("MXSD_ERROR_MSG"));
			}
			else {
				sembedded = ContextCoderDecoder.decode(appHeaders.getProperty("MXSD_embedded"));
				uuid = sembedded.getValue("uuid").getValue();
			}
			
			//如果服务直通，则不创建sdo
			if(sembedded.getValue("isThrough") != null){
				through = sembedded.getValue("isThrough").getValue();
				isThrough = through.equalsIgnoreCase("true") ? true : false;
			}
			else{
				isThrough = AdaptorHelper.checkThrough(flowname);
			}
	
			// For pass-through, data stays null and the caller receives only the raw bytes through
			// setOriginalData.
			if(!isThrough){
				try {
					//返回sdo对象
					Properties props = new Properties();
					props.setProperty("serviceid", errReturned ? appHeaders.getProperty("MXSD_TO") : appHeaders.getProperty("MXSD_FROM"));
					data = DataFactory.getSDOHelper().load(msg, props);
				}
				catch(IOException e) {
					log.error("Convert bytes to IServiceDataObject failed! ", e);
					return null;
				}
			}
			
			// 更新SynService上面的数据，将同步锁打开
			SynObject lock = SynObjectHolder.getRequests().get(uuid);
			// No lock under this uuid means the request is no longer waiting, so the late reply is
			// discarded.
			if (lock == null) {
				if (log.isDebugEnabled()) log.debug("Can not find synchronous lock on [" + uuid + "]," +
						"the response message is timeout. Abandoning the message is preferred!");
				return null;
			}
			// All result fields, and the allSet flag that marks them complete, are written before
			// the waiter is notified.
			lock.setData(data);
			lock.setOriginalData(msg);
			lock.setEmbeddedContext(sembedded);
			lock.setAllSet(true);
			// notify must be called while holding the lock's monitor; it wakes a single waiting
			// thread.
			synchronized(lock) {
				lock.notify();
			}
			break;
			
		case ProtocolMode.ASYNCHRONOUS : // 异步模式
	
			// 创建一个上下文并insert进去
			context = AdaptorFactory.getAdaptorFrame().createContext();
			//将context转换成传递上下文
			ITransferableContext transfContext = (ITransferableContext)context;
			// The context is first filled from the headers, and then its embedded context is
			// merged back into it using the context's own merge rules.
			ContextBuildHelper.buildRespContext(appHeaders,transfContext);
			//合并上下文
			ContextMerger.mergeBackward(transfContext,transfContext.getEmbeddedContext(),transfContext.getMergeRules());

			// 设置上下文属性
			context.setLocalizedValue("connector", conn);
			// These flags mark the context as a reply that arrived from the router.
			context.setLocalizedValue("isReply", true);
			context.setLocalizedValue("isFromRouter", true);
			context.setDelocalizedValue("flowname", flowname);
			// Error returns are flagged on the context with the same code that the synchronous
			// branch uses.
			if(errReturned) AdaptorHelper.setError(context, "ESB-E-000053", appHeaders.getProperty("MXSD_ERROR_MSG"));
			
			// 如果服务直通，则设置无格式的originalData而且不创建sdo
			through = context.getDelocalizedValue("isThrough");
			if(through != null)
				isThrough = through.equalsIgnoreCase("true") ? true : false;
			else
				isThrough = AdaptorHelper.checkThrough(flowname);
			
			if(!isThrough) {
				try {
					//返回sdo对象
					Properties props = new Properties();
					props.setProperty("serviceid", errReturned ? appHeaders.getProperty("MXSD_TO") : appHeaders.getProperty("MXSD_FROM"));
					data = DataFactory.getSDOHelper().load(msg, props);
				}
				catch(IOException e) {
					log.error("Convert bytes to IServiceDataObject failed! ", e);
					return null;
				}
			}
			else {
				// Pass-through keeps the unparsed bytes on the context, and data stays null.
				context.setLocalizedValue("originalData", msg);
			}
			try {
				// Header check failures are only printed, and the message is still passed on.
				AdaptorHelper.checkHeaderAfterRouter(context, data);
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			//激活服务
			AdaptorFactory.getAdaptorFrame().incomming(context, data, mode);
			break;
			
		case ProtocolMode.PSEUDO_ASYNCHRONOUS : // 提交模式
			// 通过EnbeddedContext从appHeaders中恢复recoverChain
			IEmbeddedContext pembedded = null;
			String rChain = "";
			if (errReturned) {
				rChain = appHeaders.getProperty("MXSD_RCHAIN");
				pembedded = newErrEmbedded("ESB-E-000053", appHeaders.getProperty("MXSD_ERROR_MSG"));
			}
			else {
				//进行解码
				pembedded = ContextCoderDecoder.decode(appHeaders.getProperty("MXSD_embedded"));
				rChain = pembedded.getValue("recoverChain").getValue();
			}
			// A usable recover chain must contain '#': for example "a#b" passes, while "ab" or a
			// missing MXSD_RCHAIN header drops the message.
			if (rChain == null || rChain.indexOf("#") == -1) {
				log.error("Invalid recover chain: " + rChain + ". Abandoning the message is preferred!");
				return null;
			}
			// 创建一个上下文并insert进去
			context = AdaptorFactory.getAdaptorFrame().createContext();
			((ITransferableContext)context).setEmbeddedContext(pembedded);

			// 设置上下文属性
			context.setDelocalizedValue("recoverChain", rChain);
			context.setLocalizedValue("isReply", true);
			context.setLocalizedValue("isFromRouter", true);
			
			// 如果服务直通，则设置无格式的originalData而且不创建sdo
			through = context.getDelocalizedValue("isThrough");
			if(through != null)
				isThrough = through.equalsIgnoreCase("true") ? true : false;
			else
				isThrough = AdaptorHelper.checkThrough(flowname);
			
			if(!isThrough) {
				try {
					//返回sdo对象
					Properties props = new Properties();
					props.setProperty("serviceid", errReturned ? appHeaders.getProperty("MXSD_TO") : appHeaders.getProperty("MXSD_FROM"));
					data = DataFactory.getSDOHelper().load(msg, props);
				}
				catch(IOException e) {
					log.error("Convert bytes to IServiceDataObject failed! ", e);
					return null;
				}
			}
			else {
				context.setLocalizedValue("originalData", msg);
			}
			try {
				AdaptorHelper.checkHeaderAfterRouter(context, data);
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			//激活服务
			AdaptorFactory.getAdaptorFrame().incomming(context, data, mode);
			break;
			
		default :
			// An unknown mode is logged and falls through to the null return.
			log.error("Unrecgonized Protocol Mode: " + mode);
			break;
		}
		return null;
	}

	/**
	 * 新建一个错误
	 */
	public IEmbeddedContext newErrEmbedded(String code, String message) {
		// Builds an embedded context holding code and message as RGLOBALVAR properties; both
		// synchronous and pseudo-asynchronous error returns use it in place of the decoded header
		// context.
		IEmbeddedContext embedded = new EmbeddedContext();
		embedded.setValue("code", new PropertyBean("code", code, PropertyType.RGLOBALVAR, 0));
		embedded.setValue("message", new PropertyBean("message", message, PropertyType.RGLOBALVAR, 0));
		return embedded;
	}
}
