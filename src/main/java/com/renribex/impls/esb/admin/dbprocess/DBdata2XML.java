package com.renribex.impls.esb.admin.dbprocess;

import com.renribex.impls.esb.admin.config.beans.Channel;
import com.renribex.impls.esb.admin.config.beans.ClientLocation;
import com.renribex.impls.esb.admin.config.beans.Mailbox;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.config.beans.Service;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.IPAddress;
import com.renribex.interfaces.esb.client.IClientConfig;

import java.util.List;
import java.util.Map;

/**
 * Turns the configuration read from the database into the XML that the router and the clients
 * read: the router's services (the mxsd_process.xml form) and mailboxes (the mxsd_processbox.xml
 * form), joined by "&&&&", and a client's boxes (the mxsd_client.xml form). Physical addresses
 * carry "JNDIContextFactory#ProviderURL#QueueConnectionFactory" as their url and the queue as their
 * name.
 */
public class DBdata2XML {

	public static String esbBeans2XML(Map<String, Service> servicesMap, Map<String, Mailbox> mailboxMap) {
		StringBuilder sb = new StringBuilder("<Services>");
		if (servicesMap != null) {
			for (Service s : servicesMap.values()) {
				sb.append("<Service name=\"").append(escape(s.getName())).append('"');
				// nodeid is written only when it has non-blank text.
				if (s.getNodeId() != null && s.getNodeId().trim().length() > 0)
					sb.append(" nodeid=\"").append(escape(s.getNodeId())).append('"');
				sb.append('>');
				appendAddress(sb, s.getAddress(), s.getSessionCount(), s.getDeliveryMode());
				sb.append("</Service>");
			}
		}
		// escape turns every & inside a value into &amp;, so the "&&&&" separator cannot appear in
		// any value.
		sb.append("</Services>&&&&<router>");
		if (mailboxMap != null) {
			for (Mailbox m : mailboxMap.values()) {
				sb.append("<inbox name=\"").append(escape(m.getId())).append("\">");
				appendAddress(sb, m.getAddress(), m.getSessionCount(), m.getDeliveryMode());
				sb.append("</inbox>");
			}
		}
		return sb.append("</router>").toString();
	}

	public static String clientBeans2XML(ClientLocation clientLocation, List<Channel> channelMap) {
		StringBuilder sb = new StringBuilder("<client>");
		if (clientLocation != null) {
			// The client's own boxes carry no service name. Each channel's boxes carry that
			// channel's service name.
			appendBox(sb, IClientConfig.CLIENT_INBOX, null, clientLocation.getInAddress(), clientLocation.getSessionCount(),
					clientLocation.getDeliveryMode());
			appendBox(sb, IClientConfig.CLIENT_OUTBOX, null, clientLocation.getOutAddress(), clientLocation.getSessionCount(),
					clientLocation.getDeliveryMode());
		}
		if (channelMap != null) {
			for (Channel c : channelMap) {
				appendBox(sb, IClientConfig.CLIENT_INBOX, c.getServiceName(), c.getInAddress(), c.getSessionCount(), c.getDelvieryMode());
				appendBox(sb, IClientConfig.CLIENT_OUTBOX, c.getServiceName(), c.getOutAddress(), c.getSessionCount(), c.getDelvieryMode());
			}
		}
		return sb.append("</client>").toString();
	}

	private static void appendBox(StringBuilder sb, String tag, String serviceName, IPAddress address,
			int sessionCount, String deliveryMode) {
		// A null address writes no box element at all.
		if (address == null)
			return;
		sb.append('<').append(tag).append('>');
		if (serviceName != null)
			element(sb, IAddress.SERVICENAME, serviceName);
		appendAddress(sb, address, sessionCount, deliveryMode);
		if (address instanceof PAddress)
			element(sb, IAddress.LOCATIONDEPEND, ((PAddress) address).getLocationDepend());
		sb.append("</").append(tag).append('>');
	}

	private static void appendAddress(StringBuilder sb, IPAddress address, int sessionCount, String deliveryMode) {
		if (address == null)
			return;
		// "F#U#C" gives ADR_JNDI F, ADR_URL U and ADR_CONN C. Parts beyond the third are ignored.
		// split drops trailing empty parts, so "F#U#" writes no ADR_CONN.
		String[] url = address.getUrl() == null ? new String[0] : address.getUrl().split("#");
		element(sb, IAddress.ADR_JNDI, url.length > 0 ? url[0] : null);
		element(sb, IAddress.ADR_URL, url.length > 1 ? url[1] : null);
		element(sb, IAddress.ADR_CONN, url.length > 2 ? url[2] : null);
		// The session count is always written, even when 0.
		element(sb, IAddress.SESSIONCOUNT, String.valueOf(sessionCount));
		element(sb, IAddress.ADR_QUEUE, address.getName());
		element(sb, IAddress.DELIVERY_MODE, deliveryMode);
		// Only physical addresses carry the batch flag. In client boxes they also carry location
		// dependence.
		if (address instanceof PAddress)
			element(sb, IAddress.BATCH_MESSAGE, String.valueOf(((PAddress) address).isBatchMessage()));
	}

	private static void element(StringBuilder sb, String tag, String value) {
		// A null value leaves out the whole element.
		if (value != null)
			sb.append('<').append(tag).append('>').append(escape(value)).append("</").append(tag).append('>');
	}

	private static String escape(String s) {
		// The & is replaced first, so the entities added after it are not escaped a second time.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
