/*
 * Carries one context through prepare, invoke and ending phases on a pool thread, with the moveOn
 * flag deciding whether ending runs. The node type from ESBConfig selects the role. Type 0 takes
 * requests from a server connector and forwards them one-way to the MOM client, or sends monitor
 * detect messages synchronously. Type 3 reads data and sends requests through a client connector.
 * The ending phase sends a reply back to the consumer for type 0, or a result to the MOM client
 * for type 3. The context is closed exactly once, either in run or in ending's finally block.
 */
package com.dc.esb.dualasyn.impls;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.helper.ContextPropertiesConverter;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.dualasyn.binding.BindingLauncher;
import com.dc.esb.dualasyn.impls.momclient.AsynchronousMOMClient;
import com.dc.esb.dualasyn.interfaces.exception.IllegalAppHeaderException;
import com.dc.esb.dualasyn.interfaces.exception.ServerException;
import com.dc.esb.dualasyn.monitor.impls.MonitorMOMClientImpl;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.util.TimeoutController;

public class AsynDualFrameRunnable implements Runnable {
	private static MyLog log = MyLogHelper.getFactory().getLog(AsynDualFrameRunnable.class);
	
	private ITransferableContext context;
	/**
	 * True means the ending phase runs and closes the context there; false means run closes it
	 * directly with no reply.
	 */
	private boolean moveOn = true;
	private int nodeType;
	private boolean isReply = false;
	private IServiceDataObject data;
	
	/**
	 * Set in invoke and reused by ending's log message.
	 */
	private String channelid;
	
	/**
	 * The cast requires the frame to pass an ITransferableContext; the node type is read once per
	 * message.
	 */
	public AsynDualFrameRunnable(IBaseContext context) {
		this.context = (ITransferableContext) context;
		nodeType = ESBConfig.getConfig().getNodeType();
	}
	
	@Override
	public void run() {
		try {
			if (log.isDebugEnabled()) {
				log.debug(">>> START PREPARING <<<");
			}
			prepare();
		} catch(Throwable t){
			//exception in prepare phase
			String message = "ESB container has encountered a fatal error during prepare-phase, caused by: \n" + 
                ExceptionHelper.fullPrintException(t);
			// A prepare failure records the error and sets moveOn to false, so neither invoke nor
			// ending runs.
			AdaptorHelper.setError(context,"ESB-E-000000",message);
			log.error(message);
			moveOn = false;
		}
		if(moveOn){
			try{
				if (log.isDebugEnabled()) {
					log.debug(">>> START INVOKING <<<");
				}
				invoke();
			} catch (Throwable t) {
				//exception in invoke phase, the error is still sent back in the ending phase
				String message = "ESB container has encountered a fatal error during invoke-phase, caused by:  \n" +
                    ExceptionHelper.fullPrintException(t);
				AdaptorHelper.setError(context,"ESB-E-000000",message);
				log.error(message);
				// Overrides any false set inside invoke before it threw, so the recorded error
				// still goes out in ending.
				moveOn = true;
			}			
		}	
		
		if (log.isDebugEnabled()) {		
			log.debug(context.toString());
		}
		
		// Ending is skipped on this path, so its finally cannot release the context; it has to be
		// closed here.
		if(!moveOn&&context!=null){
			context.close();
		}
		if(moveOn){
			try{
				if (log.isDebugEnabled()) {
					log.debug(">>> START ENDING <<<");
				}
				ending();
			} catch(Throwable t){
				log.error("ESB has encountered a fatal error during ending-phase :(",t);
			}
		} else{
			if (log.isDebugEnabled()) {
				log.debug("End the current thread and Release context  " + context.getSerial() + "  :D");
			}
		}
	}
	
