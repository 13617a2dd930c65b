/*
 * Runs one request context through three phases: prepare, invoke and ending. The node type is read
 * from ESBConfig: 0 means an adaptor node and 3 a connector node. An adaptor node sends the
 * payload bytes to the message server, tagged with the single channel mapped on its server
 * connector's protocol, and sends the reply back through that connector. A connector node sends
 * the context through its client connector and forwards the result one way to the message server.
 * The moveOn flag carries each phase's outcome to the next, and the ending phase always closes the
 * context.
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
import com.dc.esb.dualasyn.impls.momclient.SynchroClientImpl;
import com.dc.esb.dualasyn.interfaces.exception.IllegalAppHeaderException;
import com.dc.esb.dualasyn.monitor.impls.MonitorMOMClientImpl;
import com.dc.messageserver.core.interfaces.ServerException;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.util.TimeoutController;

public class SynDualFrameRunnable implements Runnable {

	private static MyLog log = MyLogHelper.getFactory().getLog(SynDualFrameRunnable.class);

	/**
	 * The constructor casts the given context, so it must be an ITransferableContext or
	 * construction fails.
	 */
	private ITransferableContext context;
	private String flowname = "";
	private boolean moveOn = true;
	/**
	 * Read once at construction, so a config change does not affect a runnable already created.
	 */
	private int nodeType;
	/**
	 * Filled by prepareDual through AdaptorHelper.readData.
	 */
	private IServiceDataObject data;

	public SynDualFrameRunnable(IBaseContext context) {
		this.context = (ITransferableContext) context;
		this.nodeType = ESBConfig.getConfig().getNodeType();
	}

	@Override
	public void run() {

		/* 1. prepare phase*/
		try {
			if (log.isDebugEnabled()) {
				log.debug(">>> START PREPARING <<<");
			}
			// prepare gives false for an unknown node type or a failed data read. An error is then
			// already recorded in the context.
			this.moveOn = this.prepare();
		} catch (Throwable t) {
			String message = "ESB container has encountered a fatal error during prepare-phase, caused by:  \n"
					+ ExceptionHelper.fullPrintException(t);

			AdaptorHelper.setError(this.context, "ESB-E-000000", message);

			log.error(message);

			this.moveOn = false;
		}

		/* 2. business invoked phase*/
		if (this.moveOn) {
			try {
				if (log.isDebugEnabled()) {
					log.debug(">>> START INVOKING <<<");
				}

				this.moveOn = this.invoke();
			} catch (Throwable t) {
				String message = "ESB container has encountered a fatal error during invoke-phase, caused by:  \n"
						+ ExceptionHelper.fullPrintException(t);

				AdaptorHelper.setError(this.context, "ESB-E-000000", message);

				log.error(message);

				// Even after an invoke failure, ending still runs, so the consumer gets the error
				// reply and the context is closed.
				this.moveOn = true;
			}
		} else {
			// A failed prepare also goes on to ending, so the error recorded during prepare is
			// still sent back.
			this.moveOn = true;
		}

		if (log.isDebugEnabled()) {
			log.debug(this.context.toString());
		}

		/* 3. release phase*/
		if (this.moveOn) {
			try {
				if (log.isDebugEnabled()) {
					log.debug(">>> START ENDING <<<");
				}

				this.ending();
			} catch (Throwable t) {
				log.error("ESB container has encountered a fatal error during ending-phase :(", t);
			}
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug("End the current thread and release context  [" + this.context.getSerial() + "]  :D");
			}
		}

	}
	
	/**
	 * Compares two arrays element by element and gives false if either is null. For example, {1,2}
	 * against {1,2,3} fails on the length check first.
	 */
	private boolean bytesEquals(byte[] res,byte[] des){
		if (res==null||des==null) {
			return false;
		}
		if (res.length!=des.length) {
			return false;
		}
		for (int i=0;i<res.length;i++ ) {
			if (res[i]!=des[i]) {
				return false;
			}
		}
		return true;
	}
	/**
	 * 1. when adaptor node
	 * 
	 * synchronizely send data to and then receive data from net service port.
	 */
	protected boolean invoke() throws TimeoutController.TimeoutException, IllegalAppHeaderException, IOException, ServerException, URISyntaxException, com.dc.esb.dualasyn.interfaces.exception.ServerException {
		// A String payload is turned into UTF-8 bytes, so the adaptor branch can treat both forms
		// as byte[].
		Object obj = ContextDataHelper.drawOriginalObject(context);
		if (obj instanceof String) {
			obj = ((String)obj).getBytes("utf-8");
		}
		
		Properties properties = new Properties();
		// Every delocalized context value is copied into the properties sent with the message.
		Map header = this.context.getDelocalizedValues();
		switch (nodeType) {
		case 0: // adaptor node
			if (obj instanceof byte[]) {
				byte[] res = null;
				properties.putAll(header);
				IServerConnector serverConnector = (IServerConnector)this.context.getLocalizedValue("connector");
				if (serverConnector==null) {
					AdaptorHelper.setError(this.context, "ESB-E-000000", "there is no serverconnector in context,so can not get the channelid.");
					log.error("there is no serverconnector in context,so can not get the channelid.");
				}
				// The server connector's protocol id is the key for finding the channel.
				String protocolName = serverConnector.getConfig().getID();
				//根据协议找到对应的channel
				String channelid = null;
				List<String> channels = ProtocolMappingManager.getInstance().getChannelOnConfig(protocolName);
				// Exactly one channel must be mapped. With none or several, the exception reaches
				// run, which records the error and still runs the ending phase.
				if(channels==null||channels.size()==0){
					String message = "Can not find any channel mapped on <"+protocolName+">";
					log.error(message);
					throw new  com.dc.esb.dualasyn.interfaces.exception.ServerException(message);
				}else if(channels.size()>1){
					String message = "Protocol <"+protocolName+"> is mapped on multi-channels";
					log.error(message);
					throw new  com.dc.esb.dualasyn.interfaces.exception.ServerException(message);
				}else{
					channelid = channels.get(0);
				}
				if (log.isInfoEnabled()) {
					log.info("channel id is "+channelid);
				}
				properties.put("channelid",channelid);
				
				boolean isMonitorMsg = false;
				try {
					// A payload that matches the configured detection message byte for byte goes
					// to the monitor client. If the detection bytes can't be read, the message is
					// treated as a normal one.
					if(BindingLauncher.monitorIsOn()){
						byte[] detectMsgBytes = BindingLauncher.getDetectMsgBytes();
						isMonitorMsg = bytesEquals((byte[]) obj, detectMsgBytes);
					}
				} catch (com.dc.esb.dualasyn.interfaces.exception.ServerException e1) {
					e1.printStackTrace();
				}

				if(isMonitorMsg){
					try {
						// If the monitor send fails, res stays null, and the reply is reported as
						// a timeout below.
						res = MonitorMOMClientImpl.getInstance().send((byte[]) obj, properties);
					} catch (Exception e) {
						e.printStackTrace();
						log.error("send detect message error.",e);
					}
				}else {
					res = SynchroClientImpl.getInstance().send((byte[])obj, properties);
				}
				// A null reply is recorded as the "message" value, and the ending phase sends that
				// text back as the response body.
				if (res == null) {
					this.context.setDelocalizedValue("message","time out!");
				}else{
					ContextDataHelper.injectOriginalData(this.context, res);
					if (log.isInfoEnabled()) {
						log.info("set response into context  finish.");
					}
				}
			} else {
				log.error("the message in context is "+obj);
				// A payload that is neither bytes nor a String is not sent; an error is recorded
				// and the ending phase still replies and closes the context.
				AdaptorHelper.setError(this.context, "ESB-E-000000", "the message in context is "+obj);
				this.moveOn = true;
			}
			break;
		case 3: // connector node
			IClientConnector connector = (IClientConnector) context.getLocalizedValue("connector");
			if (log.isDebugEnabled()) {
				log.debug("The request parameter is: \n" + LogHelper.logData(null, this.context));
			}
			// A null result throws, and run's handler records the error before the ending phase.
			Object res = connector.send(this.context);
			if (res == null) {
				this.moveOn = false;
				throw new IOException("The received data is null");
			}

			ContextDataHelper.injectOriginalData(context, res);

			if (log.isInfoEnabled()) {
				log.info("The response parameter is:\n" + LogHelper.logData(null, this.context));
			}

			this.moveOn = true;
			break;
		default:
			break;
		}

		return this.moveOn;
	}

	protected boolean prepare() {
		boolean flag = false;

		switch (nodeType) {
		case 0:
		case 3:
			flag = this.prepareDual();
			break;
		default:
			flag = false;
			log.error("Unrecognized node type: " + nodeType);
			break;
		}

		return flag;
	}

	private boolean prepareDual() {
		boolean flag = false;

		try {
			// A failed read is turned into error ESB-E-000042 and makes prepare return false.
			data = AdaptorHelper.readData(data, this.context);

			IConnector connector = (IConnector) context.getLocalizedValue("connector");
			if (connector != null) {
				// Protocol id and name are stored as constant delocalized values, so they go out
				// with the context's headers.
				context.setDelocalizedValue("Protocolid", connector.getConfig().getID(), PropertyType.CONSTANT);
				context.setDelocalizedValue("ProtocolType", connector.getConfig().getProtocolName(),
						PropertyType.CONSTANT);
			}

			flag = true;
		} catch (IOException e) {
			e.printStackTrace();
			String message = "Read data failed, caused by:  \n" + ExceptionHelper.fullPrintException(e);
			AdaptorHelper.setError(this.context, "ESB-E-000042", message);
			flag = false;
		}
		return flag;
	}

	protected void ending() {
		try {
			switch (nodeType) {
			case 0: // adaptor node
				IServerConnector conn = (IServerConnector) this.context.getLocalizedValue("connector");
				if (conn == null) {
					log.error("Can not find any server connector for " + this.flowname + ", invocation failed!");
					return;
				}

				// When a "message" value is present, such as the timeout text, it replaces the
				// response body, encoded with the platform default charset.
				String errorMsg = context.getDelocalizedValue("message");
				if (errorMsg != null) {
					ContextDataHelper.injectOriginalData(this.context, errorMsg.getBytes());
				}

				try {
					// A send failure is only logged; the finally block still closes the context.
					conn.send(context);
				} catch (Exception e) {
					log.error("Error found when sending data to consumer", e);
				}
				break;
			case 3: // connector node
				Object originalData = context.getLocalizedValue("originalData");
				byte[] bytes = null;
				// With no original data, an empty array is sent rather than null.
				bytes = originalData == null ? new byte[0] : ObjectHelper.objectToByteArray(originalData);
				Properties props = null;
				// The whole context goes out as message properties beside the body.
				props = ContextPropertiesConverter.context2Properties(this.context);
				try {
					// One-way send: no reply is awaited.
					AsynchronousMOMClient.getInstance().sendOneWay(bytes,props);
					if(log.isDebugEnabled()){
						log.debug("send response to OUTContainer finish.");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			default:
				break;
			}
		} finally {
			// Runs on every path out of the switch, including the early return when no server
			// connector is found.
			if (this.context != null) {
				if (log.isDebugEnabled()) {
					log.debug("End the current thread and Release context  " + this.context.getSerial() + "  :D");
				}
				this.context.close();
			}
		}
	}

}
