/*
 * Sends reversal requests for a journal number over an in-memory queue connector held by an
 * eagerly created singleton. send builds a request for ReversalBusinessService, waits for the
 * reply and returns its byte payload, or null on any failure. sendOneway targets
 * AsynReversalBusinessService without waiting. Both build a context, copy its delocalized
 * properties into an InnerMessage, close the context and only then send.
 */
package com.dc.esb.reversal;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.memory.Client.MemoryQueueClientConnectorFactory;
import com.dc.esb.container.protocol.memory.Client.SynMemoryQueueClientConnector;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.journallog.SequenceGenerator;
import com.renribex.impls.esb.ESBConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReversalMemoryQSender {

	private static MyLog log = MyLogHelper.getFactory().getLog(ReversalMemoryQSender.class);
	private static ReversalMemoryQSender instance = new ReversalMemoryQSender();
	private String ReversalBusinessService = "ReversalBusinessService" ;
	/**
	 * Synchronous connector obtained once in the private constructor and shared by every call on
	 * the singleton.
	 */
	private SynMemoryQueueClientConnector client;

	private ReversalMemoryQSender() {
		// 创建同步内存队列连接器
		client = MemoryQueueClientConnectorFactory.getInstance().getConnect(3);
	}

	public static ReversalMemoryQSender getInstance() {
		return instance;
	}

	public byte[] send(String journalNo) {

		// 1. 构造请求消息
		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		ITransferableContext context = (ITransferableContext) frame.createContext();
		// Each request gets a fresh flow number from the sequence generator.
		String uniqueFlowNo = SequenceGenerator.getInstance().generate();

		context.setDelocalizedValue("UniqueFlowNo", uniqueFlowNo, PropertyType.CONSTANT);
		context.setLocalizedValue("isReply", false);
		context.setDelocalizedValue("immuneServiceid", ReversalBusinessService, PropertyType.CONSTANT);
		context.setDelocalizedValue("publicServiceType", "reversal", PropertyType.CONSTANT);

		// The message carries its own copies of the properties, made before the context is closed
		// on the next line.
		InnerMessage innerMessageReq = new InnerMessage(ReversalBusinessService, journalNo, null, deepCopy(context
				.getDelocalizedBeans()));

		context.close();
		// 2. 发送请求
		InnerMessage innerMessageResp = null;
		try {
			// Any Throwable from the send, including an Error, is printed and leaves the response
			// null, so it is reported below as a failed call.
			innerMessageResp = client.send(innerMessageReq);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// 3. 解析应答
		if (innerMessageResp == null) {
			log.error(
                    "冲正服务: <ReversalBusinessService> " +
                    "调用失败!"
			);
			return null;
		}
		InnerMessage innerResp = innerMessageResp;
		Map<String, PropertyBean> delocalized = innerResp.getDelocalized();
		PropertyBean code = delocalized.get("code");
		PropertyBean message = delocalized.get("message");

		// A non-empty code property in the reply marks a business error; the details are logged
		// only at debug level, and the caller just sees null.
		if (code != null && code.getValue().length() != 0) {
			if (log.isDebugEnabled()) {
				String reason = "[ Code=" + code + " ; Message=" + message + " ]";
				log.debug("ReversalBusinessService encounter error, caused by: " + reason);
			}
			return null;
		}
		byte[] respMsg = null;
		// A reply whose payload is not a byte array also yields null.
		if (innerResp.getMsg() instanceof byte[]) {
			respMsg = (byte[]) innerResp.getMsg();
		}
		return respMsg;
	}
	
    public void sendOneway(String journalNo){
    	String asynReversalService = "AsynReversalBusinessService";
    	
    	IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		ITransferableContext context =  (ITransferableContext) frame.createContext();
		String uniqueFlowNo = SequenceGenerator.getInstance().generate();
		
		context.setDelocalizedValue("UniqueFlowNo", uniqueFlowNo, PropertyType.CONSTANT);	
		// Unlike send, this request carries noReturn and an asynTimeout taken from the configured
		// sleep time, and sets no publicServiceType.
		context.setDelocalizedValue("noReturn", "true", PropertyType.CONSTANT);
		context.setLocalizedValue("isReply", false);
		context.setLocalizedValue("asynTimeout", ESBConfig.getConfig().getSleepTime());
		context.setDelocalizedValue("immuneServiceid", asynReversalService, PropertyType.CONSTANT);
		
		InnerMessage innerMessageReq = new InnerMessage(asynReversalService, journalNo, null,
				deepCopy(context.getDelocalizedBeans()));

		context.close();

		try {
			client.sendOneWay(innerMessageReq);
		} catch (Throwable e) {
			log.error("冲正服务: <" + asynReversalService + "> " + "调用失败!");
			e.printStackTrace();
		}
		// The completion line is logged at error level and runs even after a failed send.
		log.error("流水号" + journalNo + "发送冲正服务: <" + asynReversalService + "> " + "完成!");
    }

	/**
	 * Builds a new map with a fresh PropertyBean for each entry, holding the same name, value,
	 * type and depth under the same key.
	 */
	private static Map<String, PropertyBean> deepCopy(Map<String, PropertyBean> source) {
		Map<String, PropertyBean> des = new HashMap();
		Set<Map.Entry<String, PropertyBean>> entrySet = source.entrySet();
		for (Map.Entry<String, PropertyBean> entry : entrySet) {
			String key = entry.getKey();
			PropertyBean bean = entry.getValue();
			PropertyBean newBean = new PropertyBean(bean.getName(), bean.getValue(), bean.getType(), bean.getDepth());

			des.put(key, newBean);
		}

		return des;
	}
}