	protected void prepare() {
		try {
			// Read once here and reused by invoke, so both phases agree on request versus reply.
			isReply = AdaptorHelper.checkIsReply(context);

			switch (nodeType) {
			case 0://判断接收到的是消息还是响应
				if (!isReply) {
					try {
						data = AdaptorHelper.readData(data, context);
						IConnector connector = (IConnector) context
								.getLocalizedValue("connector");
						if (connector != null) {
							// Stored as constant delocalized values so they end up in the header
							// map that invoke copies into the MOM properties.
							context.setDelocalizedValue(
									"Protocolid",
									connector.getConfig().getID(),
									PropertyType.CONSTANT);
							context.setDelocalizedValue(
									"ProtocolType",
									connector.getConfig().getProtocolName(),
									PropertyType.CONSTANT);

						}
					} catch (IOException e) {
						AdaptorHelper.setError(
								context,
								"ESB-E-000042",
								"Read data failed, caused by:  \n"
										+ ExceptionHelper.fullPrintException(e));
						moveOn = false;
					}

				}
				break;
			// Unlike type 0, data is read here whether or not the context is a reply.
			case 3:
				try {
					data = AdaptorHelper.readData(data, context);
					IConnector connector = (IConnector) context.getLocalizedValue("connector");
					if (connector != null) {
						context.setDelocalizedValue(
								"Protocolid", connector
										.getConfig().getID(),
								PropertyType.CONSTANT);
						context.setDelocalizedValue(
								"ProtocolType",
								connector.getConfig().getProtocolName(),
								PropertyType.CONSTANT);
					}
				} catch (IOException e) {
					AdaptorHelper.setError(context, "ESB-E-000042",
							"Read data failed, caused by:  \n"
									+ ExceptionHelper.fullPrintException(e));
					moveOn = false;
				}
				break;
			default:
				// Any other node type stops before invoke, and the context is closed without a
				// reply.
				log.error("Unrecognized node type: " + nodeType);
				moveOn = false;
			}
		} catch (Throwable e) {
			// Rethrown so run's handler records ESB-E-000000 and stops the flow.
			throw e;
		}
	}
	
	@SuppressWarnings("unchecked")
	protected boolean invoke() throws ServerException,
			TimeoutController.TimeoutException, IllegalAppHeaderException, IOException,
			com.dc.messageserver.core.interfaces.ServerException, URISyntaxException {

		Object obj = ContextDataHelper.drawOriginalObject(context);

		switch (nodeType) {
		case 0:

			if (!isReply) {
				
				// A non-byte payload sets moveOn to false, so run closes the context without
				// replying.
				if(!(obj instanceof byte[])){
					log.error("the message in context is "+obj);
					moveOn=false;
				}else{
					// Every delocalized value becomes a MOM property, with the protocol mode and
					// channel id added below.
					Map header = context.getDelocalizedValues();
					Properties properties = new Properties();
					byte[] res = null;
					properties.putAll(header);

					IServerConnector serverConnector = (IServerConnector) context
							.getLocalizedValue("connector");
					if(serverConnector==null){
						AdaptorHelper.setError(context,"ESB-E-000000","there is no serverconnector in context,so can not get the channelid.");
						log.error("there is no serverconnector in context,so can not get the channelid.");
					}
					
					int pmode = serverConnector.getProtocolMode();
					
					if (log.isDebugEnabled()) {
						log.debug("pmode is "+pmode);
					}
					// DualConsumerListener later parses this header back out of the reply to
					// choose the frame mode.
					properties.put("MXSD_PROTOCOL_MODE",String.valueOf(pmode));
					
					String protocolName = serverConnector.getConfig().getID();
					// Exactly one channel must map to the connector's config id. Zero or several
					// throw ServerException, which run records before ending sends the error back.
					List<String> channels = ProtocolMappingManager.getInstance().getChannelOnConfig(protocolName);
					if(channels==null||channels.size()==0){
						String message = "Can not find any channel mapped on <"
							+ protocolName + ">";
						log.error(message);
						throw new ServerException(message);
					}else{
						if(channels.size()>1){
							String message = "Protocol <" + protocolName + "> is mapped on multi-channels";
							log.error(message);
							throw new ServerException(message);
						}
						channelid = channels.get(0);
						if (log.isInfoEnabled()) {
							log.info("channel id is "+channelid);
						}
						properties.put("channelid",channelid);
						
						// A message counts as a monitor probe only if monitoring is on and its
						// bytes match the detect message exactly; a ServerException while fetching
						// it leaves it as a normal message.
						boolean isMonitorMsg = false;
						try {
							if(BindingLauncher.monitorIsOn()) {
								byte[] detectMsgBytes = BindingLauncher.getDetectMsgBytes();
								isMonitorMsg= bytesEquals((byte[])obj, detectMsgBytes);
							}
						} catch (ServerException e) {
							e.printStackTrace();
						}
						// Probes are answered synchronously: the response replaces the original
						// data and moveOn stays true, so ending returns it to the caller.
						if (isMonitorMsg) {
							
							try {
								res = MonitorMOMClientImpl.getInstance().send((byte[])obj, properties);
								if (res != null) {
									ContextDataHelper.injectOriginalData(context, res);
								}
							}catch(Exception e) {
								e.printStackTrace();
								log.error("send detect message error.",e);
							}
						} else {
							
							// Normal requests are one-way. moveOn becomes false, and the reply
							// arrives later through DualConsumerListener in a new mode-1 context
							// marked as a reply.
							AsynchronousMOMClient.getInstance().sendOneWay(
									(byte[]) obj, properties);
							if (log.isInfoEnabled()) {
								log.info("send msg[ "+new String((byte[])obj,"utf-8")+"] to incontainer in asynchronous mode finish!");
							}
							moveOn=false;
						}
					}
				}
			}

			break;
		case 3:
			{
				// Requests are sent and the context is released without ending. Replies skip this
				// step, so ending forwards them.
				if (!isReply) {
					IClientConnector connector = (IClientConnector) context
							.getLocalizedValue("connector");

					if (log.isDebugEnabled()) {
						log.debug("The request parameter is: \n"
								+ LogHelper.logData(null, context));
					}

					connector.send(context);

					if (log.isDebugEnabled()) {
						log.debug("send request finish in asynchronized mode:\n"
								+ LogHelper.logData(null, context));
					}
					moveOn = false;
				} 
			}

			break;
		default:

			break;
		}
		return moveOn;
	}
	
