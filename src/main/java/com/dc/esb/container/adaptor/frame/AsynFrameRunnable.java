/*
 * Runs one asynchronous message through the adaptor frame on a worker thread, in the phases
 * prepare, invoke and ending, which run() drives in that order. The fields data, context, moveOn,
 * isReply and isContextRuined carry state from one phase to the next. Prepare reads the protocol
 * data, and the before-interceptor result sets flowname, serviceId and moveOn. Invoke looks up the
 * flow by flowname and calls its services through processFlow, which may replace data and change
 * moveOn. Ending runs the after-interceptor and sends the reply back on the channel (in-node), or
 * to the router or proxy connector (out-node).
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
import com.dc.esb.container.protocol.multipkg.DataHacker;
import com.dc.esb.container.proxyservice.broker.BrokerFactory;
import com.dc.esb.container.router.noroutermode.ConsumerClientFactory;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.container.util.common.ObjectHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;

import java.io.IOException;
import java.util.Properties;

/**
 * One instance handles a single message: the phases overwrite its fields, and every path through
 * run closes a non-null context.
 */
public class AsynFrameRunnable extends AbstractFrameRunnable implements Runnable {
	private IServiceDataObject data;
	private ITransferableContext context;
	private IAdaptorFrame frame ;
	/**
	 * Decides whether ending runs; a request leg of invoke clears it, and only an error path or a
	 * reply sets it again.
	 */
	private boolean moveOn = true;
	private String flowname=null;
	private String serviceId=null;
	/**
	 * Read once from ESBConfig in the constructor and compared with ESB_IN_NODE and ESB_OUT_NODE
	 * in run, prepare, invoke and ending.
	 */
	private int nodeType; //1-inside;2-outside

	/**
	 * Set in prepare from the context; when true, invoke runs the lower half of the flow starting
	 * at the watershed step.
	 */
	private boolean isReply = false;
	/**
	 * Checked in prepare's finally block, where the before-interceptor and the flow-name check run
	 * only while it is false.
	 */
	private boolean isOvertime = false;//是否已超时未完成
	/**
	 * Set in prepare for out-node messages whose context checkIsRuined reports; it clears moveOn,
	 * skips reading flowname and serviceId, and makes ending return without sending.
	 */
	private boolean isContextRuined = false;
	
	private static MyLog log = MyLogHelper.getFactory().getLog(AsynFrameRunnable.class);
	
	/**
	 * The cast means callers must pass an ITransferableContext, or a ClassCastException is thrown
	 * here.
	 */
	public AsynFrameRunnable(IServiceDataObject data, IBaseContext context){
		this.data = data;
		this.context = (ITransferableContext)context;
		frame = AdaptorFactory.getAdaptorFrame();
		nodeType = ESBConfig.getConfig().getNodeType();
	}
	
	public void run() {
		// On the out-node the log flow number is bound to the message's uuid value, and it is
		// bound again after invoking so the later phases log under that number.
		if (nodeType == ContainerConstants.ESB_OUT_NODE ) {
			String flowNo = context.getDelocalizedValue("uuid");
			UniqueFlowNoGetter.setUniqueFlowNo(flowNo);
		}
		
		try {
			if (log.isDebugEnabled())	log.debug(">>> START PREPARING <<<");
			prepare();
		} catch (Throwable t) {
			String message = "ESB container has encountered a fatal error during prepare-phase, caused by: \n" 
				+ ExceptionHelper.fullPrintException(t);
			AdaptorHelper.setError(context, "ESB-E-000000", message);
			log.error(message);
		}
		
		// Invoke runs only when prepare left moveOn set and the context is not a terminus;
		// otherwise moveOn is forced true so ending can send back whatever error the context
		// holds.
		if (moveOn && !isTerminus(context)){
			try {
				if (log.isDebugEnabled())	log.debug(">>> START INVOKING <<<");
				invoke();
			} catch (Throwable t) {
				String message = "ESB container has encountered a fatal error during invoke-phase, caused by:  \n"
					+ ExceptionHelper.fullPrintException(t);
				AdaptorHelper.setError(context, "ESB-E-000000", message);
				log.error(message);
				// After an invoke failure, moveOn is forced true so the error goes out through
				// ending.
				moveOn = true;
			}
		}
		else
			moveOn = true;

		if (nodeType == ContainerConstants.ESB_OUT_NODE) {
			String flowNo = context.getDelocalizedValue("uuid");
			UniqueFlowNoGetter.setUniqueFlowNo(flowNo);
		}

		if (log.isDebugEnabled()) log.debug(context.toString());
		
		// When invoke left moveOn false (a request leg that found no error to return), only the
		// after-interceptor runs, with isReply cleared, and the context is closed here instead of
		// in ending.
		if (!moveOn && context != null && !isTerminus(context)) {
			try {
				context.setLocalizedValue("isReply", false);
				frame.getAfterInterceptor().exam(data, context);
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				context.close();
			}
		}
		
		// Terminus contexts never reach ending; the else branch only closes them.
		if (moveOn && !isTerminus(context)) {
			try {
				if (log.isDebugEnabled()) log.debug(">>> START ENDING <<<");
				ending();
			} catch (Throwable t) {
				log.error("ESB has encountered a fatal error during ending-phase :(", t);
			}
		}
		else if (context != null) {
			if (log.isDebugEnabled()) log.debug("End the current thread and Release context  " + context.getSerial() + "  :D");
			if (isTerminus(context)) {
				context.close();
			}
		}
	}

