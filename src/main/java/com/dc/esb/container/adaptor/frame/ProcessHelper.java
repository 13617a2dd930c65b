/*
 * Runs one service, or every node service of a registered adaptor flow in order, passing the
 * service data object from each node to the next. newProcess looks up the flow by service name
 * and, when none is found, builds a one-node flow for the service itself. It may create a fresh
 * context sharing the caller's uuid, then calls processFlow and turns a failed result or an
 * unsuccessful context code into a ManagementException. processFlow tracks the current step in the
 * context and, after each node, runs the error interceptor when the code is unsuccessful; once an
 * error is found, later nodes are skipped unless forced.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.ManagementException;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.frame.IAdaptorFlowRaft;
import com.dc.esb.container.core.frame.IInterceptResult;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IProxyService;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ScliteFactory;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.container.util.common.TimeUtil;
import com.dc.esb.dualasyn.interfaces.exception.BaseException;
import com.dc.esb.proxyservice.explainengine.impl.ProxyEngineFactory;
import com.dc.esb.proxyservice.explainengine.impl.ProxyException;
import com.dc.esb.proxyservice.explainengine.interfaces.ISimpleProxyEngine;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class ProcessHelper {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ProcessHelper.class);
	
	/**
	 * Read once per instance; only the exact lowercase value "true" turns on per-service timing.
	 */
	protected boolean collectPerfData = "true".equals(ESBConfig.getConfig().getProperty("collect.performance.data"));
	
	/**
	 * Created lazily by processFlow on the first timed call and then reused by every later call on
	 * this instance.
	 */
	private TimeUtil tu;

	/**
	 * 开始事务的分发，给分发框架设置上下文
	 */
	public IServiceDataObject newProcess(IServiceDataObject sdo, String toid,
			IBaseContext context, boolean useNewContext)
			throws ManagementException {
		if (log.isInfoEnabled())
			log.info("Call====Begin===================>" + toid + ">>"
					+ SimpleDateFormat.getDateTimeInstance().format(new Date()));

		// The id may name no registered flow, in which case the map lookup below yields null.
		String flowId = AdaptorFlowIdentify.getInstance()
				.getFlowIdByServiceName(toid);

		// 检查制定的服务名跟流程名是否相同
		IAdaptorFlow flow = AdaptorFactory.getAdaptorOutFrame()
				.getAdaptorFlow().get(flowId);
		String[] services = flow == null ? null : flow.getNodeServices();
		// 被调用的服务名即是流程名
		if (services == null) {
			services = new String[] { toid };
			flow = AdaptorFactory.newAdaptorFlow();
			IAdaptorFlowRaft raft = AdaptorFactory.newRaft();
			raft.setName(toid);
			flow.setNodeServices(toid, new IAdaptorFlowRaft[] { raft });
		}

		IBaseContext newContext = null;
		// In force-execute mode the caller's context is reused even when useNewContext is true, so
		// codes and messages keep accumulating there.
		boolean isForceExecute = "true".equalsIgnoreCase(context
				.getDelocalizedValue("MXSD_BR_FORCE_EXECUTE"));
		if (log.isDebugEnabled())
			log.debug("Call New Process<" + toid + "> forceExecute:"
					+ isForceExecute);
		/** 根据是否创建新的Context对象 */
		if (useNewContext && !isForceExecute) {
			// The new context is owned by this call; uuid is copied as a constant below so that
			// the whole call chain shares one transaction id.
			newContext = ScliteFactory.getContextPool().create();

			// 设置toid和currentid
			newContext.setLocalizedValue("toid", toid);

			newContext.setLocalizedValue("currentid", toid);

			// 设置uuid保持一致
			String uuid = context.getDelocalizedValue("uuid");
			((ITransferableContext) newContext).setDelocalizedValue(
					"uuid", uuid, PropertyType.CONSTANT);

			// The correlation id is inherited when present; otherwise it is the client location
			// plus a random UUID, or a bare UUID if reading the client config throws.
			if (context.getDelocalizedValue("JMSCorrelationID") != null) {
				newContext.setDelocalizedValue("JMSCorrelationID", context
						.getDelocalizedValue("JMSCorrelationID"));
			} else {
				try {
					newContext
							.setDelocalizedValue("JMSCorrelationID",
									(ClientConfig.getInstance().getLocation() +UUID.randomUUID().toString()));
				} catch (Exception e) {
					if(log.isErrorEnabled())
						log.error(e.getMessage(), e);
					newContext.setDelocalizedValue("JMSCorrelationID", UUID.randomUUID().toString());
				}
			}
			newContext.setLocalizedValue("mode", 0);

			newContext.setDelocalizedValue("flowname", flowId);

			newContext.setDelocalizedValue("immuneServiceid", toid);

			newContext.setDelocalizedValue("immuneChannelid",context.getDelocalizedValue("immuneChannelid"));
			
			// 保存cxt的信息在TranRouteTracePool
			TranRouteTracePool.getInstance().save(newContext, sdo);
		} else {
			// The same object is used, so everything processFlow writes lands directly in the
			// caller's context.
			newContext = context;
		}
		if (log.isDebugEnabled())
			log.debug("Call New Process<" + toid + ">");

		try {
			Result result = processFlow(services, flow, 0, sdo, newContext,
					toid);

			sdo = result.getData();

			// A failure is either the interceptor's error flag or a non-successful code. The code
			// and message are copied into the caller's context before throwing, which matters when
			// newContext is a separate object.
			if (result.isError
					|| !ESBCodes.isSuccessful(newContext)) {
				String code = newContext
						.getDelocalizedValue("code");
				String msg = newContext
						.getDelocalizedValue("message");
				if (log.isErrorEnabled()) {
					log.error("Execute service[" + toid + "] code[" + code
							+ "] error:" + msg);
				}
				AdaptorHelper.setError(context, code, msg);
				throw new ManagementException("Service <" + toid
						+ ">failed!" + msg);
			} else if(isForceExecute){
			  
				// Reads code and message as localized values, unlike the delocalized reads above,
				// and writes them back through setError.
				String oriErrorCode = (String)newContext.getLocalizedValue("code");
				String oriErrorMsg = (String)newContext.getLocalizedValue("message");
				AdaptorHelper.setError(newContext, oriErrorCode, oriErrorMsg);
			}
		} catch (ManagementException e) {
			if(log.isErrorEnabled())
				log.error(e.getMessage(), e);
			throw e;
		} catch (BaseException e) {
		    if(log.isErrorEnabled())
		    	log.error(e.getMessage(), e);
			throw new ManagementException("Service <" + toid
					+ "> process failed!" + e.getMessage(), e);
		} finally {
			// 新建了context时，把原context重新放回TranRouteTracePool
			if (useNewContext && !isForceExecute) {
				// Runs on success and failure alike, pointing the trace pool back at the caller's
				// context with the latest sdo.
				TranRouteTracePool.getInstance().save(context, sdo);
			}
		}
		log.info("Call====END===================>" + toid + ">>"
				+ SimpleDateFormat.getDateTimeInstance().format(new Date()));
		return sdo;
	}

	// 是代理类的服务
	private boolean isProxySvc(String name) throws ManagementException {
		IServiceCell cell = null;
		cell = LscManagerContainer.getInstance().getSrvCell(name);
		// Returns true only when the cell's serviceType property is PROXY; every other type gives
		// false.
		ServiceType st = (ServiceType) cell
				.getServiceProperty("serviceType");
		switch (st) {
		case PROXY:
			return true;
		default:
			return false;
		}
	}

	/**
	 * 连续执行指定的服务,并将sdo在服务间传递
	 */
	public final Result processFlow(String[] services, IAdaptorFlow flow,
			int currentStep, IServiceDataObject data, IBaseContext context)
			throws ManagementException, BaseException {
		// Uses the context's immuneServiceid as the id that replaces a node named like the flow.
		return processFlow(services, flow, currentStep, data, context, context
				.getDelocalizedValue("immuneServiceid"));
	}

	/**
	 * 从注册行为链的某一位置开始执行,可用于续传
	 */
	public final Result processFlow(String[] services, IAdaptorFlow flow,
			int currentStep, IServiceDataObject data, IBaseContext context,
			String serviceId) throws ManagementException, BaseException {
		Result result = new Result();
		// Records the starting step so that a resumed run reports the correct position before the
		// first node executes.
		context.setLocalizedValue("currentStep", Integer.valueOf(currentStep));

		boolean isError = false;

		if (services != null) {
			boolean isForceExecute = "true".equalsIgnoreCase(context
					.getDelocalizedValue("MXSD_BR_FORCE_EXECUTE"));
			String code = null;
			String msg = null;
			// In force mode the incoming code and message are kept so that a runtime exception can
			// restore them.
			if (isForceExecute) {
				code = context.getDelocalizedValue("code");
				msg = context.getDelocalizedValue("message");
			}
			
			if(collectPerfData && tu == null){
	    		tu = new TimeUtil();
	    	}
			
			// Set when the interceptor rejects a node and cleared again when a later node ends
			// successfully.
			boolean errfound = false;
			for (String service : services) {
				if(collectPerfData) {
					tu.startRec();
				}
				try {
					if(flow == null) {
					    throw new BaseException("can not found Service <"
								+ service + ">'s adapter flow !");
					}
					// A node still runs after an error only in force mode, or when the flow marks
					// this step as forced; for example, after step 1 fails, step 2 runs only if
					// forcedExec(2) is true.
					boolean needProc = isForceExecute || ( flow != null
							&& ((AdaptorFlow) flow).forcedExec(currentStep) );

					// Because continue runs the finally block, a skipped node still advances
					// currentStep and triggers the interceptor again.
					if( flow != null && errfound && !needProc){
						continue;
					}
					if (serviceId == null)
						serviceId = context
								.getDelocalizedValue("immuneServiceid");
					// 服务名与流程名相同时改用serviceId
					if (service.equals(flow.getName())) {
						service = serviceId;
					}
					context.setLocalizedValue("currentid", service);
					if (log.isInfoEnabled()) {
						log.info("Frame is now invoking service <"
								+ service
								+ ">"
								+ ((errfound&&needProc)?(" forceExec:"+currentStep):currentStep) );
					}
					
					IService impl = ServiceContainer.getInstance().getService(
							service);
					if (impl == null) {
						isError = true;
						throw new BaseException("Service <" + service
								+ "> is not registered correctly!");
					}
					if (!impl.isStarted()) {
						isError = true;
						throw new BaseException("Service <" + service
								+ "> is not started!");
					}

					// 是服务的代理
					if (impl instanceof IProxyService) {
						try {
						    ISimpleProxyEngine engine = ProxyEngineFactory.getProxyEngineFactory(serviceId);
						    data = engine.invoke(data, context);
						} catch (ProxyException e) {
					        //通过ESB异常机制捕获，写入log
						    String msg2 = e.getErrorMsg();

						    log.error(msg2, e);
							
                          //存入context
						    AdaptorHelper.setError(context, e.getErrorCode()!=null?e.getErrorCode():"ESB-E-000004", msg2);
						} catch(Exception e) {
						    String msg2 = "代理服务引擎运行失败";
                            
                            log.error(msg2, e);
                            
                          //存入context
                            AdaptorHelper.setError(context, "ESB-E-000004", msg2);
						}
					} else {
						// The service output replaces the local data and is stored in the Result.
						data = impl.invoke(data, context);
						result.setData(data);
					}
					
				} catch (RuntimeException e) {
					if (isForceExecute) {
						context.setDelocalizedValue(
								"code", code);
						context.setDelocalizedValue(
								"message", msg);
					}
					AdaptorHelper.setError(context, code, msg);
					throw e;
				} catch (Throwable e) {
					IServiceCell cell = LscManagerContainer.getInstance()
							.getSrvCell(serviceId);
					// With no cell for serviceId, the full stack trace goes into the context
					// message and a "not avaliable" error is thrown.
					if (cell == null) {
						String message = "Branch encounters an error when invoking service <"
								+ service
								+ ">; caused by: \n"
								+ ExceptionHelper.fullPrintException(e);
						AdaptorHelper.setError(context, code, message);
						throw new BaseException("Service <" + service
								+ "> is not avaliable!");
					}
					ServiceType st = (ServiceType) cell
							.getServiceProperty("serviceType");
					switch (st) {
					case PROXY:
						code = "ESB-E-000004";
						break;
					case BUSINESS:
						code = "ESB-E-000002";
						break;
					case BASE:
						code = "ESB-E-000003";
						break;
					}
					isError = true;

					String message = "Branch encounters an error when invoking service <"
							+ service
							+ ">; caused by: \n"
							+ ExceptionHelper.fullPrintException(e);
					AdaptorHelper.setError(context, code, message);
					throw new BaseException("Service <" + service
							+ "> is not started!");
				} finally {
					// Runs after every node, whether it ran, was skipped or threw. The interceptor
					// may replace data with its flow-out SDO and stores its flow-out object as the
					// original data.
					if (!ESBCodes.isSuccessful(context)) {
						IInterceptResult iresult = AdaptorFactory
								.getAdaptorFrame().getErrorInterceptor()
								.exam(data, context);
						if (!iresult.isPassed()) {
							errfound = true;
							isError = true;
							result.setError(true);
						} // 检查点通过，可能需要由原始的自定义的消息达成普通的服务分发行为链的条件进行服务操作。
						data = (iresult.getFlowoutSDO() == null ? data : iresult
								.getFlowoutSDO());
						AdaptorHelper.setOriginalData(context, iresult.getFlowoutObj());
					}
					else{
					    // A successful node clears earlier errors: if node 1 fails and forced node
					    // 2 succeeds, the returned Result reports no error.
					    errfound = false;
						isError = false;
						result.setError(false);
					}
					result.setData(data);
					currentStep++;
					context.setLocalizedValue("currentStep",
							Integer.valueOf(currentStep));
					if(collectPerfData) {
						tu.endRec();
						// The timing line is logged at error level, so it appears even when lower
						// log levels are disabled.
						log.error(tu.output("invoke["+service+"]"));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Inner holder for the last node's data and the error flag that processFlow returns to
	 * newProcess.
	 */
	class Result {
		private boolean isError = false;
		private IServiceDataObject data;

		public boolean isError() {
			return isError;
		}

		public void setError(boolean isError) {
			this.isError = isError;
		}

		public IServiceDataObject getData() {
			return data;
		}

		public void setData(IServiceDataObject data) {
			this.data = data;
		}
	}

}
