/*
 * Works out which service an incoming message is meant for and writes the answer into the flow
 * context. invoke reads the raw message from the context's "originalData" entry. If the flow
 * attribute package_identified_be_cd is "true", it unpacks the message first. doServiceIdentify
 * then fetches the named identify component and session manager from the ComponentManager and
 * hands the message to doIdentify. The resulting service ID, mapping ID, transaction ID and
 * channel go back into the context. Errors are reported through the context, and every path
 * returns the same data object that invoke received.
 */
package com.dc.esb.container.databinding.baseService;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.TimeUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.integrator.channel.platform.exception.ExceptionConstant;
import com.renribex.integrator.channel.platform.exception.app.DispatchException;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.TranConnoisseur;
import com.renribex.integrator.channel.platform.session.SessionManager;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 服务识别功能。
 * 
 */
public class ServiceIdentifyService implements IBaseService {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(ServiceIdentifyService.class);
    
	/**
	 * Start and stop use compareAndSet on this flag, so only the call that actually changes the
	 * state logs, even when calls run concurrently.
	 */
	private AtomicBoolean isStarted = new AtomicBoolean();
	
	/** 是否识别后将数据转换成SDO对象的标记 */
	private final static String PACKAGE_IDENTIFIED_BE_CD = "package_identified_be_cd";
	
	/**
	 * Picks the connoisseur overload by runtime type: a CompositeData goes to the CompositeData
	 * overload, and anything else is cast to byte[]. A null result becomes a DispatchException, so
	 * this method never returns null.
	 */
	private Identify doIdentify(String channel, Object data, TranConnoisseur connoisseur) {
		Identify identify = null;
		TimeUtil tu = null;
		// The timer is created only when info logging is on, and the matching end/output step
		// checks the same condition.
		if (log.isInfoEnabled()) {
			tu = new TimeUtil();
			tu.startRec();
		}
		if (data instanceof CompositeData) {
			identify = connoisseur.identify(channel, (CompositeData)data);
		}else {
			identify = connoisseur.identify(channel, (byte[])data);
		}
		if(log.isInfoEnabled()){
			tu.endRec();
			log.info(tu.output("服务识别 "));
		}
		if (null == identify) {
			if (log.isDebugEnabled()) {
				log.debug("应用调度数据错误, 服务识别结果为空"); 
			}            
			throw new DispatchException(ExceptionConstant.getExceptionCode("unknown"));
		}
		return identify;
	}
	
