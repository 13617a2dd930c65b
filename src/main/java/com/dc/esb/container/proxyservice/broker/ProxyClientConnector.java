/*
 * Client connector through which proxy sub calls return to their parent proxy flow in the frame.
 * send either reuses a context flagged isSubBase or builds a new one. A new context copies the
 * stack, moves the delocalized beans into an embedded context and pops one stack level. In both
 * cases the context is marked as a re-entered, non-reply PROXY call in mode 1, and its proxy_sdo
 * value goes to the frame as data. Config and lifecycle methods do nothing, and isStarted always
 * reports true.
 */
package com.dc.esb.container.proxyservice.broker;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ScliteFactory;
import com.dc.esb.container.service.ServiceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class ProxyClientConnector implements IClientConnector{
	/**
	 * Each instance fetches the frame once; BrokerFactory hands out a single shared instance.
	 */
	private IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(ProxyClientConnector.class);
	
	@Override
	public ProtocolConfig getConfig() {
		return null;
	}

	@Override
	public int getProtocolMode() {
		return 1;
	}

	@Override
	public Object receive(IBaseContext context) throws IOException {
		return null;
	}

	@Override
	public Object send(IBaseContext context) throws IOException {
		boolean overContainer = false;
		if (overContainer){
			
		}else{
			Boolean isSubBase = (Boolean)context.getLocalizedValue("isSubBase");
			ITransferableContext newContext = null;
			// create sub context
			if (isSubBase!=null && isSubBase.booleanValue()){
				newContext = (ITransferableContext)context;
			}else{
				isSubBase = false;
				// Other callers get a fresh context holding a new list copy of the caller's stack.
				// The caller's delocalized beans go into an embedded context, and the context is
				// then marked pushed and popped once.
				newContext = (ITransferableContext) frame.createContext();
				newContext.setStack(new ArrayList<>(((ITransferableContext)context).getStack()));
				IEmbeddedContext embedded = ScliteFactory.newEmbeddedContext();
				Map<String, PropertyBean> beans = ((ITransferableContext)context).getDelocalizedBeans();
				for (String name : beans.keySet()) {
					embedded.setValue(name, beans.get(name));
				}
				newContext.setEmbeddedContext(embedded);
				newContext.setPushed(true);
				newContext.popStack();
				ContextBuildHelper.copyOriginalDataObject(context, newContext);
			}
			newContext.setLocalizedValue("isReply", false);
			newContext.setLocalizedValue("connector", BrokerFactory.getProxyConnector());
			newContext.setLocalizedValue("servicetype", ServiceType.PROXY);
			newContext.setLocalizedValue("mode", 1);
			newContext.setLocalizedValue("Proxy_Reenter", true);
			if (log.isDebugEnabled()) {
				// The log names the service by currentid when the context was reused, otherwise by
				// its flow name.
				log.debug("Call back the parent proxy service of <" + (isSubBase.booleanValue()?context.getLocalizedValue("currentid"):context.getDelocalizedValue("flowname")) + ">");
			}
			// Removing proxy_sdo passes the data to the frame as the call argument instead of
			// leaving it in the context; a missing value gives null data.
			frame.incomming(newContext, (IServiceDataObject)newContext.removeLocalizedValue("proxy_sdo"), 1);
		}
		return null;
	}

	@Override
	public void setConfig(ProtocolConfig config) {

	}

	@Override
	public void start() throws ConnectException {

	}

	@Override
	public void stop() throws ConnectException {

	}

	@Override
	public boolean isStarted() {
		return true;
	}

}
