/*
 * Routes a proxy exchange message back into the adaptor frame. A message counts as finished when
 * it carries a code bean or a Proxy_finish bean equal to "true"; finished messages enter the frame
 * as replies in mode 1. Unfinished messages are resolved by their Proxy_toid. Services not
 * deployed here go over frame via OverFrameBroker, and base services run inline and answer through
 * the shared proxy connector. Business and proxy services re-enter the frame, with the message's
 * common properties moved onto a pushed stack level. Other failures close any created context and
 * are rethrown as BrokerException.
 */
package com.dc.esb.container.proxyservice.broker;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.frame.AdaptorFlowIdentify;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.deployment.impl.lsc.LscServiceManager;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.container.proxyservice.ContainerExchangeMessage;
import com.dc.esb.container.sclite.ScliteFactory;
import com.dc.esb.container.sclite.trans.ContextMerger;
import com.dc.esb.container.service.ServiceType;

import java.io.IOException;
import java.util.Map;

public class FrameBroker {
	private static IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			FrameBroker.class);

	public static void requestFrame(ContainerExchangeMessage exchange)
			throws BrokerException {
		// An error code bean also ends the flow, so the error goes back as a reply instead of
		// continuing to another node.
		boolean proxyDone = (exchange.getBean("code") != null);
		if (!proxyDone){
			PropertyBean doneBean = exchange.getBean("Proxy_finish");
			// A missing Proxy_finish bean counts as not finished, and only the exact string "true"
			// counts as finished.
			proxyDone = (doneBean==null)?false:"true".equals(doneBean.getValue());
		}
		IServiceDataObject data = exchange.getData();

		ITransferableContext context = null;

		try {
			if (!proxyDone) {
				// Proxy not finish
				String currentTOID = exchange.getBean("Proxy_toid")
						.getValue();
				LscServiceManager svcManager = (LscServiceManager)ServiceFactory.createDefaultServiceFactory().getServiceManager();
				IServiceCell cell = svcManager.getService(currentTOID);
				// When the service manager has no cell for this id, the call goes over frame. The
				// context is closed in every case, and the method returns without entering the
				// frame.
				if (cell==null){
					// over frame
					context = (ITransferableContext) frame.createContext();
					ExchangeMessageBroker.msg2Context(exchange, context);
					context.setDelocalizedValue(
							"overFrame", "true",
							PropertyType.PARAMVAR);
					
					try {
						OverFrameBroker.request(data, context);
					} catch (Exception e) {
						// send back
						replyBaseError(context, data, "Error found when invoke service["+currentTOID+"] over frame!", e);
					}finally{
						context.close();
					}
					return;
				}
				
				// The serviceType property picks the path. BUSINESS takes its mode from the
				// protocol identify manager, PROXY uses mode 1, and any other non-null type keeps
				// mode 0. A null type makes the switch throw, which ends as a BrokerException.
				ServiceType stype = (ServiceType)cell.getServiceProperty("serviceType");
				IClientConnector conn = null;
				int mode = 0;
				switch (stype){
					// A base service is invoked inline and its result is handed straight back to
					// the proxy connector; invoke and IO errors are answered with an error reply.
					case BASE:
						try {
							context = (ITransferableContext) frame.createContext();
							ExchangeMessageBroker.msg2Context(exchange, context);
							context.setLocalizedValue(
									"currentid", currentTOID);
							context.setLocalizedValue("servicetype", stype);
							data = cell.getService().invoke(data, context);
							// The isSubBase flag makes ProxyClientConnector.send reuse this
							// context rather than build a sub context.
							context.setLocalizedValue("isSubBase", true);
							conn = BrokerFactory.getProxyConnector();
							
							if (data != null) {
								context.setLocalizedValue(
										"proxy_sdo", data);
							}
							conn.send(context);
						} catch (InvokeException | IOException e) {
							// Only invoke and IO errors get an error reply here; any other
							// exception falls through to the BrokerException handler.
							replyBaseError(context, data, "Error found when invoke service["+currentTOID+"]!", e);
						}
						return;
					case BUSINESS:
						mode = ProtocolIdentifyManager.getInstance().getServiceMode(currentTOID);
						break;
					case PROXY:
						conn = BrokerFactory.getProxyConnector();
						mode = 1;
						break;					
				}

				// Mode 2 asks the frame for a cached context; every other mode uses a plain one.
				if (mode==2){
					context = (ITransferableContext) frame.createCachedContext();
				} else{
					context = (ITransferableContext) frame.createContext();
				}
				ExchangeMessageBroker.msg2Context(exchange, context);
				
				// A new stack level is pushed and flagged not pushed. The message's common beans
				// are then moved into a new embedded context, and the delocalized map is cleared,
				// so those beans reach the level only through ContextMerger.mergeForward.
				context.pushStack();
				context.setPushed(false);
				IEmbeddedContext embedded = ScliteFactory.newEmbeddedContext();
				// set all the common property to stack property
				Map<String, PropertyBean> delocalizedBeans = context.getDelocalizedBeans();
				for (String key : delocalizedBeans.keySet()){
					embedded.setValue(key, delocalizedBeans.get(key));
				}
				context.getDelocalizedBeans().clear();
				
				ContextMerger.mergeForward(context, embedded);

				if (log.isDebugEnabled()) {
					log.debug("Continue proxy service <" + context.getDelocalizedValue("immuneServiceid") + "> from node <"+currentTOID+">");
				}
				
				String flowName = AdaptorFlowIdentify.getInstance().getFlowIdByServiceName(currentTOID);
				String isProxyMulticast = context.getDelocalizedValue("Proxy_MultiCast");
				// keep the flowName from client is multicast exist
				if ("true".equalsIgnoreCase(isProxyMulticast) && flowName==null){
					flowName = currentTOID;
				}
				context.setDelocalizedValue("proxy_current_service", currentTOID);
				context.setDelocalizedValue("flowname", flowName);
				// These values mark a forward call, not a reply. Answers return through the shared
				// proxy connector, and the frame learns the service type and mode.
				context.setLocalizedValue("isReply", false);			
				context.setLocalizedValue("connector", BrokerFactory.getProxyConnector());
				context.setLocalizedValue("servicetype", stype);
				context.setLocalizedValue("mode", mode);
				context.setLocalizedValue("Proxy_finish", false);
				
				frame.incomming(context,
						data, mode);
				return;
			} else {
				// Proxy finish, send back to client
				context = (ITransferableContext) frame.createContext();
				ExchangeMessageBroker.msg2Context(exchange, context);
				
				context.setLocalizedValue("isReply", true);
				if (log.isDebugEnabled()) {
					log.debug("Proxy service <" + context.getDelocalizedValue(
							"immuneServiceid") + "> is FINISHED!");
				}
				
				context.setLocalizedValue("connector", BrokerFactory.getProxyConnector());
				frame.incomming(context,
						data, 1);

				return;
			}
		} catch (Exception e) {
			// Only a context created before the failure can be closed; an early failure, such as a
			// missing Proxy_toid bean, leaves it null.
			if (context!=null)
				context.close();
			throw new BrokerException("Proxy request frame failed!", e);
		}
	}

	/** Logs the failure and sends the context back to the proxy connector as error ESB-E-000004. */
	private static void replyBaseError(ITransferableContext context, IServiceDataObject data,
			String message, Exception e) throws IOException {
		log.error(e);
		AdaptorHelper.setError(context, "ESB-E-000004", message);
		// The isSubBase flag makes ProxyClientConnector.send reuse this context, so the error code
		// and any SDO reach the frame on it.
		context.setLocalizedValue("isSubBase", true);
		if (data != null) {
			context.setLocalizedValue("proxy_sdo", data);
		}
		BrokerFactory.getProxyConnector().send(context);
	}

	

}
