/*
 * Sends a proxy-service step to a container service and handles its reply. The positional
 * arguments of the two-argument invoke are read by index: 0 is the return stack index, 1 the node
 * id, 2 the service URI, 3 the params string, 4 the returns string, 5 the next service id and 6
 * the outbound stack index. The message headers Proxy_toid, Proxy_fromid and Proxy_stackIndex link
 * an outgoing call to its reply. That call is sent through FrameBroker, or to a DebugService when
 * debugging is on for the node. dataProcess only prepares a message; the single-argument invoke
 * sends a message already prepared that way.
 */
package com.dc.esb.container.proxyservice;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.proxyservice.broker.BrokerException;
import com.dc.esb.container.proxyservice.broker.ExchangeMessageBroker;
import com.dc.esb.container.proxyservice.broker.FrameBroker;
import com.dc.esb.mapping.newmapping.MappingEngine;
import com.dc.esb.mapping.newmapping.MappingManager;
import com.dc.esb.proxyservice.InvokeHandle;
import com.dc.esb.proxyservice.debug.ContainerDebugHandler;
import com.dc.esb.proxyservice.debug.DebugService;
import com.dc.esb.proxyservice.impl.ProxyServiceEngin;
import com.dc.esb.proxyservice.message.ExchangeMessage;

import java.util.ArrayList;

public class ContainerInvoke implements InvokeHandle {
	private static MyLog log = MyLogHelper.getFactory().getLog(ContainerInvoke.class);
	@Override
	public ExchangeMessage invoke(ExchangeMessage exchangeMessage, Object... objs) {
		ContainerExchangeMessage msg = (ContainerExchangeMessage) exchangeMessage;
		IServiceDataObject sdo = msg.getData();
		String immuneServiceid = msg.getBean("immuneServiceid").getValue();
		String uri = String.valueOf(objs[2]);
		String nodeId = String.valueOf(objs[1]);
		String params = (String)objs[3];
		String returns = (String)objs[4];
		String serviceId = uri;
		// A prefix up to the first colon is dropped, so "local:S001" gives "S001"; a colon at
		// position 0 leaves the URI unchanged.
		if(uri.indexOf(":")>0) serviceId = uri.substring(uri.indexOf(":")+1);
		PropertyBean pbean = msg.getBean("Proxy_toid");
		String preServiceId = pbean==null?null:pbean.getValue();
		PropertyBean fbean = msg.getBean("Proxy_fromid");
		String preFromId = fbean==null?null:fbean.getValue();
		// A matching Proxy_toid, or the id it was routed from, means this call is the reply from the
		// service routed last time, so the return path runs instead of a new call.
		if(preServiceId!=null && (serviceId.equals(preServiceId) || (!"".equals(preServiceId) && serviceId.equals(preFromId)))){
			// Both ids are cleared so that a later call through this node is treated as a new
			// outbound call, not as another reply.
			msg.setHeader("Proxy_stackIndex", String.valueOf((Integer)objs[0]), PropertyType.LOCALVAR);
			msg.setHeader("Proxy_toid", "", PropertyType.LOCALVAR);
			msg.setHeader("Proxy_fromid", "", PropertyType.LOCALVAR);
			msg.setIndex((Integer)objs[0]);
			if(returns!=null && !"".equals(returns)){
				SetReturns sr = new SetReturns();
				sr.loadVars(returns);
				msg = (ContainerExchangeMessage)sr.process(msg);
			}
			String nextServiceId = (String)objs[5];
			if(nextServiceId!=null && !"".equals(nextServiceId)){
				// The mapping toward the next step is looked up by the key "current_next", for
				// example "A_B" when this service is A and the next one is B.
				sdo = MappingEngine.doMapping(new ArrayList<>(), new ArrayList<>(), null, sdo,
						MappingManager.getMappingService(serviceId+"_"+nextServiceId));
				msg.setData(sdo);
			}
			final ExchangeMessage fmsg = msg;
			// The message is resubmitted to the engine on its executor, so processing continues on
			// another thread and this call returns null at once.
			ProxyServiceEngin.getInstance().getEs().execute(new Runnable(){
				@Override
				public void run() {
					ProxyServiceEngin.getInstance().process(fmsg);
				}});
			return null;
		}else{
			// Outbound calls take their stack index from argument 6, not argument 0 as the reply
			// path does.
			msg.setHeader("Proxy_stackIndex", String.valueOf((Integer)objs[6]), PropertyType.LOCALVAR);
			// Merge rules come from the params string; only its rules with from:context become
			// rules (see RuleHelper.mapping).
			msg.setMergeRules(RuleHelper.mapping(String.valueOf(objs[3])));
			// Content-based routing may replace the service id; the routed id becomes Proxy_toid and
			// the original id Proxy_fromid, which the reply is matched against.
			msg.setHeader("Proxy_fromid", serviceId, PropertyType.LOCALVAR);
			serviceId = CBRRouter.routeServiceId(serviceId, msg.getData());
			msg.setHeader("Proxy_toid", serviceId, PropertyType.LOCALVAR);
			// The stop and loop-break flags are saved as local headers so they travel with the
			// message to the service and back.
			msg.setHeader("Proxy_IS_STOP", String.valueOf(msg.isStop()), PropertyType.LOCALVAR);
			msg.setHeader("Proxy_Loop_Break", String.valueOf(msg.getDoBreak()), PropertyType.LOCALVAR);
			if(params!=null && !"".equals(params)){
				msg = (ContainerExchangeMessage)TransformToSDO.loadSDOExchangeMessage(params, msg);
			}
			// In debug mode the message is copied into a fresh adaptor context and handed to
			// DebugService instead of FrameBroker; exceptions are only printed and null is
			// returned.
			if(ContainerDebugHandler.DEBUG_MODEL && ContainerDebugHandler.isDebug(immuneServiceid, nodeId)){
				try{
					IService debugService = new DebugService(immuneServiceid, nodeId);
					IServiceDataObject data = 	msg.getData();
					ITransferableContext context = (ITransferableContext)AdaptorFactory.getAdaptorFrame().createContext();
					ExchangeMessageBroker.msg2Context(msg, context);
					debugService.invoke(data, context);
				}catch(Exception e){
					e.printStackTrace();
				}
				return null;
			}else{
				try {
					if(log.isInfoEnabled())
							log.info("============================代理服务调用原子服务：【" + serviceId +"】====================================");
					FrameBroker.requestFrame(msg);
				} catch (BrokerException e) {
					// A broker failure is rethrown unchecked, so it reaches the caller.
					throw new RuntimeException(e);
				}
			}
		}
		return null;
	}
	