	/**
	 * Compares two byte arrays by content: either null or a different length gives false; for
	 * example {1,2} against {1,3} differs at index 1 and returns false.
	 */
	private boolean bytesEquals(byte[] res, byte[] des) {
		if (res == null || des == null) {
			return false;
		}
		
		if (res.length != des.length) {
			return false;
		}
		
		for (int i = 0; i < res.length; i++) {
			if (res[i] != des[i]) {
				return false;
			}
		}
		
		return true;
	}
	
	@SuppressWarnings("unchecked")
	protected void ending() {
		try{
			switch (nodeType) {
				case 0:{//只需要回送正常或者异常消息给消费者
					IServerConnector conn = (IServerConnector) context.getLocalizedValue("connector");
					if (conn == null) {
						log.error("Can not find any server connector for "+ channelid + ", invocation failed!");
						return;
					}
					
					// When a "message" value is present, its bytes in the platform default charset
					// replace the payload sent to the consumer.
					String errorMsg = context.getDelocalizedValue("message");
					if (errorMsg != null) {
						ContextDataHelper.injectOriginalData(context, errorMsg.getBytes());
					}
					try {
						conn.send(context);
					} catch(Exception e) {
						log.error("Error found when sending data to consumer", e);
					}
					break;
				}
				case 3:{//向OUTContainer发回处理结果
					Object originalData = context.getLocalizedValue("originalData");
					byte[] bytes = null;
					
					// An absent result is sent as an empty array, together with the context's
					// properties converted to Properties.
					if (originalData == null) {
						bytes = new byte[0];
					} else {
						bytes = ObjectHelper.objectToByteArray(originalData);			
					}
					
					Properties props = null;
					props = ContextPropertiesConverter.context2Properties(context);
					
					try {
						
						AsynchronousMOMClient.getInstance().sendOneWay(bytes, props);
						if (log.isDebugEnabled()) {
							log.debug("send response to OUTContainer finish.");
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		} finally {
			// Runs on every path, including the early return when no connector is found, so the
			// context is always released.
			if (context != null) {
				if (log.isDebugEnabled()) {
					log.debug("End the current thread and Release context  " + context.getSerial() + "  :D");
				}
				context.close();
			}
		}
	}
			
}
