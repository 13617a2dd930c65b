/*
 * Static helpers that an ESB adaptor flow calls on a shared IBaseContext, reading and writing
 * named values. They fetch incoming data through the context's connector, resolve the flow name
 * and channel on an in-node, and assign the uuid and flow number. They also test reply and timeout
 * state and pick source and target ids by node type. Header handling has two halves:
 * checkHeaderBeforeRouter splits a pass-through message, and checkHeaderAfterRouter rebuilds it.
 * sendByDeployMode chooses between a plain send and an SDO send with a copied context. The node
 * type and both deploy switches are read once at class load and shared by all callers.
 */
package com.dc.esb.container.adaptor.helper;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.frame.AdaptorFlowIdentify;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.log4j.extended.UniqueFlowNoGetter;
import com.dc.esb.container.normal.NormalXMLInput;
import com.dc.esb.container.normal.NormalXMLInputBody;
import com.dc.esb.container.normal.NormalXMLInputHeader;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.router.noroutermode.ISDOClientHandler;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.journallog.SequenceGenerator;
import com.dc.esb.monitor.impls.util.ServiceSystemManager;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.exception.PackerException;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.JMSException;
import javax.naming.NamingException;

import org.dom4j.DocumentException;

public class AdaptorHelper {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			AdaptorHelper.class);

	/**
	 * Cached when the class loads, so the switches in checkFlowname, getSourceID and getTargetID
	 * keep this value. Node types other than in-node and out-node match no case.
	 */
	private static int nodetype = ESBConfig.getConfig().getNodeType();

	/**
	 * 为"true"时表示集中部署
	 */
	private static String isIntegrated=System.getProperty("com.dc.inout.integrated");
	/**
	 * 短路模式开关，为"true"时不按混合部署处理
	 */
	private static String shortcircurt=System.getProperty("com.dc.inout.shortcircurt");
	

	/**
	 * 如果没有原始数据，则通过connector读取一次。
	 */
	public static IServiceDataObject readData(IServiceDataObject data,
			IBaseContext context) throws IOException {
		// 不需要每次都重新接收数据
		if (data == null&&(context.getLocalizedValue("originalData")==null)) {
			// This branch runs only when the caller passed no data and nothing was stored earlier,
			// so a message is received at most once per context.
			Object connector = context.getLocalizedValue("connector");
			if (connector == null) {
				throw new IOException("Can not find data connector!");
			}

			Object readObj = ((IConnector) connector).receive(context);
			if (readObj == null) {
				throw new IOException("接收到的报文为null!");
			}
			// 接收到的数据，为原始数据
			ContextDataHelper.injectOriginalData(context, readObj);
		}
		// The argument is returned unchanged; when it was null, the received object reaches
		// callers only as the context's original data.
		return data;
	}

	public static void setLogicChannel(IBaseContext context, String channelid) {
		if (log.isDebugEnabled()) {
			log.debug("--> Set logic channel as <" + channelid + ">");
		}
		ITransferableContext con = (ITransferableContext) context;
		con.setDelocalizedValue("LogicChannel", channelid,
				PropertyType.RGLOBALVAR);
	}

	/**
	 * 检查当前容器标识号，如果不存在，设置当前的容器标识号。
	 */
	public static void checkLoop(IBaseContext context) {
		// Only a missing or empty Loop is filled from cluster.identify; if that property is absent
		// too, Loop stays unset and the debug line logs null.
		String loop = context.getDelocalizedValue("Loop");
		if (loop == null || "".equals(loop)) {
			loop = ESBConfig.getConfig().getProperty("cluster.identify");
			if (loop != null)
				context.setLocalizedValue("Loop", loop);
			if (log.isDebugEnabled()) {
				log.debug(" --> Check loop ......" + loop);
			}
		}
	}

	/**
	 * 检查flowname，如果没有则由channelid寻找，channelid由connector的协议配置推导
	 */
	public static boolean checkFlowname(IBaseContext context) {
		if (log.isDebugEnabled()) {
			log.debug(" --> Check flowname ......");
		}
		String logic_channel = null;
		String real_channel = null;
		boolean innode = false;
		String channel = null;
		String flowname = context.getDelocalizedValue("flowname");
		ITransferableContext transContext = (ITransferableContext) context;
		IConnector connector = (IConnector) context.getLocalizedValue("connector");
		// On an out-node only the presence of flowname is checked; any other node type returns
		// true with no change.
		switch (nodetype) {
			case ContainerConstants.ESB_IN_NODE:
				innode = true;
				logic_channel = context.getDelocalizedValue("LogicChannel");
				real_channel = context.getDelocalizedValue("realChannel");
				// The channel comes from LogicChannel if set. Otherwise it comes from the
				// connector's protocol config: one mapped channel is used, no mapping falls back
				// to realChannel, and several mappings give ESB-E-000034. A preset flowname skips
				// all of this.
				if (flowname == null || flowname.equals("")) {
					if (logic_channel == null) {
						if (connector == null) {
							AdaptorHelper.setError(context, "ESB-E-000005",
								"No connector found, which is necessary for incontainer!");
							return false;
						}
						String configid = connector.getConfig().getID();
						List<String> channels = ProtocolManagerContainer.getInstance().getChannelOnConfig(configid);
						if (channels == null || channels.size() == 0) {
							// If realChannel is also absent, channel stays null and the check
							// below fails with ESB-E-000034.
							logic_channel = real_channel;
							channel = real_channel;
							if (log.isDebugEnabled()) {
								log.debug("Protocol <" + configid
									+ "> is not mapped on any channel ! Set Logichannel to be realChannel.");
							}
						} else if (channels.size() > 1) {
							if (log.isDebugEnabled()) {
								log.debug("Protocol <" + configid + "> is mapped on multi channel flow! Flowname can not be determined.");
							}
						} else {
							channel = channels.get(0);
						}
						if (channel == null){
							String message;
							message = "协议" + configid + "没有绑定渠道或绑定多个渠道";
							AdaptorHelper.setError(context, "ESB-E-000034", message);
							return false;
						}
					} else {
						channel = logic_channel;
					}
					if (channel == null){
						String message;
						message = "无法找到对应的渠道名";
						AdaptorHelper.setError(context, "ESB-E-000034", message);
						return false;
					}
					// A missing realChannel is looked up in the reverse channel-to-system map,
					// keyed by the resolved channel.
					if (real_channel == null)
						real_channel = ServiceSystemManager.getInstance().getReverse_channelSystem().get(channel);
					flowname = AdaptorFlowIdentify.getInstance().getFlowIdByServiceName(channel);
					// When no adaptor flow is registered for the channel, the logic channel name
					// itself is tried as the flow id.
					if ((flowname == null || flowname.equals(""))
						&& logic_channel != null && !logic_channel.equals("")) {
						flowname = logic_channel;
					}
				}
				// When flowname arrived preset, the lookup above is skipped and channel is still
				// null here, so immuneChannelid and fromid receive null.
				transContext.setDelocalizedValue("immuneChannelid", channel, PropertyType.CONSTANT);
				if(logic_channel==null)
					transContext.setDelocalizedValue("LogicChannel", channel, PropertyType.CONSTANT);//如果没有逻辑渠道，就是原始渠道
				if(real_channel==null)
					real_channel=channel;
				transContext.setDelocalizedValue("realChannel", real_channel, PropertyType.RGLOBALVAR);
				// Reached empty only after the lookup found neither a flow id nor a logic channel
				// to fall back on.
				if (flowname == null || flowname.equals("")) {
					String message = "渠道没有设置适配流程或协议 [" + connector.getConfig().getID() + "] 设置了多个适配流程";
					log.error(message);
					AdaptorHelper.setError(context, "ESB-E-000008",
						message);
					return false;
				}
				transContext.setDelocalizedValue("fromid", channel,
					PropertyType.PARAMVAR);
				context.setDelocalizedValue("flowname", flowname);
				break;
			case ContainerConstants.ESB_OUT_NODE:
				if (flowname == null || flowname.equals("")) {
					return false;
				}
		}
		return true;
	}

	/**
	 * 设置一个uuid，作为业务处理的流水号。
	 */
	public static void checkUUID(IBaseContext context) {
		if (log.isDebugEnabled()) {
			log.debug(" --> Check UUID ......");
		}
		// A uuid is generated only once per context; later calls keep the stored value.
		String uuid = context.getDelocalizedValue("uuid");
		if (uuid == null || "".equals(uuid)) {
			uuid = SequenceGenerator.getInstance().generate();
			((ITransferableContext) context).setDelocalizedValue("uuid", uuid,
					PropertyType.CONSTANT);
		}
		
		
		// An existing UniqueFlowNo is kept even if it differs from uuid; otherwise it defaults to
		// the uuid.
		if(context.getDelocalizedValue("UniqueFlowNo")==null)
			((ITransferableContext)context).setDelocalizedValue("UniqueFlowNo", uuid,PropertyType.PARAMVAR);
		//获取流水UniqueFlowNo，如果没有，则直接取uuid
		String flowNo=context.getDelocalizedValue("UniqueFlowNo");
		
		
		
		//记录流水号供日志使用
		UniqueFlowNoGetter.setUniqueFlowNo(flowNo);
	}

	/**
	 * checkContextOvertime(Context context)
	 * 
	 * 检查在缓存中是否发生了错误。 context -- 上下文 return -- 是否发生了错误（即超时错误） It will check the pushed
	 * Context in the stack, and pop it out.
	 */
	public static boolean checkContextOvertime(IBaseContext context) {
		if (log.isDebugEnabled()) {
			log.debug(" --> Check if it is a overtime cached context ......");
		}

		// Only the cached-timeout code ESB-E-000024 counts, and only then is the pushed stack
		// entry popped.
		boolean isOverTime = "ESB-E-000024".equals(context.getDelocalizedValue("code"));
		if (isOverTime) {
			checkPushedStack(context);
		}
		return isOverTime;
	}

	public static void checkPushedStack(IBaseContext context) {
		ITransferableContext transContext = (ITransferableContext) context;
		int size = transContext.getStackSize();
		// Only the top entry is removed, and the pushed flag is cleared, so a second call removes
		// nothing more.
		if (transContext.isPushed() && size > 0) {
			transContext.getStack().remove(transContext.getStackSize() - 1);
			transContext.setPushed(false);
		}
	}

	/**
	 * 判断异步消息顺序是否超时。
	 */
	public static boolean checkOvertime(IBaseContext context) {

		if (log.isDebugEnabled()) {

			log.debug(" --> Check if it is an overtime reply ......");

		}

		long time = -1;

		// Starts as true, so a missing timestamp or a parse failure caught below both report
		// overtime.
		boolean isOvertime = true;

		if (log.isDebugEnabled()) {

			log.debug("Start to check overtime...");

		}

		Integer asynTimeout = (Integer) context.getLocalizedValue("asynTimeout");

		// A stored asynTimeout must be an Integer, because the cast sits outside the try. A
		// missing value means no limit.
		int timeout = asynTimeout == null ? 0 : asynTimeout.intValue();
		try {

			// 如果超时为0表示永不超时

			if (timeout <= 0) {

				if (log.isDebugEnabled()) {

					log.debug("Timeout is unlimited!");

				}
				isOvertime = false;

			}

			// 如果没设置时间戳，说明不可能是异步返回
			else {
				String timestamp = context.getDelocalizedValue("ContainerTimeStamp");

				if (timestamp != null) {
					time = Long.parseLong(timestamp);
					long currentTime = System.currentTimeMillis();
					if (log.isInfoEnabled())
						log.info("[Send_Time= " + time + ", Receive_Time=" + currentTime + ", Timeout=" + timeout);
					// Example: sent at 1000, received at 1500, timeout 600 gives 500 < 600, which
					// is not overtime; with timeout 500 the strict comparison reports overtime.
					if ((currentTime - time) < timeout)
						isOvertime = false;
				}

				else {

					log.error("Can not find TimeStamp, which is required for asynchronous reply !");

				}
			}

		} catch (Exception e) {

			e.printStackTrace();

		}

		return isOvertime;

	}

	/**
	 * 判断交易是否整体超时。 checkOvertime_total(IBaseContext context)
	 * 
	 * context -- 上下文 return -- 当前容器中是否发生了系统超时错误
	 */
	public static boolean checkOvertime_total(IBaseContext context) {

		if (log.isDebugEnabled()) {

			log.debug(" --> Check if it is an overtime reply ......");

		}

		long time = -1;

		boolean isOvertime = true;

		if (log.isDebugEnabled()) {

			log.debug("Start to check overtime...");

		}

		// This is a global config value, not a per-context one. A non-numeric value makes
		// Integer.parseInt throw to the caller, because the parse sits outside the try.
		String trans_timeout = ESBConfig.getConfig().getProperty("esb.container.asyn.timeout");

		int timeout = trans_timeout == null ? 0 : Integer.parseInt(trans_timeout);

		try {

			// 如果超时为0表示永不超时

			if (timeout <= 0) {

				if (log.isDebugEnabled()) {

					log.debug("transaction Timeout is unlimited!");

				}
				isOvertime = false;

			}

			// 没有进入时间戳时视为超时

			else {
				// The limit is measured from the context's entry time (in_timestamp), not from the
				// asynchronous send time used by checkOvertime.
				String timestamp = context.getDelocalizedValue("in_timestamp");

				if (timestamp != null) {

					time = Long.parseLong(timestamp);

					long currentTime = System.currentTimeMillis();

					if (log.isInfoEnabled()) {

						log.info("[transaction EnteringIn_Time= " + time + ", Check_Time=" + currentTime + ", Timeout=" + timeout);

					}

					// Example: entered at 2000, checked at 2700, timeout 1000 gives 700 < 1000, so
					// the transaction is still within time.
					if ((currentTime - time) < timeout) {
						isOvertime = false;
					}
				}

				else {

					log.error("Can not find TimeStamp, consider the transation timeout!");

				}
			}

		} catch (Exception e) {

			e.printStackTrace();

		}

		return isOvertime;

	}

	/**
	 * 判断是否是返回消息。
	 */
	public static boolean checkIsReply(IBaseContext context) {
		Object reply = context.getLocalizedValue("isReply");
		// A stored value that is not a Boolean throws ClassCastException; absence means false.
		return reply == null ? false : (Boolean) reply;
	}

	/**
	 * 判断是否从外部路由返回。
	 */
	public static boolean checkIsFromRouter(IBaseContext context) {
		Object fromRouter = context.getLocalizedValue("isFromRouter");
		return fromRouter == null ? false : (Boolean) fromRouter;
	}

	/**
	 * 判断context是否已经无效的。
	 */
	public static boolean checkIsRuined(IBaseContext context) {
		Boolean b = (Boolean) context.getLocalizedValue("isContextRuined");
		if (b == null)
			return false;
		return b;
	}

	/**
	 * 获取源系统或渠道标识。
	 */
	public static String getSourceID(IBaseContext context) {
		String sourceID = null;
		// This mirrors getTargetID. On the in-node, a reply comes from the service and a request
		// from the channel. On the out-node, a reply comes from the system and a request from the
		// proxy service or serviceid.
		switch (nodetype) {
			case ContainerConstants.ESB_IN_NODE:
				if (checkIsReply(context)) {
					return context
								.getDelocalizedValue("immuneServiceid");
				}else{
					// METADATA_CHANNEL takes precedence over LogicChannel.
					sourceID = context.getDelocalizedValue("METADATA_CHANNEL");
					if (sourceID == null)
						sourceID = context.getDelocalizedValue("LogicChannel");
					return sourceID;
				}
			case ContainerConstants.ESB_OUT_NODE:
				if (checkIsReply(context)) {
					sourceID = context.getDelocalizedValue("METADATA_SYSTEM");
					if (sourceID == null)
						sourceID = context.getDelocalizedValue("logicSystem");
					return sourceID;
				}else{
					// A proxy's current service overrides immuneServiceid when present.
					String proxy_current_service=context.getDelocalizedValue("proxy_current_service");
					if(proxy_current_service!=null)
						return proxy_current_service;
					return context.getDelocalizedValue("immuneServiceid");
				}
		}
		return null;
	}

	/**
	 * 获取目标系统或渠道标识。
	 */
	public static String getTargetID(IBaseContext context) {
		String targetID = null;
		switch (nodetype) {
			case ContainerConstants.ESB_IN_NODE:
				// reply to channel
				if (checkIsReply(context)) {
					targetID = context.getDelocalizedValue("METADATA_CHANNEL");
					if (targetID == null)
						targetID = context.getDelocalizedValue("LogicChannel");
					return targetID;
				} else {// send to service
					// The converted service id is preferred, so a request goes to the conversion
					// target before the plain serviceid.
					String convertSid = context.getDelocalizedValue("immuneConvertServiceid");
					if (convertSid == null)
						convertSid = context.getDelocalizedValue("immuneServiceid");
					return convertSid;
				}
			case ContainerConstants.ESB_OUT_NODE:
				if (checkIsReply(context)) {
					String proxy_current_service=context.getDelocalizedValue("proxy_current_service");
					if(proxy_current_service!=null)
						return proxy_current_service;
					return context.getDelocalizedValue("immuneServiceid");
				} else {
					// METADATA_SYSTEM takes precedence over logicSystem.
					targetID = context.getDelocalizedValue("METADATA_SYSTEM");
					if (targetID == null)
						targetID = context.getDelocalizedValue("logicSystem");
					return targetID;

				}
		}
		return null;
	}

	/**
	 * 判断Proxy是否发生重入。
	 */
	public static boolean checkProxyReenter(IBaseContext context) {
		Boolean reenter = (Boolean) context.getLocalizedValue("Proxy_Reenter");
		// A missing flag counts as no reentry.
		return (reenter != null && reenter) ? true : false;
	}

	public static boolean checkMultiCast(IBaseContext context) {
		// Only the exact, case-sensitive string "true" enables multicast; the same rule applies in
		// checkMerge.
		return "true".equals(context.getDelocalizedValue("Proxy_MultiCast"));
	}
	/**
	 * 判断是否进行代理结果合并
	 * 
	 */
	public static boolean checkMerge(IBaseContext context) {
		return "true".equals(context.getDelocalizedValue("Proxy_Merge"));
	}

	public static void setError(IBaseContext context, String ecode,
			String emessage) {
		if (log.isDebugEnabled()) {
			log.debug(" --> Set error code and message ......");
		}
		ITransferableContext ctx = (ITransferableContext) context;
		ctx.setDelocalizedValue("code", ecode, PropertyType.RGLOBALVAR);
		ctx.setDelocalizedValue("message", emessage, PropertyType.RGLOBALVAR);
		// The node type is read fresh from config here, unlike the cached nodetype field.
		ctx.setDelocalizedValue("Err_LocType", "" + (ESBConfig.getConfig().getNodeType()), PropertyType.RGLOBALVAR);
		// currentid and currentStep are optional; when absent, any earlier Err_Service or Err_Step
		// value is left as it was.
		Object errService = ctx.getLocalizedValue("currentid");
		if (errService != null)
			ctx.setDelocalizedValue("Err_Service", String.valueOf(errService),
					PropertyType.RGLOBALVAR);
		Object errStep = ctx.getLocalizedValue("currentStep");
		if (errStep != null)
			ctx.setDelocalizedValue("Err_Step", String.valueOf(errStep),
					PropertyType.RGLOBALVAR);
	}
	
	public static void setServiceid(IBaseContext context,String serviceid){
		((ITransferableContext)context).setDelocalizedValue("immuneServiceid",serviceid, PropertyType.RGLOBALVAR);
	}
	
	
	/**
	 * 设置是否返回服务。
	 */
	public static void setIsReply(IBaseContext context, boolean isReply) {
		context.setLocalizedValue("isReply", isReply);
	}

	/**
	 * 设置是否从router返回。
	 */
	public static void setIsFromRouter(IBaseContext context, boolean isFromRouter) {
		context.setLocalizedValue("isFromRouter",isFromRouter);
	}

	/**
	 * 生成为SDO转换提供的请求数据包的包头。
	 */
	public static Properties makeSDOConvertHeader(IBaseContext context) {
		Properties convertProps = new Properties();
		String convertService = context.getDelocalizedValue("immuneConvertServiceid");
		if (convertService == null)
			convertService = context.getDelocalizedValue("immuneServiceid");
		// Properties rejects null values, so if neither service id is set, setProperty throws
		// NullPointerException.
		convertProps.setProperty("serviceid", convertService);
		return convertProps;
	}

	/**
	 * 保存原始数据供之后使用。
	 */
	public static void setOriginalData(IBaseContext context, Object obj) {
		// A null object is ignored, so any earlier original data stays in place.
		if (obj != null)
			context.setLocalizedValue("originalData", obj);
	}

	
	
	/**
	 * checkThrough和checkCriterion用于判断是否直接透传，代理服务如果既透传又是合格报文，则需要
	 * 将报文组合成加入了全局变量的byte[]传给下一个代理服务器或者router
	 */
	 public static boolean checkThrough(String id){
		 boolean isThrough=false;
		 // A null or unregistered flow id yields false, as in checkCriterion.
		 IAdaptorFlow flow=AdaptorFactory.getAdaptorFrame().getAdaptorFlow().get(id);
		 if(flow!=null){
			 isThrough="true".equals(flow.getAttribute().getCommonAttr("through"));
		 }
		 return isThrough;
	 }
	 
	 
	 public static boolean checkCriterion(String id){
		 boolean isCriterion=false;
		 IAdaptorFlow flow=AdaptorFactory.getAdaptorFrame().getAdaptorFlow().get(id);
		 if(flow!=null)
			 isCriterion="true".equals(flow.getAttribute().getCommonAttr("criterion"));
		 return isCriterion;
		 
	 }
	 
	 /**
	  * 在进入router之前，将报文头部信息存入相应的几个全局变量中带入context。
	  * 如果是透传而且合格报文，则解析header写入context，并将原始报文替换为body；
	  * 如果不是透传，则将sdo中的头部合并到context。
	  */
	 public static void checkHeaderBeforeRouter(IBaseContext context,IServiceDataObject sdo)  {
		 //原始报文会被转为byte[]，所有处理均在byte的基础上进行，
		 //成功提取header后进行解析并加入context，原始报文改为body
		 String flowName= context.getDelocalizedValue("flowname");
		 try {
			 // There are three outcomes. A flow that is pass-through and meets the criterion has
			 // its header split into the context. A flow that is only pass-through is left
			 // untouched. Any other flow has the SDO header merged into the context.
			 if(checkThrough(flowName)&&checkCriterion(flowName)){
					if(log.isDebugEnabled())
						log.debug("The flow named ["+flowName+"] is through and ceriterion.");
					Object origanalData=context.getLocalizedValue("originalData");
					// Original data that is neither byte[] nor String leaves msg empty. Strings
					// are encoded as UTF-8 before parsing.
					byte[] msg=new byte[0];
					if(origanalData instanceof byte[]){
						msg=(byte[])origanalData;
					}else{
						if(origanalData instanceof String){
							try {
								msg=((String)origanalData).getBytes("UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
					String serviceID=context.getDelocalizedValue("immuneServiceid");
					NormalXMLInput xmlInput=new NormalXMLInput(msg,false,serviceID);
					if(xmlInput.getHeader()!=null){
						NormalXMLInputHeader header=xmlInput.getHeader();
						if(log.isDebugEnabled())
							log.debug("The ceriterion package header is ->\n"+header);
						SDOHeaderConverter.parseHeader(header, context);
					}
					// The original data is replaced by the body alone, so later steps see no
					// header; checkHeaderAfterRouter puts it back.
					ContextDataHelper.injectOriginalData(context, xmlInput.getBody().getWholeContent());
			}else{
				if(!checkThrough(flowName))
					SDOHeaderConverter.merge2Context(context, sdo);
			}
		} catch (Exception e) {
			// All exceptions are printed and swallowed, so the context may be left partly updated,
			// with the header parsed but the body not replaced.
			e.printStackTrace();
		}
	 }
	
	 
	 /**
	  * 跟checkHeaderBeforeRouter逆向，如果是透传而且是合格报文，那么将报文组合，赋值给originalData，
	  * 如果没进行透传，那么根据context的全局变量填充负责路由的sdo的头部。
	  */
	 public static void checkHeaderAfterRouter(IBaseContext context,IServiceDataObject sdo) throws UnsupportedEncodingException, JavaCompilerException, LoadException, GenerationException, PackerException, DocumentException{
		
		 String flowName =context.getDelocalizedValue("flowname");
		 if(checkThrough(flowName)&&checkCriterion(flowName)){
			 //报文头部由缓存在context中的全局变量组成
			 byte[] header=SDOHeaderConverter.packHeader(context);
			 // The cast requires the stored original data to be a byte[].
			 byte[] body=(byte[])ContextDataHelper.drawOriginalObject(context);
			 NormalXMLInputHeader _header = new NormalXMLInputHeader(header);
				
			 NormalXMLInputBody _body = new NormalXMLInputBody(body);
			 NormalXMLInput input=new NormalXMLInput(_header,_body);
			 ContextDataHelper.injectOriginalData(context, input.getWholeContent());
		}else{
			if(!checkThrough(flowName))
				SDOHeaderConverter.merge2SDO(context, sdo);
		}
		
	 }
	
	
	/**
	 * 根据部署模式采取相应的发送方式
	 */
	public static void sendByDeployMode(IServiceDataObject data, ITransferableContext transContext, String fromid, String toid, boolean isThrough, boolean integrated, byte[] bytes, Properties props, ConsumerClient client, boolean isReply) throws JMSException, UnknowServiceException, NamingException, IllegalAppHeaderException {
		// needTransferContext decides whether the context goes into the application header that
		// the request or response builder fills into props.
		if (isReply){
			/** 构造ConnectorAppHeader */
			ContextBuildHelper.buildRespAppHeader(transContext,props,needTransferContext(toid));
		}else{
			ContextBuildHelper.buildReqAppHeader(transContext,props,needTransferContext(toid));
		}
		// 如果是各自独立部署
		if(!integrated)
			client.send(fromid,toid,bytes,0L,props);
		// 如果是集中部署
		else{
			// In integrated mode the client must also implement ISDOClientHandler, or this cast
			// fails.
			ISDOClientHandler sdoClient=(ISDOClientHandler)client;
			if(!isThrough){
				// A missing SDO is replaced by an empty one. ESB-E-000000 is recorded only if the
				// context still shows success, so an earlier error code survives.
				if(data==null){
					if(ESBCodes.isSuccessful(transContext))
						AdaptorHelper.setError(transContext, "ESB-E-000000", "当前sdo = null");
					data=DataFactory.newServiceDataObject();
				}
			}
			// A pass-through flow sends the raw bytes; otherwise the SDO object is sent as is.
			Object msg=isThrough?bytes:data;
			// The receiver gets its own map and bean objects, so changes it makes to the beans do
			// not reach this context.
			sdoClient.send(fromid,toid,msg,0L,props,deepCopy(transContext.getDelocalizedBeans()));
		}
	}
	
	
	/**
	 * 深度copy一份Map<String,PropertyBean>
	 * @param source
	 */
	private static Map<String, PropertyBean> deepCopy(Map<String, PropertyBean> source){
		Map<String,PropertyBean> des=new HashMap<String, PropertyBean>();
		Set<Map.Entry<String, PropertyBean>> entrySet = source.entrySet();
		for (Map.Entry<String, PropertyBean> entry : entrySet) {
			String key = entry.getKey();
			PropertyBean bean=entry.getValue();
			// Only name, value, type and depth are copied; the value object itself is shared, not
			// cloned.
			PropertyBean newBean=new PropertyBean(bean.getName(),bean.getValue(),bean.getType(),bean.getDepth());
			des.put(key, newBean);
		}
		return des;
	}
	
	/**
	 * 集中部署且非短路模式时视为混合部署模式。
	 */
	public static boolean isMixDeployModeAIO(String svn){
		// With integrated "true" and shortcircurt not "true", this returns true; a shortcircurt of
		// "true" always gives false. The argument is not consulted.
		boolean shortCircurt="true".equals(shortcircurt);
		return (!shortCircurt&&isIntegrated());
	}
	
	/**
	 * 非集中部署或混合部署模式时需要传递上下文。
	 */
	public static boolean needTransferContext(String toid){
		// Truth table: not integrated gives true. Integrated without short-circuit gives true.
		// Integrated with short-circuit gives false.
		return (!isIntegrated()||(isMixDeployModeAIO(toid)));
	}
	
	
	/**
	 * 集中部署返回true，否则返回false
	 */
	public static boolean isIntegrated(){
		// Compared with the exact string "true", read once at class load; an absent property means
		// independent deployment.
		return "true".equals(isIntegrated);
	}
	
	/**
	 * 标记整个容器链路结束。
	 */
	public static void terminateFrame(ITransferableContext transContext){
		//终结整个链路
		transContext.setLocalizedValue("terminus", "true");
	}
	
	/**
	 * 标记跳过协议内部流程。
	 */
	public static void skipInProtocolFlow(ITransferableContext transContext){
		// The flag is stored as the string "true", not a Boolean, and the same holds for terminus
		// and skipinvoke.
		transContext.setLocalizedValue("skipinpf", "true");
	}
	
	/**
	 * 标记跳过invoke。
	 */
	public static void skipInvoke(ITransferableContext transContext){
		transContext.setLocalizedValue("skipinvoke", "true");
	}
	
}
