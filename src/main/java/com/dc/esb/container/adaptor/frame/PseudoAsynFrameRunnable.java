/*
 * Runs one message through the ESB adaptor frame in three phases: prepare, invoke and ending.
 * Prepare reads the incoming data and keeps a '#'-separated recover chain of parent serials. For a
 * reply, it swaps in the context that was cached when the request left. For a request, it runs the
 * before interceptor. Invoke looks up the adaptor flow named in the context and calls its services
 * in order through processFlow, using the flow's lower services once an error shows up. Ending
 * runs the after interceptor, sends the result back through the protocol flow or on through the
 * consumer client, and closes the context. The fields moveOn, isReply, recoverFailed, data and
 * context carry state from one phase to the next.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.protocoladaptor.ProtocolFlowAdaptor;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.frame.IInterceptResult;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.log4j.extended.UniqueFlowNoGetter;
import com.dc.esb.container.router.noroutermode.ConsumerClientFactory;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.sclite.trans.ContextMerger;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.container.util.common.ObjectHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * One instance serves one message context and stores itself in that context under FLOWOBJ.
 */
public class PseudoAsynFrameRunnable extends AbstractFrameRunnable implements Runnable {
	
	/**
	 * Key under which the constructor puts this runnable into the context's localized values.
	 */
	public static final String FLOWOBJ = "flowobj";

	private static MyLog log = MyLogHelper.getFactory().getLog(PseudoAsynFrameRunnable.class);

	/**
	 * Business data
	 */
	private IServiceDataObject data;

	/**
	 * Invocation context
	 */
	private ITransferableContext context;

	/**
	 * Adaptor frame, the main part of Enterprise Service Bus
	 */
	private IAdaptorFrame frame;

	/**
	 * Indicates whether or not the file should go to the next runnable
	 */
	private boolean moveOn = true;
	
	/**
	 * Adaptor flow name 
	 */
	private String flowname = null;
	
	/**
	 * Node type<br>
	 * 1-router, 2-adaptor
	 */
	private int nodeType;
	
	/**
	 * If recover-failed
	 */
	private boolean recoverFailed = false;
	
	/**
	 * Set at the start of prepare. It is also forced to true there when the cached context of an
	 * adaptor node has run overtime, so the recover path runs.
	 */
	private boolean isReply = false;
	
	/**
	 * Checked at the start of run, between phases and after each service in processFlow; once set,
	 * the remaining work is skipped.
	 */
	private boolean isCtxTimeOut = false;

	/**
	 * Constructor
	 * @param data	Business data
	 * @param context Invocation context
	 */
	PseudoAsynFrameRunnable(IServiceDataObject data, IBaseContext context) {
		this.data = data;
		this.context = (ITransferableContext)context;
		// Makes this runnable reachable from the context by the FLOWOBJ key.
		this.context.setLocalizedValue(PseudoAsynFrameRunnable.FLOWOBJ, this);
		this.frame = AdaptorFactory.getAdaptorFrame();
		// The node type picks router (ESB_IN_NODE) or adaptor (ESB_OUT_NODE) behaviour in every
		// phase.
		this.nodeType = ESBConfig.getConfig().getNodeType();
	}
	


	public boolean isCtxTimeOut() {
		return isCtxTimeOut;
	}



	public void setCtxTimeOut(boolean timeOut) {
		this.isCtxTimeOut = timeOut;
	}



	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// A timed-out context is left as it is, and is not even closed here.
		if(isCtxTimeOut){
			return;
		}
		// On adaptor nodes, the context's uuid becomes this thread's logging flow number.
		if(nodeType == ContainerConstants.ESB_OUT_NODE ){
			String flowNo = context.getDelocalizedValue("uuid");
			UniqueFlowNoGetter.setUniqueFlowNo(flowNo);
		}
		
		try{
			if(log.isDebugEnabled())
				log.debug(">>> START PREPARING <<<");

			// Do preparation.
			this.prepare();
		}catch(Throwable t){
			// A failure in prepare is recorded as an error in the context and blocks the invoke
			// phase.
			String message = "ESB container has encountered a fatal error "
				+ "during prepare-phase, caused by:  \n"
				+ ExceptionHelper.fullPrintException(t);
			AdaptorHelper.setError(context, "ESB-E-000000", message);
			log.error(message);
			this.moveOn = false;
		}
		