	/**
	 * Identifies whether the message is a reply and reads the protocol data for the node type. The
	 * finally block then runs the before-interceptor (unless isOvertime is set) even if the switch
	 * threw. Its result may replace data and, together with the flow-name check, decides moveOn.
	 */
	protected void prepare(){
		try{
			isReply = AdaptorHelper.checkIsReply(context);
			AdaptorHelper.checkUUID(context);

			switch(nodeType){
			case ContainerConstants.ESB_IN_NODE:
				//in-container
				_protocolIn(context);
				AdaptorHelper.checkLoop(context);
				
				String in_timestamp = context.getDelocalizedValue("in_timestamp");
				if (in_timestamp == null) {
					context.setDelocalizedValue("in_timestamp", "" + System.currentTimeMillis(), PropertyType.CONSTANT);
				}
				
				break;
			case ContainerConstants.ESB_OUT_NODE:
				//out-container
				boolean isAsynServer = context.getLocalizedValue("isAsynServer") != null;
				if (isAsynServer){
					try{
						DataHacker.hack(context);
					}catch(Exception e){
						e.printStackTrace();
						context.close();
					}
				}
				
				AdaptorHelper.checkLoop(context);
				
				// Data is read only while no error has been set on the context.
				if(ESBCodes.isSuccessful(context)){
					// A request gets a ContainerTimeStamp once, keeping any existing one; a reply
					// instead goes through the incoming protocol flow at index 1 of its
					// connector's flow mapping.
					if (!isReply) {
						String timestamp = context.getDelocalizedValue("ContainerTimeStamp");
						if (timestamp == null) {
							context.setDelocalizedValue("ContainerTimeStamp", "" + System.currentTimeMillis());
						}
					} else {
						IConnector connector = (IConnector) context.getLocalizedValue("connector");
						String configid = null;
						if (connector != null){
							ProtocolConfig config = connector.getConfig();
							configid = config == null ? null : config.getID();
						}
						
						if (configid != null){
							String[] protocolFlow = ProtocolManagerContainer.getInstance().getFlowMapping(configid);
							if (protocolFlow != null)	ProtocolFlowAdaptor.getInstance().incomming(context, data, protocolFlow[1]);
						}
					}
					
					try{
						data = AdaptorHelper.readData(data, context);
					}catch(IOException e){
						AdaptorHelper.setError(context, "ESB-E-000042", "Read data failed, caused by:  \n" + ExceptionHelper.fullPrintException(e));
					}
					
					// A ruined context stops here: moveOn is cleared and break skips the timeout
					// checks, though the finally block still runs the before-interceptor.
					if ((isContextRuined = AdaptorHelper.checkIsRuined(context)) == true){
						moveOn = false;
						break;
					}
					
					// A reply past its timeout, and any message past its total timeout, gets
					// ESB-E-000052 but is not stopped; invoke then sees the failure through
					// ESBCodes.isSuccessful.
					if (isReply && AdaptorHelper.checkOvertime(context)){
						AdaptorHelper.setError(context, "ESB-E-000052", "Container received a timeout message!");
						if (log.isErrorEnabled()) log.error("ESB received a overtime message.");
					}
					
					if (AdaptorHelper.checkOvertime_total(context)){
						AdaptorHelper.setError(context, "ESB-E-000052", "Container received a timeout message!");
						if (log.isErrorEnabled()) log.error("ESB OUT container received a overtime message from provider.");
					}
				}
				break;
			default:
				log.error("Unrecognized node type: " + nodeType);
				break;
			}
		} finally{
			if (!isOvertime){
				IInterceptResult iresult = null;
				try{
					// If the interceptor throws, the error is set and prepare returns before
					// flowname and serviceId are read; a return inside finally also discards any
					// exception from the try block.
					iresult = frame.getBeforeInterceptor().exam(data, context);
				}catch(Exception e){
					e.printStackTrace();
					AdaptorHelper.setError(context, "ESB-E-000025", "Before interceptor exam failed!");
					return;
				}
				data = iresult.getFlowoutSDO() == null ? data : iresult.getFlowoutSDO();
				AdaptorHelper.setOriginalData(context, iresult.getFlowoutObj());
				
				if (!isContextRuined){
					// moveOn follows the interceptor verdict; requests also need checkFlowname to
					// pass, while replies skip that check.
					if ((moveOn = iresult.isPassed()) && !isReply)	moveOn =  AdaptorHelper.checkFlowname(context);
					flowname = context.getDelocalizedValue("flowname");
					serviceId = context.getDelocalizedValue("immuneServiceid");
				}
			}
		}
	}
	
