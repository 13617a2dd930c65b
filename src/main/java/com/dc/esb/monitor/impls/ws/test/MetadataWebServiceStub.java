package com.dc.esb.monitor.impls.ws.test;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBException;

/**
 * Client of the metadata web service (MetadataWS): each operation sends its request element
 * (the operation's name with its parameters as children) and reads the "return" child of the
 * reply. The endpoint is the system property metadata.ws.url.
 */
public class MetadataWebServiceStub {

	public static final String NAMESPACE = "http://ws.impls.monitor.esb.dc.com";

	private final ServiceClient client;

	public MetadataWebServiceStub() throws AxisFault {
		// With the property unset, the local default endpoint is used.
		this(System.getProperty("metadata.ws.url",
				"http://127.0.0.1:8080/axis2/services/MetadataWebService"));
	}

	public MetadataWebServiceStub(String endpoint) throws AxisFault {
		client = new ServiceClient();
		// One client and one Options object serve every call, and send changes the action on it.
		// Two threads must not use one stub at once.
		client.getOptions().setTo(new EndpointReference(endpoint));
	}

	public GetXmlResponse getXml(GetXml request) throws AxisFault {
		return new GetXmlResponse(send(request));
	}

	public GetXsdResponse getXsd(GetXsd request) throws AxisFault {
		return new GetXsdResponse(send(request));
	}

	public GetAllXmlResponse getAllXml(GetAllXml request) throws AxisFault {
		return new GetAllXmlResponse(send(request));
	}

	public GetAllXsdResponse getAllXsd(GetAllXsd request) throws AxisFault {
		return new GetAllXsdResponse(send(request));
	}

	private OMElement send(Request request) throws AxisFault {
		// The SOAP action is "urn:" plus the operation name, e.g. "urn:getXml".
		client.getOptions().setAction("urn:" + request.operation);
		try {
			return client.sendReceive(request.getOMElement(null, OMAbstractFactory.getOMFactory()));
		} catch (org.apache.axis2.databinding.ADBException e) {
			// Wrapped so that every operation throws only AxisFault.
			throw AxisFault.makeFault(e);
		}
	}

	private static OMElement returnElement(OMElement reply) {
		// The return child must be in NAMESPACE. One in another namespace, or none at all, reads
		// as null.
		return reply == null ? null : reply.getFirstChildWithName(new QName(NAMESPACE, "return"));
	}

	/** A request element: the operation's name, its parameters in order as child elements. */
	public abstract static class Request implements ADBBean {
		private static final long serialVersionUID = 1L;
		private final String operation;
		/**
		 * Parameters go out in the order first set. Setting a name again replaces its value but
		 * keeps its place, e.g. setType then setServiceid sends type first.
		 */
		protected final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		protected Request(String operation) {
			this.operation = operation;
		}

		public void setServiceid(String serviceid) {
			params.put("serviceid", serviceid);
		}

		public OMElement getOMElement(QName name, OMFactory factory) throws ADBException {
			// The name argument is ignored: the element is always named after the operation, with
			// the prefix "ns".
			OMElement element = factory.createOMElement(operation, factory.createOMNamespace(NAMESPACE, "ns"));
			// Qualified because the nested class Map hides java.util.Map in this file.
			for (java.util.Map.Entry<String, String> param : params.entrySet()) {
				OMElement child = factory.createOMElement(param.getKey(), element.getNamespace(), element);
				// A null value still sends an empty element; it is never left out.
				if (param.getValue() != null) {
					child.setText(param.getValue());
				}
			}
			return element;
		}

		public XMLStreamReader getPullParser(QName name) throws XMLStreamException {
			return getOMElement(name, OMAbstractFactory.getOMFactory()).getXMLStreamReader();
		}

		public void serialize(QName name, XMLStreamWriter writer) throws XMLStreamException {
			serialize(name, writer, false);
		}

		/**
		 * serializeType is ignored; the element is written the same way either way.
		 */
		public void serialize(QName name, XMLStreamWriter writer, boolean serializeType) throws XMLStreamException {
			getOMElement(name, OMAbstractFactory.getOMFactory()).serialize(writer);
		}
	}

	/** A request for one document of a service: the service id and the document's type. */
	public abstract static class TypedRequest extends Request {
		private static final long serialVersionUID = 1L;

		protected TypedRequest(String operation) {
			super(operation);
		}

		public void setType(String type) {
			params.put("type", type);
		}
	}

	public static class GetXml extends TypedRequest {
		private static final long serialVersionUID = 1L;

		public GetXml() {
			super("getXml");
		}
	}

	public static class GetXsd extends TypedRequest {
		private static final long serialVersionUID = 1L;

		public GetXsd() {
			super("getXsd");
		}
	}

	public static class GetAllXml extends Request {
		private static final long serialVersionUID = 1L;

		public GetAllXml() {
			super("getAllXml");
		}
	}

	public static class GetAllXsd extends Request {
		private static final long serialVersionUID = 1L;

		public GetAllXsd() {
			super("getAllXsd");
		}
	}

	/** A document's text as the reply returns it; null when no document matched. */
	public static class GetXmlResponse {
		private final String value;

		GetXmlResponse(OMElement reply) {
			OMElement ret = returnElement(reply);
			value = ret == null ? null : ret.getText();
		}

		public String get_return() {
			return value;
		}
	}

	public static class GetXsdResponse extends GetXmlResponse {
		GetXsdResponse(OMElement reply) {
			super(reply);
		}
	}

	/** The documents of a service by type, read from the reply's entry/key/value elements. */
	public static class Map extends HashMap<String, String> {
		private static final long serialVersionUID = 1L;

		/**
		 * A reply without a return element gives an empty map, never null.
		 */
		Map(OMElement ret) {
			if (ret == null) {
				return;
			}
			for (Iterator<?> it = ret.getChildElements(); it.hasNext();) {
				OMElement entry = (OMElement) it.next();
				// The key and value are looked up in the entry's own namespace, or in none when it
				// has none.
				OMElement key = entry.getFirstChildWithName(new QName(entry.getNamespace() == null ? ""
						: entry.getNamespace().getNamespaceURI(), "key"));
				OMElement value = entry.getFirstChildWithName(new QName(entry.getNamespace() == null ? ""
						: entry.getNamespace().getNamespaceURI(), "value"));
				// Entries without a key are skipped. A repeated key keeps the later value.
				if (key != null) {
					put(key.getText(), value == null ? null : value.getText());
				}
			}
		}
	}

	public static class GetAllXmlResponse {
		private final Map value;

		GetAllXmlResponse(OMElement reply) {
			value = new Map(returnElement(reply));
		}

		public Map get_return() {
			return value;
		}
	}

	public static class GetAllXsdResponse extends GetAllXmlResponse {
		GetAllXsdResponse(OMElement reply) {
			super(reply);
		}
	}
}