	/**
     * 实现了基础服务识别功能的方法。
     */
    public Identify doServiceIdentify(String channel, // 渠道ID
			Object obj,             // 请求数据
			String identifyComponentName,
			String sessionManagerName
	    )
	    {		
			// This stays null when channel or obj is null; those cases only log at debug level, so
			// the method returns null instead of throwing.
			Identify identify = null;
			if (log.isInfoEnabled()) {
			    log.info("[应用调度组件][ApplicationDispatchImpl][doDispatch]开始执行..");
			}
			ComponentManager manager = ComponentManagerGetter.getManager();
			// A null or empty name falls back to the default component name, "Identify" here and
			// "normalSessionManager" below.
			TranConnoisseur connoisseur = 
				(TranConnoisseur)manager.getComponent((identifyComponentName != null && identifyComponentName.length() != 0) ? 
						identifyComponentName : "Identify");
			SessionManager sessionManager = 
				(SessionManager)manager.getComponent((sessionManagerName != null && sessionManagerName.length() != 0) ? 
						sessionManagerName : "normalSessionManager");
			if (null == channel ) {
				if (log.isDebugEnabled()) {
					log.debug("应用调度数据错误, 渠道ID为null。");
				}
			} else if (null == obj) {
				if (log.isDebugEnabled()) {
					log.debug("应用调度数据错误, 请求数据为null。");
				}
			} else if (obj instanceof CompositeData) {
				if (log.isDebugEnabled()) {
					log.debug("对XML报文进行服务识别！");
				}
				CompositeData data = (CompositeData)obj;
				identify = doIdentify(channel, data, connoisseur);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("对定长报文进行服务识别！");
				}
				byte[] request = (byte[])obj;
				identify = doIdentify(channel, request, connoisseur);
			}
			if (log.isInfoEnabled()) {
	            log.info("[应用调度组件][ApplicationDispatchImpl][doDispatch]执行完成..");
			}
			// The result is stored under the "global" session key even when it is null, because
			// channel or data was missing.
			if(sessionManager != null) {
				sessionManager.putSessionValue("global", identify);
			}
			return identify;
    
	    }
	
	/**
	 * 获取服务识别组件的名称
	 * @param flowName
	 * @param serviceid
	 * @return
	 */
	private String getIdentifyName(String flowName,String serviceid){
		// Reads the per-service "identify" attribute from the named flow's configuration;
		// getSessionManagerName reads "sessionmanager" the same way.
		IAdaptorFlow flow= AdaptorFactory.getAdaptorFrame().getAdaptorFlow().get(flowName);
		return flow.getAttribute().getSpecificAttr(serviceid,"identify");
	}
	
	private String getSessionManagerName(String flowName,String serviceid){
		IAdaptorFlow flow= AdaptorFactory.getAdaptorFrame().getAdaptorFlow().get(flowName);
		return flow.getAttribute().getSpecificAttr(serviceid,"sessionmanager");
	}
	
	/* （非 Javadoc）
	 * @see com.dc.esb.container.core.sclite.IBaseService#invoke(com.dc.esb.container.core.data.IServiceDataObject, com.dc.esb.container.core.sclite.IBaseContext)
	 */
	@Override
	public IServiceDataObject invoke(IServiceDataObject data,
										IBaseContext context) throws InvokeException {
		try {						
			
			
			// The raw message may be a byte[] or a String, which is encoded as UTF-8. Any other
			// type is reported as error ESB-E-000045. A null value reaches the else branch, where
			// getClass throws, and the outer catch reports that exception instead.
			Object attch = context.getLocalizedValue("originalData");
			byte[] msg = null;
			if(attch instanceof byte[]){
				msg = (byte[])attch;
			}else if(attch instanceof String){
				try {
					msg = ((String)attch).getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					
					AdaptorHelper.setError(context, "ESB-E-000045", "unsupport message type ["+attch.getClass().getName()+"]");
					return data;
				}
			}else {
				AdaptorHelper.setError(context, "ESB-E-000045", "unsupport message type ["+attch.getClass().getName()+"]");
				
				return data;
			}
			
			Object obj = msg;
			// When the flow enables conversion, the unpacked object is passed on instead of the
			// raw bytes, which changes which branch doServiceIdentify and doIdentify take.
			if(beCD(context)){
				NewConvertUtil packUtil=new NewConvertUtil();
				obj=packUtil.unpack(msg);			
			}
			
			String channelid = context.getDelocalizedValue("immuneChannelid");
			
			String flowName =context.getDelocalizedValue("flowname");
			String baseServiceID = (String)context.getLocalizedValue("currentid");
			String identifyName = getIdentifyName(flowName,baseServiceID);
			String sessionManagerName = getSessionManagerName(flowName,baseServiceID);
			
			Identify identify = doServiceIdentify(channelid,obj,identifyName,sessionManagerName);
			
			// Because doIdentify throws on a null result, null here only means the channel or the
			// data was null. That case sets the "exception" context value rather than calling
			// setError.
			if(identify ==null){
				context.setDelocalizedValue("exception", "service identify failed...");
				
				return data;
			}
			
			String serviceID = identify.getServiceID();
			String mappingID = identify.getMappingID();
			String tranID = identify.getTranID();
			
			
			/*  未做SDO转换时,用识别后的报文替换context中的原始报文
			 */
			if(!beCD(context)){
				byte[] identifiedMsg = identify.getMessage();
				if(log.isDebugEnabled()){log.debug("服务识别之后的报文内容为["+new String(identifiedMsg)+"],长度为["+identifiedMsg.length+"]");}
				context.setLocalizedValue("originalData", identifiedMsg);
				
			}
			
			// The cast requires a transferable context; any other context type throws here, and
			// the catch below turns that into error ESB-E-000045.
			ITransferableContext tranable = (ITransferableContext)context;
			
			AdaptorHelper.setServiceid(tranable, serviceID);
			tranable.setDelocalizedValue("mappingid",mappingID, PropertyType.PARAMVAR);
			
			//传递交易编号到context中
			tranable.setDelocalizedValue("tranid", tranID, PropertyType.PARAMVAR);
			tranable.setDelocalizedValue("channel", identify.getChannel(), PropertyType.PARAMVAR);
		} catch (Exception e) {
			e.printStackTrace();
			
			AdaptorHelper.setError(context, "ESB-E-000045", "ServiceIdentify failed, caused by:\n"+ExceptionHelper.fullPrintException(e));
			
			return data;
		}
		
		return data;
	}
	
	/**
	 * Resolves the flow and reads the per-service conversion flag. A missing or empty value counts
	 * as "false", and only a case-insensitive "true" enables conversion; for example, "TRUE" gives
	 * true, while "yes" or "1" gives false.
	 */
	private boolean beCD(IBaseContext context) {
		String baseServiceID = (String)context.getLocalizedValue("currentid");

		String flowName =context.getDelocalizedValue("flowname");
		IAdaptorFlow flow = AdaptorFactory.getAdaptorFrame()
		.getAdaptorFlow().get(flowName);

		String becd = flow.getAttribute().getSpecificAttr(baseServiceID, PACKAGE_IDENTIFIED_BE_CD);
		becd = (becd == null || becd.length() == 0) ? "false" : becd;
		return becd.equalsIgnoreCase("true") ? true : false;
	}


	@Override
	public boolean isStarted() {
		return isStarted.get();
	}

	@Override
	public void start() throws ServiceMaintainException {
		// The log runs only on the false-to-true transition, so repeated start calls are silent.
		if(isStarted.compareAndSet(false, true)){
			if(log.isDebugEnabled()){log.debug("start base service with name [ServiceIdentifyService] finished...");}
		}
	}

	@Override
	public void stop() throws ServiceMaintainException {
		// The stop log likewise runs only when the service was running.
		if(isStarted.compareAndSet(true, false)){
			
			if(log.isDebugEnabled()){log.debug("stop base service with name [ServiceIdentifyService] finished...");}
		}
	}
}
