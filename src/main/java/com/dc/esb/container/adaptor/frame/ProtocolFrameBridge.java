/*
 * Splits the message held in a context into byte segments and dispatches each segment as a new
 * transaction. For each segment a context is built according to the connector's protocol mode, the
 * raw bytes are injected, and the logic channel and its flow name are set. The incoming protocol
 * flow is marked as skipped before the context is handed to process. Once every segment is sent,
 * the original context is terminated.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.ProtocolMode;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.protocol.ContextDataHelper;

import java.util.List;

public abstract class ProtocolFrameBridge implements Segment{
	public void across(IBaseContext oldcontext){
		// 执行拆分，建立上下文环境
		// 获得协议管理分割的请求消息
		List<byte[]> msgs = segment(oldcontext);

		// The connector and mode are read again from the old context for every segment.
		for (byte[] msg : msgs) {
			// 收消息
			// 从connector处获得事务处理模式
			IConnector conn = (IConnector) oldcontext.getLocalizedValue("connector");
			int mode = conn.getProtocolMode();

			IAdaptorFrame adaptorFrame = AdaptorFactory.getAdaptorFrame();
			IBaseContext newContext = null;
			// Synchronous mode copies the whole old context, asynchronous mode starts empty, and
			// pseudo-asynchronous mode takes a cached context.
			switch (mode) {
			case ProtocolMode.SYNCHRONOUS:
				newContext = adaptorFrame.createContext();
				ContextBuildHelper.fullCopyContext(oldcontext, newContext);
				break;
			case ProtocolMode.ASYNCHRONOUS: {
				newContext = adaptorFrame.createContext();
			}
				break;
			case ProtocolMode.PSEUDO_ASYNCHRONOUS: {
				newContext = adaptorFrame.createCachedContext();
			}
				break;
			}

			ContextDataHelper.injectOriginalData(newContext, msg);
			
			String channel = oldcontext.getDelocalizedValue("LogicChannel");
            AdaptorHelper.setLogicChannel(newContext, channel);
            
            // The flow is found by using the logic channel name as the service name.
            String flowName = AdaptorFlowIdentify.getInstance().getFlowIdByServiceName(channel);
            newContext.setDelocalizedValue("flowname", flowName);
            
            AdaptorHelper.skipInProtocolFlow((ITransferableContext)newContext);
			
			process(newContext);
		}
		
		//执行清除工作
		AdaptorHelper.terminateFrame((ITransferableContext)oldcontext);
	}
	
	/**
	 * Subclasses may override this hook; by default each context is passed to the adaptor frame.
	 */
	protected void process(IBaseContext newContext) {
		_defaultProcess(newContext);
	}
	
	private void _defaultProcess(IBaseContext newContext) {
		// 收消息
		IAdaptorFrame adaptorFrame = AdaptorFactory.getAdaptorFrame();

		// 从connector处获得事务处理模式
		int mode = ((IConnector)newContext.getLocalizedValue("connector")).getProtocolMode();

		// No data object is passed; the message travels as original data injected into the
		// context.
		adaptorFrame.incomming(newContext, null ,mode);
	}

}
