/*
 * Maps channel data for a request or a reply. invoke first takes a partition id from the context
 * according to the node type. CompositeDataSDOImpl data is mapped by a MappingHandler component
 * named in the flow's per-service attribute, using the mapping id that system identification put
 * into the context. Any other data goes to MappingEngine. Failures are reported through
 * AdaptorHelper.setError with the data returned, and start/stop only switch an atomic flag.
 */
package com.dc.esb.container.databinding.baseService;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.databinding.channel.CompositeDataSDOImpl;
import com.dc.esb.container.databinding.impls.MappingEngine;
import com.dc.esb.container.databinding.interfaces.IMappingEngine;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.TimeUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.mapping.MappingHandler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * 映射服务
 * </p>
 */
public class MappingService implements IBaseService
{

	// 日志
	private static MyLog log = MyLogHelper.getFactory().getLog(MappingService.class);	
	
	// 服务运行状态
	private AtomicBoolean isStarted = new AtomicBoolean();
	// mapping handler名称
	private static final String MAPPING_HANDLER_NAME="mapping_handler_name";
	
	public MappingService()	{}

	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException
	{
		String districtlogo=null;//分区标识
		
		TimeUtil tu = null;	
		if (log.isInfoEnabled()) {	
			tu = new TimeUtil();
			tu.startRec();
		}
		// 根据节点类型取分区标识
		if (ESBConfig.getConfig().getNodeType()==ContainerConstants.ESB_IN_NODE) {
			districtlogo=context.getDelocalizedValue("immuneChannelid");
		}else if (ESBConfig.getConfig().getNodeType()==ContainerConstants.ESB_OUT_NODE) {
			districtlogo=context.getDelocalizedValue("logicSystem");
		}
		
		// A whitespace-only partition id is rejected just like null.
		if (districtlogo==null||districtlogo.trim().length()==0) {
			AdaptorHelper.setError(context, "ESB-E-000049", "渠道分区标识为null！");
			return data;
		}
		if(log.isInfoEnabled()){
			log.info("渠道数据映射的分区标识为"+districtlogo);
		}	
				
		try {
			// 基于渠道数据映射
			if(data instanceof CompositeDataSDOImpl)
			{
				if (log.isDebugEnabled()) {
					log.debug("service mapping based channel application begin...");
				}
				// The id of the base service now running is the key for its own attribute in the
				// flow configuration.
				String baseServiceID = (String) context
						.getLocalizedValue("currentid");
				String flowName = context.getDelocalizedValue("flowname");
				String mappingHandlerName = getMappingHandlerName(flowName,baseServiceID);
				CompositeDataSDOImpl compositeDataSDOImpl = (CompositeDataSDOImpl) data;
				CompositeData request = null;
				request = compositeDataSDOImpl.getCD();
				CompositeData mappingResult = null;
				try {
					mappingResult = doMapping(districtlogo, context, request, mappingHandlerName);
					// When doMapping skips mapping, it returns the same object, so the wrapper is
					// left holding its original data.
					compositeDataSDOImpl.setCD(mappingResult);
				} catch (InvokeException e) {
					// Only InvokeException is handled here; other exceptions from doMapping reach
					// the outer catch, which puts the full stack trace into the error message.
					AdaptorHelper.setError(context, "ESB-E-000049", e.getMessage());
					return data;
				}
				
				if (log.isDebugEnabled()) {
					log.debug("service mapping based channel application end...");
				}
			}else{
				IMappingEngine mappingEngine = new MappingEngine();
				data = mappingEngine.mapping(data, context);
			}
			if(log.isInfoEnabled()){
				tu.endRec();
				log.info(tu.output("映射服务 "));	
			}
		} catch (Exception e) {
			e.printStackTrace();
			AdaptorHelper.setError(context, "ESB-E-000049",
					"Mapping failed, caused by:\n"+ ExceptionHelper.fullPrintException(e));			
		}
		return data;
	}
	
	/**
	 * 获取mapping 的handler名称
	 * @param flowName		流程名称
	 * @param serviceid		baseserviceid
	 * @return handler名称
	 */
	private String getMappingHandlerName(String flowName,String serviceid){
		IAdaptorFlow flow = AdaptorFactory.getAdaptorFrame().getAdaptorFlow().get(flowName);
		// The handler name is a per-service attribute of the named flow, so different services in
		// one flow can use different handlers.
		return flow.getAttribute().getSpecificAttr(serviceid,MAPPING_HANDLER_NAME);		
	}
	
	
	
	private CompositeData doMapping(String channel, IBaseContext context, 
			CompositeData data, String mappingHandlerName)	throws Exception {

		ComponentManager manager = ComponentManagerGetter.getManager();
		// A null or empty handler name falls back to the component named "Mapping".
		MappingHandler mappingHandler = (MappingHandler) manager.getComponent((mappingHandlerName == null || mappingHandlerName.length() == 0)? "Mapping" : mappingHandlerName);
		String tranid = context.getDelocalizedValue("tranid");
		String mappingid = context.getDelocalizedValue("mappingid");
		// Without a mapping id the data passes through unmapped; the trade id is used only in the
		// log. An empty string is not null and still goes on to mapping.
		if (null == mappingid) {
			if(log.isInfoEnabled()){
				log.info(new StringBuffer().append("当前处理交易标识为[").append(tranid).append("]交易无映射标识为"
								+ mappingid + "的数据映射配置，该处理不执行。"));
			}
			return data;
		}

		// The reply check picks response mapping or request mapping; both get the same mapping id
		// and the partition id as channel.
		boolean isReply = AdaptorHelper.checkIsReply(context);
		CompositeData mdata = null;

		if (!isReply) {
			if (log.isDebugEnabled()) {
				log.debug("begin to request mapping.");
			}
			mdata = mappingHandler.requestMapping(mappingid, data, channel);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("begin to response mapping.");
			}
			mdata = mappingHandler.responseMapping(mappingid, data, channel);
		}

		return mdata;
	}
	public boolean isStarted()
	{
		return isStarted.get();
	}

	public void start() throws ServiceMaintainException
	{
		// compareAndSet makes repeated start or stop calls change the state and log only once.
		if (isStarted.compareAndSet(false, true))
		{
			log.debug("start MappingService baseService finished...");
		}
	}

	public void stop() throws ServiceMaintainException
	{
		if (isStarted.compareAndSet(true, false))
		{
			log.debug("stop MappingService baseService finished...");
		}
	}
}
