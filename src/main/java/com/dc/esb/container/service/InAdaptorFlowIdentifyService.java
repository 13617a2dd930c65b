/*
 * Picks the inbound adaptor flow for a request that has no flowname yet and records the chosen
 * channel in the context. On an inbound ESB node, the channel comes from LogicChannel, or else
 * from the single channel mapped to the connector's protocol configuration.
 * AdaptorFlowIdentifyContainer then maps that channel to a flow name. When a flow is found, the
 * channel is written to immuneChannelid (the key IPCheckerService reads), LogicChannel,
 * realChannel and fromid, and flowname is set.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.service.adaptorflowidentify.AdaptorFlowIdentifyContainer;
import com.dc.esb.monitor.impls.util.ServiceSystemManager;
import com.renribex.impls.esb.ESBConfig;

import java.util.List;

/**
 * 接入流程流水号、接入流程识别
 */
public class InAdaptorFlowIdentifyService implements IBaseService {
	/**
	 * Read once when the class loads, so a later change to the configured node type is not seen
	 * here.
	 */
	private static int nodetype = ESBConfig.getConfig().getNodeType();
	private final MyLog log = MyLogHelper.getFactory().getLog(InAdaptorFlowIdentifyService.class);
	
	private boolean started;
	
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context)
			throws InvokeException {
		String flowname = context.getDelocalizedValue("flowname");
		ITransferableContext transContext = (ITransferableContext)context;
		IConnector connector=(IConnector)context.getLocalizedValue("connector");
		
		
		if(log.isInfoEnabled()){
        	log.info("开始进行接入流程识别");
        }
			//流程识别
			String channel=null;
			String logic_channel=context.getDelocalizedValue("LogicChannel");
			String real_channel=context.getDelocalizedValue("realChannel");
			
			// Only ESB_IN_NODE has a case; on any other node type channel stays null and the
			// context is not changed.
			switch(nodetype){
			case ContainerConstants.ESB_IN_NODE:	
				if(flowname==null||flowname.equals("")){ 
					if (logic_channel==null) {
						if (connector != null) {
							String configid=connector.getConfig().getID();
							List<String> channels=ProtocolManagerContainer.getInstance().getChannelOnConfig(configid);
							// When no channel is mapped to the protocol, the real channel also
							// serves as the logical one; if realChannel is absent too, channel
							// stays null and nothing is identified.
							if(channels==null||channels.size()==0){
								logic_channel=real_channel;
								channel=real_channel;
								if(log.isDebugEnabled()){
									log.debug("Protocol <"+configid+"> is not mapped on any channel ! Set Logichannel to be realChannel.");
								}
							}else{
								// Two or more mapped channels make the choice ambiguous, so
								// channel stays null and no flow is set.
								if(channels.size()>1){
									if(log.isDebugEnabled()){
										log.debug("Protocol <"+configid+"> is mapped on multi channel flow! Flowname can not be determined.");
									}
								}else{
									channel=channels.get(0);
								}
							}	
						}
					}
					else
					{
						channel=logic_channel;
					}
		
					if (real_channel==null) {
						// Finds the real channel through the reverse channel-system map keyed by
						// the chosen channel; a null result is covered further down.
						real_channel=ServiceSystemManager.getInstance().getReverse_channelSystem().get(channel);
					}
				}
				break;
			}
			
			if(channel!=null&&!"".equals(channel))
			{
				flowname = AdaptorFlowIdentifyContainer.getInstance().getInAdaptor(channel);
				if(flowname!=null&&!"".equals(flowname)){
					transContext.setDelocalizedValue("immuneChannelid", channel,PropertyType.CONSTANT);	
					// LogicChannel is written only when it was absent, so a value given upstream
					// is kept; in the unmapped case logic_channel was already copied from
					// realChannel, so it is not written there either.
					if (logic_channel==null){
						transContext.setDelocalizedValue("LogicChannel", channel,PropertyType.CONSTANT);
					}
					if (real_channel==null){
						// When no real channel was found anywhere, the identified channel itself
						// is recorded as the real channel.
						real_channel=channel;
					}
					transContext.setDelocalizedValue("realChannel",real_channel,PropertyType.RGLOBALVAR);
					transContext.setDelocalizedValue("fromid", channel,PropertyType.PARAMVAR);
					context.setDelocalizedValue("flowname",flowname);
				}
				if(log.isDebugEnabled()){
					log.debug("接入流程识别 flowname=> "+ flowname);
				}
			}
			if(log.isInfoEnabled()){
	        	log.info("接入流程识别结束");
	        }
			return data;
	}

	public boolean isStarted() {
		return this.started;
	}

	public void start() throws ServiceMaintainException {
		this.started = true;
	}

	public void stop() throws ServiceMaintainException {
		this.started = false;
	}

}
