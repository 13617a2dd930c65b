/*
 * Carries a proxy call to a service outside this frame and brings its answer back. request
 * serializes the SDO for the Proxy_toid service. It sends the bytes through the shared consumer
 * client, with the context's flow name as sender and header properties built from the context.
 * response rebuilds a context from returned header properties and loads the bytes into an SDO. It
 * then passes the context to the proxy connector, which re-enters the frame.
 */
package com.dc.esb.container.proxyservice.broker;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.router.noroutermode.ConsumerClientFactory;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.io.IOException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class OverFrameBroker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			OverFrameBroker.class);

	public static void request(IServiceDataObject data, IBaseContext context)
			throws JMSException, UnknowServiceException, NamingException,
			IllegalAppHeaderException, IOException {
		String fromid = context.getDelocalizedValue("flowname");
		String toid = context.getDelocalizedValue("Proxy_toid");
		((ITransferableContext) context).setDelocalizedValue(
				"fromid", fromid, PropertyType.PARAMVAR);
		Properties props = new Properties();
		ContextBuildHelper.buildReqAppHeader(context, props);
		byte[] msg = null;

		// A null SDO is rejected before any header is sent, and the exception names the target
		// service.
		if (data==null){
			throw new IllegalArgumentException("SDO is null. Fails to invoke service ["+toid+"] over frame.");
		}
		
		if (data != null) {
			Properties convertProps = new Properties();
			// The target service id is passed to the SDO helper for serialization; response passes
			// the same id when loading.
			convertProps.setProperty("serviceid", toid);
			msg = DataFactory.getSDOHelper().save(data, convertProps);
		}
		ConsumerClient client = ConsumerClientFactory.getConsumerClient();
		client.send(fromid, toid, msg, 0L, props);
	}

	public static void response(byte[] msg, Properties props)
			throws IOException {
		IServiceDataObject data = null;
		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		IBaseContext context = frame.createContext();
		ContextBuildHelper.buildRespContext(props, (ITransferableContext)context);
		String serviceid = context.getDelocalizedValue("Proxy_toid");
		// With a null message nothing is loaded and nothing is forwarded to the proxy connector.
		if (msg != null) {
			Properties convertProps = new Properties();
			convertProps.setProperty("serviceid", serviceid);
			data = DataFactory.getSDOHelper().load(msg,
					convertProps);
			// ProxyClientConnector.send removes proxy_sdo again and hands it to the frame as the
			// call data.
			context.setLocalizedValue("proxy_sdo",
					data);
			BrokerFactory.getProxyConnector()
					.send(context);
		}
	}

}
