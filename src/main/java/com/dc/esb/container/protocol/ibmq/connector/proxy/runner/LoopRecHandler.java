/*
 * Turns each received MQ message into a new framework context and passes it to the adaptor frame,
 * which processes it in the configured mode. The context carries the raw body as originalData and
 * the connector. It can also carry the message's reply-to queue and manager as constant values,
 * which ServerSendExecutor.createMessage reads back. An optional attribute handler named in the
 * advanced settings can copy further data into the context.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.runner;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.dc.esb.container.protocol.ibmq.connector.proxy.interfaces.IMessageAttributeHandler;
import com.dc.esb.container.protocol.ibmq.enume.ModeEnum;
import com.ibm.mq.MQMessage;

import java.util.Properties;

public class LoopRecHandler extends AbstractHandler {

	

	public LoopRecHandler(IConnector connector) {
		super(connector);
	}

	private static MyLog LOG = MyLogHelper.getFactory().getLog(LoopRecHandler.class);
    private IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
    private IbmQProtocolConfig config = (IbmQProtocolConfig) getConnector().getConfig();
    private Properties advanced = config.getAdvanced();
    
	@Override
	protected void handle(byte[] bytesArray,MQMessage message) throws Exception {
		byte[] readBuff = bytesArray;
		if(LOG.isDebugEnabled()){
			LOG.info(new String(readBuff,config.getCommon().getContentEncoding()));
		}
		IBaseContext context = frame.createContext();
		//对于异步接收端，在这里必须设置该值。
		if (getConnector().getConfig().getMode() == ModeEnum.ASYNCHRONOUS.ordinal()
				&& !getConnector().getConfig().getServerSide()) {
			context.setLocalizedValue("isReply", true);
		}
		
		
		context.setLocalizedValue("originalData", readBuff);
		context.setLocalizedValue("connector", getConnector());
		if (advanced != null) {
			String save = (String) advanced.get("save_ibm_replyAttr");
			// Only the text "true", ignoring case, copies the reply-to fields; otherwise they stay
			// unset and the sending side falls back to its response settings.
			if ("true".equalsIgnoreCase(save)) {
				((ITransferableContext) context).setDelocalizedValue("ibm.replyToQueueName",
						message.replyToQueueName,
						PropertyType.CONSTANT);
				((ITransferableContext) context).setDelocalizedValue("ibm.replyToQueueManagerName",
						message.replyToQueueManagerName,
						PropertyType.CONSTANT);
			}
			Object obj = advanced.get("msg_attribute_process");
			if (obj != null) {
				processMessageAttr(message, (String) obj, config, context);
			}
		}
		// An empty or one-byte body gets no message id. The sending side, when correlation is on,
		// throws if the id is missing.
		if (bytesArray.length > 1) {
			context.setLocalizedValue("IBM_MQ_MESSAGEID", message.messageId);
		}
		frame.incomming(context, null,getConnector().getConfig().getMode());
	}
	
	/**
	 * Same loading rule as on the sending side: a blank name does nothing, and any failure is
	 * printed and ignored, so the context is still dispatched.
	 */
	private void processMessageAttr(MQMessage message, String impl,
			IbmQProtocolConfig config, IBaseContext context) {
		if (impl.trim().length() > 0) {
			try {
				Class classes = null;
				classes = Thread.currentThread().getContextClassLoader()
				.loadClass(impl);
				IMessageAttributeHandler handler = (IMessageAttributeHandler) classes
						.newInstance();
				handler.process(message, config, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