	@Override
	public ExchangeMessage dataProcess(ExchangeMessage exchangeMessage, Object... objs){
		ContainerExchangeMessage msg = (ContainerExchangeMessage) exchangeMessage;
		IServiceDataObject sdo = msg.getData();
		String immuneServiceid = msg.getBean("immuneServiceid").getValue();
		String uri = String.valueOf(objs[2]);
		String nodeId = String.valueOf(objs[1]);
		msg.setHeader("nodeId", nodeId, PropertyType.LOCALVAR);
		String params = (String)objs[3];
		String returns = (String)objs[4];
		String serviceId = uri;
		if(uri.indexOf(":")>0) serviceId = uri.substring(uri.indexOf(":")+1);
		msg.setHeader("Proxy_stackIndex", String.valueOf(-1), PropertyType.LOCALVAR);
		msg.setMergeRules(RuleHelper.mapping(String.valueOf(objs[3])));
		serviceId = CBRRouter.routeServiceId(serviceId, msg.getData());
		msg.setHeader("Proxy_toid", serviceId, PropertyType.LOCALVAR);
		if(params!=null && !"".equals(params)){
			msg = (ContainerExchangeMessage)TransformToSDO.loadSDOExchangeMessage(params, msg);
		}
		return msg;
	}

	@Override
	public ExchangeMessage invoke(ExchangeMessage exchangeMessage) {
		ContainerExchangeMessage msg = (ContainerExchangeMessage) exchangeMessage;
		String immuneServiceid = msg.getBean("immuneServiceid").getValue();
		String nodeId = msg.getBean("nodeId").getValue();
		String serviceId = msg.getBean("Proxy_toid").getValue();
		if(ContainerDebugHandler.DEBUG_MODEL && ContainerDebugHandler.isDebug(immuneServiceid, nodeId)){
			try{
				IService debugService = new DebugService(immuneServiceid, nodeId);
				IServiceDataObject data = 	msg.getData();
				ITransferableContext context = (ITransferableContext)AdaptorFactory.getAdaptorFrame().createContext();
				ExchangeMessageBroker.msg2Context(msg, context);
				debugService.invoke(data, context);
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}else{
			try {
				if(log.isInfoEnabled())
					log.info("============================代理服务调用SendOneWay方式调用原子服务：【" + serviceId +"】====================================");
				FrameBroker.requestFrame(msg);
			} catch (BrokerException e) {
				// Unlike the two-argument invoke, a broker failure is only printed here and null
				// is still returned.
				e.printStackTrace();
			}
			return null;
		}
	}
}