	@Override
	protected void _protocolIn(ITransferableContext context){
		if (skipProtocolIn(context))	return;
		
		IConnector connector = (IConnector) context.getLocalizedValue("connector");
		String configid = null;
		if (connector != null){
			ProtocolConfig config = connector.getConfig();
			configid = config == null ? null : config.getID();
		}
		
		if (!isReply) {
			String[] protocolFlow = ProtocolManagerContainer.getInstance().getFlowMapping(configid);
			if (protocolFlow != null)	ProtocolFlowAdaptor.getInstance().incomming(context, data, protocolFlow[0]);
		}
		
		if(ESBCodes.isSuccessful(context)){
			try{
				data = AdaptorHelper.readData(data, context);
			}catch(IOException e){
				AdaptorHelper.setError(context, "ESB-E-000042", "Read data failed, caused by:  \n" + ExceptionHelper.fullPrintException(e));
			}
		}
	}

	/**
	 * Runs the flow named by flowname. Replies run the lower service list from the watershed step
	 * and always continue to ending. Requests run the upper list with moveOn false, so only an
	 * error turns ending on. On error outside proxy re-entry, the lower list also runs, with the
	 * context turned into a reply.
	 */
	protected void invoke(){
		IAdaptorFlow flow = frame.getAdaptorFlow().get(flowname);
		String[] services = null;
		boolean errfound = !ESBCodes.isSuccessful(context);
		int currentStep = 0;
		if (flow != null) {
			if (isReply){
				moveOn = true;
				services = flow.getLower();
				currentStep = flow.getWaterShed();
				processFlow(services, flow, errfound, currentStep);
			} else {
				moveOn = false;
				// On proxy re-entry, only the service id saved in prepare runs instead of the
				// upper list.
				if (AdaptorHelper.checkProxyReenter(context)) {
					services = new String[] { serviceId };
				} else {
					services = flow.getUpper();
					// On the out-node, the last upper entry is replaced with the immune service
					// id, written into the array that getUpper returned.
					if (ESBConfig.getConfig().getNodeType() == ContainerConstants.ESB_OUT_NODE){
						String serviceId = context.getDelocalizedValue("immuneServiceid");
						services[services.length - 1] = serviceId;
					}
				}

				processFlow(services, flow, errfound, currentStep);
				
				// After the upper services, the out-node applies the incoming protocol flow of the
				// first config bound to the flowname service.
				if (nodeType == ContainerConstants.ESB_OUT_NODE) {
					String toid = context.getDelocalizedValue("flowname");
					String[] configs = toid == null ? null : ProtocolManagerContainer.getInstance().getConfigOnService(toid);
					if (configs != null) {
						String[] protocolFlow = ProtocolManagerContainer.getInstance().getFlowMapping(configs[0]);
						if (protocolFlow != null)	ProtocolFlowAdaptor.getInstance().incomming(context, data, protocolFlow[0]);
					}
				}
				
				errfound = !ESBCodes.isSuccessful(context);
				if (errfound && !AdaptorHelper.checkProxyReenter(context)){
					services = flow.getLower();
					if (services != null) {
						currentStep = flow.getWaterShed();
						// Before the lower half runs, the context is marked as a reply, and as
						// coming from the router when this is the in-node.
						AdaptorHelper.setIsReply(context, true);
						AdaptorHelper.setIsFromRouter(context, nodeType == ContainerConstants.ESB_IN_NODE);

						processFlow(services, flow, errfound, currentStep);
					}
				}
			}
		} else {
			// With no flow, a reply goes straight to ending. An in-node request gets ESB-E-000008
			// and is turned into a reply so the error returns. An out-node request calls the
			// service named flowname directly.
			if (isReply) {
				log.warn("Reply received, but no proper flow matching " + flowname + ". Goes to ending......");
				moveOn = true;
			} else {
				moveOn = false;
				
				switch(nodeType){
				case ContainerConstants.ESB_IN_NODE:
					String msg = "No appropriate flow is found for " + flowname;
					if (log.isErrorEnabled()) log.error(msg);
					AdaptorHelper.setError(context, "ESB-E-000008", msg);
					context.setLocalizedValue("isReply", true);
					moveOn = true;	//Call ending method of current class
					break;
				case ContainerConstants.ESB_OUT_NODE:
					if (log.isDebugEnabled()) log.debug("No flow found for " + flowname + "; Invoke service " + flowname + " directly......");
					processFlow(new String[]{flowname}, null, false, 0);
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Calls each service in order, recording currentid and currentStep in the context. Once
	 * errfound is set, later services run only when the flow forces that step or the proxy
	 * re-enters. For example, starting at step 3 with two services, they run as steps 3 and 4, and
	 * currentStep ends at 5.
	 */
	private void processFlow(String[] services, IAdaptorFlow flow, boolean errfound, int currentStep){
		if (services != null) {
			this.context.setLocalizedValue("currentStep", currentStep);
			for (String service : services) {
				this.context.setLocalizedValue("currentid", service);
				try {
					// The cast means any non-null flow reaching this check with an error found
					// must be an AdaptorFlow.
					if (flow == null || !errfound || ((AdaptorFlow) flow).forcedExec(currentStep)
							|| AdaptorHelper.checkProxyReenter(this.context)) {
						
						if (log.isDebugEnabled()) log.debug("Frame is now invoking service <<" + service + ">>");
						IService impl = ServiceContainer.getInstance().getService(service);
						if (impl == null) {
							AdaptorHelper.setError(this.context, "ESB-E-000007", "Service <" + service+ "> is not registered correctly!");
						}
						else {
							if (!impl.isStarted()) {
								AdaptorHelper.setError(this.context, "ESB-E-000006","Service <" + service + "> is not started!");
							} 
							else {
								// Timing values and the node name are stored around the call;
								// processService then gets the result together with logService.
								this.context.setLocalizedValue("timestamp_begin", System.currentTimeMillis());
								this.context.setLocalizedValue("nano_time", System.nanoTime());
								this.context.setLocalizedValue("adaptor_nodename", service);
								data = impl.invoke(data, this.context);
								this.context.setLocalizedValue("timestamp_end", System.currentTimeMillis());
								processService(logService, data, this.context);
							}
						}
					}
				} catch (Throwable e) {
					// A throwing service gets an error code chosen by the serviceType of the cell
					// for the serviceId field: business 000002, base 000003, proxy 000004,
					// otherwise an empty code.
					String code = "";
					IServiceCell cell = LscManagerContainer.getInstance()
							.getSrvCell(serviceId);
					ServiceType st = (ServiceType) cell
							.getServiceProperty("serviceType");
					switch (st) {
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
							+ service
							+ ">; caused by:  \n"
							+ ExceptionHelper.fullPrintException(e);
					AdaptorHelper.setError(this.context, code, message);
				} finally {
					// An unsuccessful context goes through the error interceptor. A rejection sets
					// errfound and moveOn, except that a proxy service under re-entry clears
					// moveOn instead. errfound is a parameter, so the change only affects the
					// remaining services of this call.
					if (!ESBCodes.isSuccessful(this.context)){
						IInterceptResult iresult = frame.getErrorInterceptor().exam(data, context);
						IServiceCell cell = null;
						cell = LscManagerContainer.getInstance().getSrvCell(
								service);
						ServiceType st = (ServiceType) cell
								.getServiceProperty("serviceType");
						if (ServiceType.PROXY.equals(st)) {
							if (!iresult.isPassed()) {
								if (!AdaptorHelper.checkProxyReenter(this.context)) {
									errfound = true;
									moveOn = true;
								} else {
									moveOn = false;
								}
							}
						}
						else {
							if (!iresult.isPassed()){
								errfound = true;
								moveOn = true;
							}
						}
						data = iresult.getFlowoutSDO() == null ? data : iresult.getFlowoutSDO();
						AdaptorHelper.setOriginalData(this.context, iresult.getFlowoutObj());
					}
					// The step counter advances after every service, whether it ran, was skipped
					// or failed.
					this.context.setLocalizedValue("currentStep", ++currentStep);
				}
			}
		}
	}

	/**
	 * Runs the after-interceptor, then returns the reply. The in-node applies the outgoing mapping
	 * (index 1) for the config at index 1 of the channel's configs. The out-node sends through the
	 * consumer client, or hands the context to the proxy connector. The finally block closes the
	 * context, including after the ruined-context return.
	 */
	protected void ending() {
		try {
			if (isContextRuined) {
				log.error("Recovering asyn-context failed! Simply let current thread end.");
				return;
			}

			IInterceptResult iresult = frame.getAfterInterceptor().exam(data, context);
			data = iresult.getFlowoutSDO() == null ? data : iresult.getFlowoutSDO();
			AdaptorHelper.setOriginalData(context, iresult.getFlowoutObj());

			// A noReturn value of "true" suppresses any send on the out-node; the in-node branch
			// never reads it.
			boolean noReturn = "true".equals(context.getDelocalizedValue("noReturn"));

			switch (nodeType) {
			case ContainerConstants.ESB_IN_NODE:
				String channel = context.getDelocalizedValue("immuneChannelid");
				if (channel != null) {
					String[] configs = ProtocolManagerContainer.getInstance().getConfigsOnChannel(channel);
					String configid = configs == null ? null : configs[1];
					if (configid != null) {
						String[] protocolFlow = ProtocolManagerContainer.getInstance().getFlowMapping(configid);
						if (protocolFlow != null)	ProtocolFlowAdaptor.getInstance().incomming(context, data, protocolFlow[1]);
					}
					return;
				} else {
					log.error("Have not identified fromid");
					return;
				}
			case ContainerConstants.ESB_OUT_NODE:
				try {
					if (!noReturn) {
						String proxy_current_service = context.getDelocalizedValue("proxy_current_service");
						String serviceid = context.getDelocalizedValue("immuneServiceid");	//Unmutable

						// The reply goes to the router only when no proxy service is active or the
						// active one is the top service itself; otherwise the data is stored as
						// proxy_sdo for the proxy connector.
						if (proxy_current_service == null || proxy_current_service.equals(serviceid)) {
							ConsumerClient client = ConsumerClientFactory.getConsumerClient();
							String fromid = context.getDelocalizedValue("immuneServiceid");
							String flown = context.getDelocalizedValue("flowname");
							String toid = context.getDelocalizedValue("respDestination");

							Properties props = new Properties();

							// When the system property com.dc.inout.integrated is "true", bytes
							// stays null for flows that are not through flows, so the SDO is not
							// serialised here.
							boolean integrated = "true".equals(System.getProperty("com.dc.inout.integrated"));

							AdaptorHelper.checkHeaderBeforeRouter(context, data);

							byte[] bytes = null;
							boolean isThrough = AdaptorHelper.checkThrough(flown);
							// Through flows forward the originalData object as bytes (empty if
							// absent); other flows serialise the SDO with the convert header built
							// from the context.
							if (isThrough) {
								Object originalData = context.getLocalizedValue("originalData");
								bytes = originalData == null ? new byte[0] : ObjectHelper.objectToByteArray(originalData);
							} else if (!integrated) {
								bytes = data == null ? new byte[0] : DataFactory.getSDOHelper().save(data, AdaptorHelper.makeSDOConvertHeader(context));
							}

							AdaptorHelper.sendByDeployMode(data, context, fromid, toid, isThrough, integrated, bytes,
									props, client, true);
						} else {
							IClientConnector proxyConn = BrokerFactory.getProxyConnector();
							if (data != null)
								context.setLocalizedValue("proxy_sdo", data);
							proxyConn.send(context);
						}
					} else {
						if (log.isDebugEnabled()) log.debug("Frame has found NoReturn tag, and quit current thread without return!");
					}
				} catch (Exception e) {
					log.error("Error found when sending data!", e);
				}
				break;
			default:
				log.error("Unrecognized node type: " + nodeType);
				break;
			}
		} finally {
			if (context != null) {
				if (log.isDebugEnabled()) log.debug("End the current thread and Release context  " + context.getSerial() + "  :D");
				context.close();
			}
		}
	}
}
