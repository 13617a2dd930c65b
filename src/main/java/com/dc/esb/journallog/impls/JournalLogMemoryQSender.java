/*
 * Packs a journal entry, made of a body and its application headers, into one framed byte message
 * and hands it to an in-memory queue connector. sendJournalLog chooses, on each call, between a
 * one-way asynchronous send and a request-reply send, based on the isSynjournal setting. Both
 * paths build a fresh transfer context, stamp it with a new flow number from SequenceGenerator,
 * copy its delocalized beans into the message, and close the context before sending. The class is
 * an eager singleton whose connector is chosen once, at construction, from the client location.
 */
package com.dc.esb.journallog.impls;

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
import com.dc.esb.journallog.interfaces.ISendjournalLog;
import com.dc.esb.proxyservice.utils.ByteUtils;
import com.renribex.impls.esb.ESBConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class JournalLogMemoryQSender implements ISendjournalLog {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			JournalLogMemoryQSender.class);

	/**
	 * Created when the class loads, so ESBConfig must already hold the client location at that
	 * point.
	 */
	private static JournalLogMemoryQSender instance = new JournalLogMemoryQSender();

	private final String AsynJournalService = "AsyncAddJournalInfo";
	private final String SynJournalService = "AddJournalInfo";

	private String location = ESBConfig.getConfig().getProperty(
			"com.renribex.esb.client.location");
	private SynMemoryQueueClientConnector client;
	public static JournalLogMemoryQSender getInstance() {
		return instance;
	}

	private JournalLogMemoryQSender() {
		// local_in selects connector 4 and any other location selects connector 2. Calling
		// equalsIgnoreCase on location requires the com.renribex.esb.client.location property to
		// be set.
		if(location.equalsIgnoreCase("local_in")) {
			client = MemoryQueueClientConnectorFactory
					.getInstance().getConnect(4);
		}else{
			client = MemoryQueueClientConnectorFactory
					.getInstance().getConnect(2);

		}
	}

	@Override
	public boolean sendJournalLog(byte[] body, Properties appHeader) {
		// Only the value true, in any case, selects the synchronous path; an absent setting
		// defaults to false and goes asynchronous.
		String isSynjournal = ESBConfig.getConfig().getProperty("isSynjournal","false");
		if(isSynjournal.equalsIgnoreCase("true")){
			return this._sendSynMemoryQJournalLog(body, appHeader);
		}else {
			return this._sendAsynMemoryQJournalLog(body, appHeader);
		}
	}

	private boolean _sendAsynMemoryQJournalLog(byte[] body, Properties appHeader) {
		byte[] msg = dealJournal(body, appHeader);

		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		ITransferableContext context = (ITransferableContext) frame
				.createContext();
		String uniqueFlowNo = SequenceGenerator.getInstance().generate();
		context.setDelocalizedValue("UniqueFlowNo", uniqueFlowNo,PropertyType.CONSTANT);
		context.setLocalizedValue("isReply",false);
		// The async request carries noReturn=true, the AsyncAddJournalInfo service id and the
		// ESBConfig sleep time as asynTimeout.
		context.setDelocalizedValue("noReturn","true",PropertyType.CONSTANT);
		context.setDelocalizedValue("immuneServiceid",AsynJournalService, PropertyType.CONSTANT);
		context.setLocalizedValue("asynTimeout",ESBConfig.getConfig().getSleepTime());

		// The delocalized beans are copied into new PropertyBean objects before the context is
		// closed, so the message does not share bean objects with the closed context.
		InnerMessage innerMessageReq = new InnerMessage(AsynJournalService,msg,null,deepCopy(context.getDelocalizedBeans()));
		context.close();
		// Any Throwable from the connector is printed and reported as false; true means only that
		// sendOneWay returned without throwing.
		try {
			client.sendOneWay(innerMessageReq);
		}catch (Throwable e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private boolean _sendSynMemoryQJournalLog(byte[] body, Properties appHeader){
		byte[] msg = dealJournal(body, appHeader);

		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		ITransferableContext context = (ITransferableContext) frame
				.createContext();
		String uniqueFlowNo = SequenceGenerator.getInstance().generate();
		// The flow number gets the MXSD_3 step id appended, giving for example
		// n1-<time>-000042-S7; a missing MXSD_3 appends the text null.
		String flowstepId = (String)appHeader.get("MXSD_3");
		String newUniqueFlowNo = uniqueFlowNo + "-" + flowstepId;
		context.setDelocalizedValue("UniqueFlowNo", newUniqueFlowNo,PropertyType.CONSTANT);
		context.setLocalizedValue("isReply",false);
		context.setDelocalizedValue("immuneServiceid", SynJournalService,  PropertyType.CONSTANT);
		// The service type follows the same location test as the connector choice: journalIN for
		// local_in, journalOUT otherwise.
		if(location.equalsIgnoreCase("local_in")) {
			context.setDelocalizedValue("publicServiceType", "journalIN", PropertyType.CONSTANT);
		}else{
			context.setDelocalizedValue("publicServiceType", "journalOUT", PropertyType.CONSTANT);

		}

		InnerMessage innerMessageReq = new InnerMessage(SynJournalService,msg,null,deepCopy(context.getDelocalizedBeans()));
		context.close();
		InnerMessage innerMessageResp = null;
		try {
			 // A thrown error leaves the response null, which is logged and returned as false
			 // below.
			 innerMessageResp = client.send(innerMessageReq);
		}catch (Throwable e){
			e.printStackTrace();
		}
		if(innerMessageResp == null){
			log.error("流水服务: <JournalService> 调用失败!");
			return false;
		}
		InnerMessage innerResp = innerMessageResp;
		Map<String,PropertyBean> delocalized = innerResp.getDelocalized();
		PropertyBean code = delocalized.get("code");
		PropertyBean message = delocalized.get("message");
		// A non-empty code bean in the reply means failure; no code bean, or an empty code, means
		// success.
		if((code != null) && (0 != code.getValue().length())) {
			if(log.isDebugEnabled()) {
				String reason = "[ Code=" + code + " ; Message=" + message + " ]";
				log.debug("JournalService encounter error, caused by: " + reason);
			}
			return false;
		} else {
			return true;
		}

	}
	private final String SPLIT_STR = ":@3#";
	private byte[] dealJournal(byte[] body, Properties appHeader){
		// Works on a clone so the caller's headers are not touched; the pair order follows the
		// table's iteration order, not insertion order.
		Properties p = (Properties) appHeader.clone();
		StringBuffer sb = new StringBuffer();
		Iterator i = p.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			sb.append(key).append(SPLIT_STR).append(p.getProperty(key));
			if (i.hasNext()) {
				sb.append("@#");
			}
		}
		// getBytes uses the platform default charset, so the lengths written are byte counts in
		// that charset.
		byte[] pbs = sb.toString().getBytes();
		int sbl = pbs.length;

		// header block: type 1, length, serialized application headers
		byte[] newBufferHeader = new byte[8 + sbl];
		byte[] head = ByteUtils.writeInt(1);
		byte[] middle = ByteUtils.writeInt(sbl);
		System.arraycopy(head, 0, newBufferHeader, 0, head.length);
		System.arraycopy(middle, 0, newBufferHeader, head.length,
				middle.length);
		System.arraycopy(pbs, 0, newBufferHeader, head.length
				+ middle.length, pbs.length);
		byte[] bufData = body;
		// A null or empty body produces only the header block.
		if(bufData == null){
			return newBufferHeader;
		}
		if(bufData.length == 0){
			return newBufferHeader;
		}
		// Properties rejects null values, so appHeader must contain MXSD_2, MXSD_3, MXSD_t and
		// MXSD_type, or this throws NullPointerException.
		Properties dataHeader = new Properties();
		dataHeader.setProperty("MXSD_2",p.getProperty("MXSD_2"));
		dataHeader.setProperty("MXSD_3",p.getProperty("MXSD_3"));
		dataHeader.setProperty("MXSD_t",p.getProperty("MXSD_t"));
		dataHeader.setProperty("MXSD_type",p.getProperty("MXSD_type"));
		StringBuffer sbData = new StringBuffer();
		Iterator i1= dataHeader.keySet().iterator();
		while (i1.hasNext()) {
			String key = (String) i1.next();
			sbData.append(key).append(SPLIT_STR).append(dataHeader.getProperty(key));
			if (i1.hasNext()) {
				sbData.append("@#");
			}
		}

		// data block: type 2, length, data headers, then the body
		byte[] pbsData = sbData.toString().getBytes();
		int sbDatal = pbsData.length;
		// The length int covers only the data headers; the body runs to the end of the message, so
		// a reader gets the body length from the total size.
		byte[] newBufferData = new byte[bufData.length + 4 + 4 + sbDatal];
		byte[] headData = ByteUtils.writeInt(2);
		byte[] middleData = ByteUtils.writeInt(sbDatal);
		System.arraycopy(headData, 0, newBufferData, 0, headData.length);
		System.arraycopy(middleData, 0, newBufferData, headData.length,
				middleData.length);
		System.arraycopy(pbsData, 0, newBufferData, headData.length
				+ middleData.length, pbsData.length);
		System.arraycopy(bufData, 0, newBufferData, headData.length
				+ middleData.length + sbDatal, bufData.length);

		byte[] msg = new byte[newBufferHeader.length + newBufferData.length];
		System.arraycopy(newBufferHeader, 0, msg, 0, newBufferHeader.length);
		System.arraycopy(newBufferData, 0, msg, newBufferHeader.length,
				newBufferData.length);
		return msg;
	}

	/**
	 * Builds a new map with a new PropertyBean for each entry, taking the same name, value, type
	 * and depth, so changes to the new map or its beans do not reach the source map.
	 */
	private static Map<String, PropertyBean> deepCopy(
			Map<String, PropertyBean> source) {
		Map<String, PropertyBean> des = new HashMap<String, PropertyBean>();
		Set<Map.Entry<String, PropertyBean>> entrySet = source.entrySet();
		for (Map.Entry<String, PropertyBean> entry : entrySet) {
			String key = entry.getKey();
			PropertyBean bean = entry.getValue();
			PropertyBean newBean = new PropertyBean(bean.getName(),
					bean.getValue(), bean.getType(), bean.getDepth());
			des.put(key, newBean);
		}
		return des;
	}
}