		// Do service invoking if neccessary
		if(this.moveOn && !isCtxTimeOut && !isTerminus(context)){
			try{
				if(log.isDebugEnabled())
					log.debug(">>> START INVOKING <<<");
				
				this.invoke();
				
			}catch(Throwable t){
				String message = "ESB container has encountered a fatal error during "
					+ "invoke-phase, caused by:  \n"
					+ ExceptionHelper.fullPrintException(t);
				AdaptorHelper.setError(context, "ESB-E-000000", message);
				log.error(message);
				
				// After an invoke failure, ending still runs so the recorded error can be sent on.
				this.moveOn = true;
			}
		}else{
			// Resetting moveOn here means a failed or rejected prepare still reaches ending,
			// unless the context timed out or isTerminus holds.
			this.moveOn = true;
		}

		//Finish up anything in regard to context
		if(this.moveOn && !isCtxTimeOut && !isTerminus(context)){
			try{
				if(log.isDebugEnabled())
					log.debug(">>> START ENDING <<<");
				
				this.ending();
			}catch(Throwable t){
				log.error("ESB container has encountered a fatal error during "
						+"ending-phase :(", t);
			}
		}else{
			if(context != null){
				if(log.isDebugEnabled())
					log.debug("End the current thread and release context ["
						+ context.getSerial() + "]"+"  :D");
				// At a terminus, the parent context cached under pserial is closed if one exists;
				// otherwise the current context is closed.
				if(isTerminus(context)){
					IBaseContext cached = null;
					if((cached = frame.recoverContext((String)context
							.getLocalizedValue("pserial"))) != null)
						context = (ITransferableContext)cached;
					context.close();
				}
			}
		}
	}

	protected void prepare(){
		// The reply flag decided here steers the rest of prepare, invoke and ending.
		this.isReply = AdaptorHelper.checkIsReply(context);
		AdaptorHelper.checkUUID(context);

		try{
			switch(nodeType){
				case ContainerConstants.ESB_IN_NODE: // router
					// The router runs the request side of its protocol flow before the loop check.
					this._protocolIn(context);
					AdaptorHelper.checkLoop(context);
					break;
				case ContainerConstants.ESB_OUT_NODE: // adaptor
					if(AdaptorHelper.checkContextOvertime(context)) //检测容器缓存时间是否超时
					{
						isReply=true;
					}
					else {
						try {
							// Only replies that are not marked to skip protocol-in read their data
							// here.
							if (!this.skipProtocolIn(context) && this.isReply) {
								// Unless esb.preCup is "true" (case ignored, default "false"), the
								// reply first passes through the response entry (index 1) of the
								// connector's protocol flow mapping.
								String preCup = ESBConfig.getConfig().getProperty("esb.preCup", "false");
								if (!preCup.equalsIgnoreCase("true")) {
									IConnector connector = (IConnector) context.getLocalizedValue("connector");
									String configid = null;
									if (connector != null) {
										ProtocolConfig config = connector.getConfig();
										configid = config == null ? null : config.getID();
									}
									if (configid != null) {
										String[] protocolFlow = ProtocolManagerContainer.getInstance().getFlowMapping(configid);
										if (protocolFlow != null)
											ProtocolFlowAdaptor.getInstance().incomming(context, data, protocolFlow[1]);
									}
								}
								//读取前置机数据
								if (ESBCodes.isSuccessful(context)) {
									data = AdaptorHelper.readData(data, context);
								}
							}
						} catch (IOException e) {
							// A read failure becomes ESB-E-000042, except when the context already
							// holds ESB-E-000062, which is kept.
							if (!"ESB-E-000062".equalsIgnoreCase(context.getDelocalizedValue("code"))) {
								e.printStackTrace();
								AdaptorHelper.setError(context, "ESB-E-000042",
										"Read data failed, caused by:  \n"
												+ ExceptionHelper.fullPrintException(e));
							}
						}
					}
					break;
				default:
					// Should not come here. just log, we will proceed for other process
					log.error("Unrecognized node type: " + nodeType);
					break;
			}

			// The chain is taken from the delocalized values first, then from the embedded
			// context; any exception during that lookup leaves it null.
			String rChain = context.getDelocalizedValue("recoverChain");
			if (rChain == null) {
				try {
					rChain = context.getEmbeddedContext().getValue("recoverChain").getValue();
				} catch (Exception e) {
					rChain = null;
				}
			}
			// The position of the last '#' marks where the newest serial starts. For example,
			// "#A#B" gives 2, so the serial to recover is "B".
			int symbolIndex = rChain == null ? -1 : rChain.lastIndexOf("#");
			if( this.isReply ){
				switch(symbolIndex){
				// A chain without '#' becomes "#" and falls through to case 0. A bare "#" has no
				// serial, so recovery fails, while "#A" (index 0, length 2) goes on with serial
				// "A".
				case -1:
					rChain = "#";
				case 0:
					if(rChain.length() == 1)
						this.recoverFailed = true;
					else
						this.recoverFailed = false;
					break;
				default:
					// A '#' further along always has a serial after it.
					this.recoverFailed = false;
					break;
				}
				// The serial after the last '#' names the cached request context.
				if(!this.recoverFailed){
					//Recover context.
					ITransferableContext oldContext = (ITransferableContext)
						this.frame.recoverContext(rChain.substring(
								symbolIndex + 1));
					if(oldContext != null){
						context.removeDelocalizedValue("UniqueFlowNo");

						// The reply's embedded data is merged into the cached request context
						// using that context's own merge rules, and then the delocalized values
						// are merged.
						ContextMerger.mergeBackward(oldContext, context.getEmbeddedContext(),
								oldContext.getMergeRules());

					//合并标签
						ContextMerger.mergeDelocal(oldContext, context);
						// Carry the current original data over to the recovered context
						Object newOriginalData = context.getLocalizedValue("originalData");
						// The reply's original data and connector are carried over to the
						// recovered context, so later steps see the reply's payload and
						// connection.
						if(newOriginalData != null){
							oldContext.setLocalizedValue("originalData", newOriginalData);
						}else{
							oldContext.removeLocalizedValue("originalData");
						}
						
						Object conn = context.getLocalizedValue("connector");
						if (conn != null) {
							oldContext.setLocalizedValue("connector", conn);
						}
					//释放context
						context.close();
						context=oldContext;
						// Logging now follows the recovered context's uuid.
						String flowNo = context.getDelocalizedValue("uuid");
						UniqueFlowNoGetter.setUniqueFlowNo(flowNo);
						if(log.isDebugEnabled())
							log.debug("伪 异步上下文恢复完成,context = "+context);

						if(nodeType == ContainerConstants.ESB_OUT_NODE ){
							// The adaptor passes the reply through the response entry (index 1) of
							// the connector's protocol flow.
							IConnector conn1 = (IConnector)context.getLocalizedValue("connector");
							if(conn1!=null)
							{
								// Hand the response to the protocol flow
								ProtocolConfig protocolConfig=conn1.getConfig();
								String protocolId=protocolConfig.getID();
								String [] protocolFlow=ProtocolManagerContainer.getInstance().getFlowMapping(protocolId);
								if(protocolFlow!=null)
									ProtocolFlowAdaptor.getInstance().incomming(context, data,protocolFlow[1]);
							}

						}
					}else{
						// With no cached context, a pseudo.timeOut flag of true still counts as
						// success; anything else marks recovery as failed.
						Object isPseudoTimeOut = context.getLocalizedValue("pseudo.timeOut");
						if(isPseudoTimeOut != null && ((Boolean)isPseudoTimeOut).booleanValue()){
							this.recoverFailed = false;
						}else{
							this.recoverFailed = true;
						}
					}
				}

				if(log.isDebugEnabled())
					log.debug("Recover context "
						+ (recoverFailed ? "failed :(" : "successfully :D"));

				// A failed recovery stops the invoke phase.
				this.moveOn = !this.recoverFailed;
				if(log.isDebugEnabled())
					log.debug("Recover context "
						+ (recoverFailed ? "failed :(" : "successfully :D"));
				this.moveOn = !this.recoverFailed;
			}else{    //non-reply branch
				// For a request, a chain without '#' fails recovery and stops processing.
				// Otherwise this node's pserial is added at the end, so "#A" with pserial B
				// becomes "#A#B".
				if(rChain != null){
					if(symbolIndex == -1){
						this.recoverFailed = true;
						this.moveOn = false;
					}else{
						StringBuffer newRChain = new StringBuffer(rChain).append("#").append(
							context.getLocalizedValue("pserial")
						);
						context.setDelocalizedValue("recoverChain", newRChain.toString(),PropertyType.PARAMVAR);
					}
				}else{
					// The first hop starts the chain as "#" followed by its pserial.
					StringBuffer newRChain = new StringBuffer("#").append(
						context.getLocalizedValue("pserial"));
					context.setDelocalizedValue("recoverChain", newRChain.toString(),PropertyType.PARAMVAR);
				}
			}
		}finally{
			// This block also runs when the switch above throws. The before interceptor applies
			// only to requests, and if its exam throws, the method returns without reading
			// flowname.
			if(!this.isReply){
				IInterceptResult iresult = null;
				try{
					iresult= this.frame.getBeforeInterceptor().exam(data,context);
				}catch(Exception e){
					e.printStackTrace();
					AdaptorHelper.setError(context, "ESB-E-000025", "Before interceptor exam failed!");
					return;
				}
				// The interceptor may replace the data, and its flowout object becomes the
				// original data.
				this.data = (iresult.getFlowoutSDO() == null ?  this.data : iresult.getFlowoutSDO());
				AdaptorHelper.setOriginalData(context, iresult.getFlowoutObj());
				// moveOn takes the exam result; a passed exam then also needs a valid flowname and
				// a successful context.
				if( this.moveOn = iresult.isPassed()){
					this.moveOn = AdaptorHelper.checkFlowname(context)
						&& ESBCodes.isSuccessful(context);
				}
			}	
			// The flow name is read after any recovery, so a reply uses the flow of the recovered
			// request.
			this.flowname = this.context.getDelocalizedValue("flowname");
		}
	}
	
	
	/**
	 * Runs the request entry (index 0) of the connector's protocol flow mapping; replies skip it.
	 */
	@Override
	protected void _protocolIn(ITransferableContext context){
		if(!isReply){
			IConnector connector = (IConnector)context.getLocalizedValue("connector");
			String configid=null;
			if(connector != null){
				ProtocolConfig config = connector.getConfig();
				configid = config == null ? null : config.getID();
			}
			if(configid != null){
				String [] protocolFlow = ProtocolManagerContainer.getInstance().getFlowMapping(configid);
				if(protocolFlow!=null)
					ProtocolFlowAdaptor.getInstance().incomming(context, data,protocolFlow[0]);
			}
		}
	}

	protected void invoke() {
		
		IAdaptorFlow flow = null;
		// A null or empty flowname leaves the flow null.
		if((flowname != null) && !"".equals(flowname)){
			flow = frame.getAdaptorFlow().get(flowname); // flow could be null
		}
		
		// Records whether an error was already present before any service ran.
		boolean errfound = !ESBCodes.isSuccessful(this.context);
		String[] services = null;
		
		int currentStep = 0;
		if(flow != null){
			// Replies run the lower services starting at the flow's watershed step, and always go
			// on to ending.
			if(this.isReply){
				moveOn = true;
				services = flow == null ? null : flow.getLower(); // Could be null
				currentStep = (flow == null ? 0 : flow.getWaterShed());
			}else{
				switch(nodeType){
				case ContainerConstants.ESB_OUT_NODE: // adaptor
					String serviceId = null;
					serviceId = context.getDelocalizedValue("immuneServiceid");
					
					// On adaptor nodes, the upper service list is chosen by immuneServiceid.
					services = flow == null ? null : ((AdaptorFlow)flow).getUpper(serviceId);
					break;
				default:
					services = flow == null ? null : flow.getUpper();
					break;
				}
				// A request normally skips ending, leaving the context for its reply. Only a
				// rejection by the error interceptor in processFlow sets moveOn again.
				moveOn = false;
				// On adaptor nodes, the last upper service is replaced by immuneServiceid.
				if (ESBConfig.getConfig().getNodeType() == ContainerConstants.ESB_OUT_NODE)
				{
					String serviceId =context.getDelocalizedValue("immuneServiceid");
					services[services.length-1] = serviceId;
				}
			}
			if(services != null){
				processFlow(services,flow, errfound, currentStep);
			}
			
			// If the upper services produced an error, the request turns into a reply through the
			// lower services from the watershed. isFromRouter is true only on router nodes.
			errfound = !ESBCodes.isSuccessful(context);
			if( errfound && ! this.isReply ){
				services = flow.getLower();
				if(services != null){
					currentStep = flow.getWaterShed();
					
					AdaptorHelper.setIsReply(context, true);					
					AdaptorHelper.setIsFromRouter(context, (nodeType == ContainerConstants.ESB_IN_NODE ? true : false));
						
					processFlow(services,flow,errfound,currentStep);
				}	
			}
			
		}else{  // flow  == null
			if(this.isReply){
				if(log.isWarnEnabled())
					log.warn("Reply received, but no proper flow matching "
						+ flowname + ". Goes to ending......");
				// A reply without a flow still goes to ending.
				this.moveOn = true;
			}else{
				this.moveOn = false; 
				switch(nodeType){
				case ContainerConstants.ESB_IN_NODE: // Router
					// With no flow, the router records ESB-E-000008, marks the message as a reply
					// and lets ending return the error.
					String msg = "No appropriate flow is found for " + flowname;
					if(log.isErrorEnabled())
						log.error(msg);
					AdaptorHelper.setError(context, "ESB-E-000008", msg);
					context.setLocalizedValue("isReply", true);
					this.moveOn = true;
					break;
				case ContainerConstants.ESB_OUT_NODE: // Adaptor
					if(log.isDebugEnabled())
						log.debug("No flow found for " + flowname 
							+ "; Invoke service <" + flowname + "> directly......");
					// With no flow, the adaptor treats flowname as a single service id and runs it
					// with no flow, so no error can skip it.
					processFlow( new String[]{flowname},null, false, 0);
					break;
				}
			}
		}
	}
	
	/**
	 * Stores currentid and currentStep in the context for each service. The step starts at the
	 * given value and goes up by one per service: starting at 3 with two services, the services
	 * run as steps 3 and 4, and 5 is stored last.
	 */
	private void processFlow(String[] services,IAdaptorFlow flow, boolean errfound, int currentStep ) {
		context.setLocalizedValue("currentStep", currentStep);
		for(String service : services){
			
			context.setLocalizedValue("currentid", service);

			try{
				// A service runs when there is no flow, when no error has been flagged, or when
				// the flow forces the current step. errfound only changes inside the loop when the
				// error interceptor rejects.
				if( (flow == null) ||  !errfound || ((AdaptorFlow) flow).forcedExec(currentStep)){
					if(log.isDebugEnabled())
						log.debug("Frame is now invoking service <" + service + ">");
					IService impl = ServiceContainer.getInstance().getService(service);

					// just check if the service is registered
					if(impl == null){
						// A missing or stopped service records an error and is skipped; the
						// finally block still runs the error interceptor and moves the step on.
						AdaptorHelper.setError(context, "ESB-E-000007", 
							"Service <" + service + "> is not registered correctly!" );
						continue;
					}else if(!impl.isStarted()){							
						AdaptorHelper.setError(context, "ESB-E-000006", 
							"Service <" + service + "> is not started!" );
						continue;
					}

					//Goes here only when nothing goes wrong
					context.setLocalizedValue("timestamp_begin", System.currentTimeMillis());
					context.setLocalizedValue("nano_time", System.nanoTime());
					context.setLocalizedValue("adaptor_nodename", service);

					this.data = impl.invoke(data, context);

					context.setLocalizedValue("timestamp_end", System.currentTimeMillis());
					//服务调用完成后，进行日志记录
					processService(logService, this.data, context);

				}

			}catch(Exception e){
				// The error code follows the service type; other types leave it empty.
				String code = "";
				IServiceCell cell = LscManagerContainer.getInstance().getSrvCell(service);
				ServiceType st = (ServiceType) cell.getServiceProperty("serviceType");
				switch(st){
				case BUSINESS:
					code = "ESB-E-000002";
					break;
				case BASE:
					code = "ESB-E-000003";
					break;
				case PROXY:
					code = "ESB-E-000004";
					break;
				default:
					break;
				}
				

				String message = "ESB encounters a error when invoking service <"
					+ service + ">; caused by:  \n"
					+ ExceptionHelper.fullPrintException(e);
				AdaptorHelper.setError(context, code, message);
			} finally {
				// After a timeout, the loop stops right after the current service.
				if(this.isCtxTimeOut){
					return;
				}
				// On a rejection, errfound is set so that later services run only if forced, and
				// moveOn is set so ending runs.
				if(!ESBCodes.isSuccessful(this.context)){
					IInterceptResult iresult = frame.getErrorInterceptor().exam(data, context);
					if(!iresult.isPassed()){
						errfound = true; //force to sweep
						this.moveOn = true; 
					}
					this.data = (iresult.getFlowoutSDO() == null ? this.data : iresult.getFlowoutSDO());
					AdaptorHelper.setOriginalData(context, iresult.getFlowoutObj());
				}	
				context.setLocalizedValue("currentStep", ++currentStep);
			}
		}
	}
					
	protected void ending(){
		try{
			// A reply whose request context could not be recovered is dropped; the finally block
			// still closes the context.
			if(this.isReply && this.recoverFailed){
				log.error("Recover context failed. The response loses its "
						+ "target and is simply ignored!");
				return;
			}
			this.frame.getAfterInterceptor().exam(this.data, context);
			
			switch(this.nodeType){
				case ContainerConstants.ESB_IN_NODE: // Router
					// The router sends the result through the response entry (index 1) of its
					// server connector's protocol flow. A missing connector is logged with the
					// current stack trace, and the method returns.
					IServerConnector conn = (IServerConnector)context.getLocalizedValue("connector");
					if (conn == null) {
						StringWriter writer = new StringWriter();
						PrintWriter p = new PrintWriter(writer);
						new Exception().printStackTrace(p);
						p.flush();
						log.error("Connector is null with following context->"
								+ this.context + "\n with stacktrace "
								+ writer.getBuffer());
						return;
					}
					ProtocolConfig config = conn.getConfig();
					String configid = config == null ? null : config.getID();
					if (configid != null) {
						String[] protocolFlow = ProtocolManagerContainer.getInstance().getFlowMapping(configid);
						if (protocolFlow != null)
							ProtocolFlowAdaptor.getInstance().incomming(this.context, this.data, protocolFlow[1]);
					}
					break;
				case ContainerConstants.ESB_OUT_NODE: // Adaptor

					frame.getAfterInterceptor().exam(this.data, context);

						try{
							//proxy
							if (context.getLocalizedValue("Proxy_finish")!=null)
							{
								IClientConnector proxyConn=(IClientConnector)context.getLocalizedValue("connector");
								if(proxyConn==null)
								{
									log.error("Can not find any proxy connector for " + this.flowname);
									// Leaving the switch here skips sending, but the context is
									// still closed in the finally block.
									break;
								}
									
								
								if(this.data!=null)
									context.setLocalizedValue("proxy_sdo", this.data);
								proxyConn.send(context);
								return;
							}
							// Otherwise the result is forwarded through the consumer client
							// towards respDestination.
							ConsumerClient client = ConsumerClientFactory.getConsumerClient();
							
							String fromid = context.getDelocalizedValue("immuneServiceid");
							String flowname = context.getDelocalizedValue("flowname");
							String toid = context.getDelocalizedValue("respDestination");
							String rChain = context.getDelocalizedValue("recoverChain");
							// The last hop is taken off the chain before sending. "#A#B" becomes
							// "#A", and "#A" becomes empty, which removes the key.
							int rIndex = rChain == null ? -1 : rChain.lastIndexOf("#");
							rChain = rIndex < 0 ? "" : rChain.substring(0, rIndex);
							if ("".equals(rChain)) {
								context.removeDelocalizedValue("recoverChain");
							} else
								context.setDelocalizedValue("recoverChain", rChain);
	
							Properties props = new Properties();
							byte[] bytes = null;
							AdaptorHelper.checkHeaderBeforeRouter(this.context, this.data);
							
							// Pass-through flows send the serialized original data, non-integrated
							// deployments send the data saved as SDO with a header, and integrated
							// ones leave bytes null.
							boolean isThrough = AdaptorHelper.checkThrough(flowname);
							boolean integrated = AdaptorHelper.isIntegrated();							
							if(isThrough) {
								Object originalData = context.getLocalizedValue("originalData");
								bytes = (originalData == null ? new byte[]{} : ObjectHelper.objectToByteArray(originalData));
							} else if(!integrated) {
								bytes = (this.data ==null ? new byte[]{} : DataFactory
										.getSDOHelper().save(this.data, AdaptorHelper
												.makeSDOConvertHeader(this.context)));
							}
							
							AdaptorHelper.sendByDeployMode(this.data, context, fromid, toid, isThrough, integrated, bytes, props, client, true);
						}catch(Exception e){
							log.error("Error found when sending data!", e);
						}
					break;
				default:
					// Should not come here. just log
					log.error("Unrecognized node type: " + nodeType);
					break;
			}
		}finally{
			if(this.context != null){
				if(log.isDebugEnabled())
					log.debug("End the current thread and release context ["
						+ context.getSerial() + "]"+"  :D");
				// The parent context cached under pserial is closed in place of the current one
				// when it exists.
				IBaseContext cached = null;
				if((cached = frame.recoverContext((String)context
						.getLocalizedValue("pserial"))) != null)
					this.context = (ITransferableContext)cached;
				this.context.close();
			}	
		}
	}
}
