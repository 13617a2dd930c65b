/*
 * Builds a WSDL 1.1 document, returned as a string, for a service with a single operation, using
 * WSDL4J objects and an XML Schema assembled with the project's Schema and Sequence classes.
 * createMetadataWSDL runs the steps in order. It builds the schema element, which also adds the
 * request and response messages to the definition. It then builds the port type that looks those
 * messages up, then SOAP 1.2, SOAP 1.1 and HTTP bindings, then a service whose port refers to the
 * SOAP 1.1 binding by name. Every name comes from the service id: the operation is call_<id>, the
 * target namespace is a fixed base plus the lower-cased id, and the schema prefix is a fixed
 * prefix plus the id, so the build order matters.
 */
package com.dc.esb.container.protocol.ws.server.utils;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ws.server.soapprocess.sdo.ConvertUtils;
import com.dc.esb.container.protocol.ws.server.xsd.Schema;
import com.dc.esb.container.protocol.ws.server.xsd.Sequence;
import com.ibm.wsdl.BindingInputImpl;
import com.ibm.wsdl.BindingOperationImpl;
import com.ibm.wsdl.BindingOutputImpl;
import com.ibm.wsdl.extensions.http.HTTPBindingImpl;
import com.ibm.wsdl.extensions.http.HTTPOperationImpl;
import com.ibm.wsdl.extensions.mime.MIMEContentImpl;
import com.ibm.wsdl.extensions.soap.SOAPAddressImpl;
import com.ibm.wsdl.extensions.soap.SOAPBindingImpl;
import com.ibm.wsdl.extensions.soap.SOAPBodyImpl;
import com.ibm.wsdl.extensions.soap.SOAPOperationImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12BindingImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12BodyImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12OperationImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.http.HTTPOperation;
import javax.wsdl.extensions.mime.MIMEContent;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All members are static; apart from the logger and the name constants, the class keeps no state
 * between calls.
 */
public class MetadataWSDLHepler {
	private static final transient MyLog log = MyLogHelper.getFactory().getLog(MetadataWSDLHepler.class);

	/**
	 * Put before the service id to form the single operation name, e.g. id Order gives call_Order;
	 * the request and response element, message and type names all extend that name.
	 */
	private static final String call_="call_";
	/**
	 * Part name of the request message; the HTTP binding's input MIME content names the same part,
	 * so the two must stay equal.
	 */
	private static final String parameters="parameters";
	/**
	 * Part name of the response message, matched by the HTTP binding's output MIME content.
	 */
	private static final String returns="returns";

	/**
	 * Returns the whole WSDL text for the service described by serviceMetaSchema; the service id
	 * must be non-null, since every derived name and the lower-cased target namespace come from
	 * it.
	 */
	public static String createMetadataWSDL(ServiceMetaSchema serviceMetaSchema) throws Exception {
		WSDLFactory wf = WSDLFactory.newInstance();
		WSDLWriter ww = wf.newWSDLWriter();

		Definition definition = wf.newDefinition();

		// Stores the service id as a wsdl:name extension attribute on the definition root.
		definition.setExtensionAttribute(wsdl("name"), serviceMetaSchema.getServiceId());
		if (log.isDebugEnabled())
			log.debug("添加命名空间");
		definition.addNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");
		definition.addNamespace("mime", "http://schemas.xmlsoap.org/wsdl/mime/");
		definition.addNamespace("soap12", "http://schemas.xmlsoap.org/wsdl/soap12/");
		definition.addNamespace("wsaw", "http://www.w3.org/2006/05/addressing/wsdl");
		definition.addNamespace("xs", "http://www.w3.org/2001/XMLSchema");
		definition.addNamespace("soap",  "http://schemas.xmlsoap.org/wsdl/soap/");
		// The service id itself becomes the prefix bound to the target namespace, e.g. id Order
		// maps prefix Order to Constains.esbTargetNameSpace followed by order.
		String targetNamespace=autoCreateTargetNameSpace( serviceMetaSchema.getServiceId());
		definition.addNamespace(serviceMetaSchema.getServiceId(),targetNamespace);
		definition.addNamespace("http",  "http://schemas.xmlsoap.org/wsdl/http/");
		if (log.isDebugEnabled())
			log.debug("设置本命名空间");
		definition.setTargetNamespace(targetNamespace);

		if (log.isDebugEnabled())
			log.debug("创建types");
		Types types = definition.createTypes();
		// Must run before createPortType, because building the schema adds the call_<id>Request
		// and call_<id>Response messages, and the port type finds them by QName; the schema
		// element is attached as the types' documentation element.
		types.setDocumentationElement(getElementFromStrWithRootElement(definition, serviceMetaSchema));
		definition.setTypes(types);

		if (log.isDebugEnabled())
			log.debug("创建portType");
		PortType portType = createPortType(definition, serviceMetaSchema.getServiceId());
		definition.addPortType(portType);

		if (log.isDebugEnabled())
			log.debug("创建binding");
		// The three bindings get distinct QNames, <id>12Binding, <id>Binding and <id>HttpBinding,
		// and all point at the same port type; passing urn makes both SOAP actions urn:call_<id>.
		Binding binding = createSOAP12Binding(definition, serviceMetaSchema.getServiceId(), "urn");
		binding.setPortType(portType);
		definition.addBinding(binding);
		
		binding = createSOAPBinding(definition, serviceMetaSchema.getServiceId(), "urn");
		binding.setPortType(portType);
		definition.addBinding(binding);
		
		binding = createHttpBinding(definition, serviceMetaSchema.getServiceId());
		binding.setPortType(portType);
		definition.addBinding(binding);

		if (log.isDebugEnabled())
			log.debug("创建service");
		// Must follow the SOAP 1.1 binding, because the port looks up <id>Binding in the
		// definition; the SOAP 1.2 and HTTP bindings get no port.
		Service service = createService(definition, serviceMetaSchema.getServiceId());
		definition.addService(service);

		// With debug logging on, the WSDL is written twice: once to standard output and once to
		// the buffer.
		if (log.isDebugEnabled())
			ww.writeWSDL(definition, System.out);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ww.writeWSDL(definition, baos);
		byte[] wsdl = baos.toByteArray();
		baos.close();
		// The written bytes are decoded with the platform default charset.
		return new String(wsdl);
	}

	/**
	 * Builds <id>PortType with one request-response operation; its input and output messages are
	 * fetched from the definition by QName, so both createMessage results must already be added
	 * for them to resolve.
	 */
	public static PortType createPortType(Definition definition, String serviceId) {
		PortType portType = definition.createPortType();
		String methodName=call_+serviceId;
		String targetNamespace=autoCreateTargetNameSpace( serviceId);
		portType.setQName(new QName(targetNamespace, serviceId+"PortType"));

		Operation op = definition.createOperation();
		op.setExtensionAttribute(new QName("name"), methodName);

		Input input = definition.createInput();
		input.setMessage(definition.getMessage(new QName(targetNamespace, methodName+"Request")));
		// Actions follow urn:<method>Request and urn:<method>Response, e.g. urn:call_OrderRequest
		// for id Order.
		input.setExtensionAttribute(wsaw("Action"), "urn:"+methodName+"Request");

		Output output = definition.createOutput();
		output.setMessage(definition.getMessage(new QName(targetNamespace, methodName+"Response")));
		output.setExtensionAttribute(wsaw("Action"), "urn:"+methodName+"Response");

		op.setInput(input);
		op.setOutput(output);
		portType.addOperation(op);

		// Marks the operation and port type as defined, so the writer emits them as full
		// definitions rather than as references.
		op.setUndefined(false);
		portType.setUndefined(false);

		return portType;
	}

	// isin selects the request message, otherwise the response message is built
	public static Message createMessage(Definition definition, String serviceId, boolean isin) {
		// Each message has one part whose element lies in the target namespace. For id Order,
		// request call_OrderRequest holds part parameters of element call_Order, and response
		// call_OrderResponse holds part returns of element call_OrderResponse. These element names
		// match the global elements that the schema builders declare.
		Message message = definition.createMessage();
		getPrefix( serviceId);
		String targetNamespace=autoCreateTargetNameSpace( serviceId);
String methodName=call_+serviceId;
		Part part = definition.createPart();
		if (isin) {
			part.setName(parameters);
			part.setElementName(new QName(targetNamespace, methodName));
			message.setQName(new QName(targetNamespace, methodName+"Request"));
		} else {
			part.setName(returns);

			part.setElementName(new QName(targetNamespace, methodName+"Response"));
			message.setQName(new QName(targetNamespace, methodName+"Response"));
		}
		message.addPart(part);
		message.setUndefined(false);
		return message;
	}

	/**
	 * Builds <id>HttpBinding: HTTP POST with text/xml MIME bodies whose part names match the
	 * message parts, and an operation location of <id>/call_<id>, e.g. Order/call_Order.
	 */
	public static Binding createHttpBinding(Definition definition, String serviceId) {
		Binding binding = definition.createBinding();
		String targetNamespace=autoCreateTargetNameSpace( serviceId);
		String methodName=call_+serviceId;
		binding.setQName(new QName(targetNamespace, serviceId+"HttpBinding"));

		HTTPBinding httpBindingImpl = new HTTPBindingImpl();
		httpBindingImpl.setVerb("POST");
		binding.addExtensibilityElement((ExtensibilityElement) httpBindingImpl);

		MIMEContent inMimeContent = new MIMEContentImpl();
		inMimeContent.setType("text/xml");
		inMimeContent.setPart(parameters);
		MIMEContent outMimeContent = new MIMEContentImpl();
		outMimeContent.setType("text/xml");
		outMimeContent.setPart(returns);

		BindingInput binput = new BindingInputImpl();
		binput.addExtensibilityElement((ExtensibilityElement) inMimeContent);
		BindingOutput bouput = new BindingOutputImpl();
		bouput.addExtensibilityElement((ExtensibilityElement) outMimeContent);

		BindingOperationImpl boperation = new BindingOperationImpl();
		boperation.setName(methodName);

		HTTPOperation httpOperation = new HTTPOperationImpl();
		httpOperation.setLocationURI(serviceId+"/"+methodName);

		boperation.addExtensibilityElement((ExtensibilityElement) httpOperation);
		boperation.setBindingInput(binput);
		boperation.setBindingOutput(bouput);

		binding.addBindingOperation(boperation);
		binding.setUndefined(false);
		return binding;
	}

	
	/**
	 * The service QName is in the WSDL namespace, not the target namespace; its single port,
	 * <id>HttpSoap11Endpoint, takes the SOAP 1.1 binding looked up by QName, so that binding must
	 * be added first.
	 */
	public static Service createService(Definition definition, String serviceId) {
		Service service = definition.createService();
		service.setQName(wsdl(serviceId));
		String targetNamespace=autoCreateTargetNameSpace( serviceId);

		Port soapport = definition.createPort();
		soapport.setName(serviceId+"HttpSoap11Endpoint");
		soapport.setBinding(definition.getBinding(new QName(targetNamespace, serviceId+"Binding")));
		
		SOAPAddress soapAddress = new SOAPAddressImpl();
		soapAddress.setLocationURI("http://ip:port/"+serviceId);
		soapport.addExtensibilityElement((ExtensibilityElement) soapAddress);
		service.addPort(soapport);
		return service;
	}
	
	/**
	 * Builds <id>12Binding as document/literal SOAP 1.2 over the SOAP HTTP transport; prefix
	 * affects only the soapAction.
	 */
	public static Binding createSOAP12Binding(Definition definition, String serviceId,String prefix) {
		Binding binding = definition.createBinding();
		String targetNamespace=autoCreateTargetNameSpace( serviceId);
		String methodName=call_+serviceId;
		binding.setQName(new QName(targetNamespace, serviceId+"12Binding"));
		
		SOAP12Binding soap12BindingImpl = new SOAP12BindingImpl();
		soap12BindingImpl.setStyle("document");
		soap12BindingImpl.setTransportURI("http://schemas.xmlsoap.org/soap/http");
		binding.addExtensibilityElement((ExtensibilityElement) soap12BindingImpl);
		SOAP12Body inSoap12Body = new SOAP12BodyImpl();
		inSoap12Body.setUse("literal");
		SOAP12Body outSoap12Body = new SOAP12BodyImpl();
		outSoap12Body.setUse("literal");
		
		BindingInput binput = new BindingInputImpl();
		binput.addExtensibilityElement((ExtensibilityElement) inSoap12Body);
		BindingOutput bouput = new BindingOutputImpl();
		bouput.addExtensibilityElement((ExtensibilityElement) outSoap12Body);
		
		BindingOperationImpl boperation = new BindingOperationImpl();
		boperation.setName(methodName);
		
		SOAP12Operation soap12Operation=new SOAP12OperationImpl();
		soap12Operation.setStyle("document");
		// A null prefix gives the bare method name, otherwise prefix:method, e.g. urn and id Order
		// give urn:call_Order.
		soap12Operation.setSoapActionURI(prefix==null?methodName:(prefix + ":" + methodName));
		boperation.addExtensibilityElement(soap12Operation);
		boperation.setBindingInput(binput);
		boperation.setBindingOutput(bouput);
		
		binding.addBindingOperation(boperation);
		binding.setUndefined(false);
		return binding;
	}
	/**
	 * Same structure as createSOAP12Binding but with SOAP 1.1 classes; its QName <id>Binding is
	 * the one createService binds the port to.
	 */
	public static Binding createSOAPBinding(Definition definition, String serviceId,String prefix) {
		Binding binding = definition.createBinding();
		String targetNamespace=autoCreateTargetNameSpace( serviceId);
		String methodName=call_+serviceId;
		binding.setQName(new QName(targetNamespace, serviceId+"Binding"));
		
		SOAPBindingImpl soapBindingImpl = new SOAPBindingImpl();
		soapBindingImpl.setStyle("document");
		
		soapBindingImpl.setTransportURI("http://schemas.xmlsoap.org/soap/http");
		binding.addExtensibilityElement(soapBindingImpl);
		SOAPBodyImpl inSoapBody = new SOAPBodyImpl();
		inSoapBody.setUse("literal");
		SOAPBodyImpl outSoapBody = new SOAPBodyImpl();
		outSoapBody.setUse("literal");
		
		BindingInput binput = new BindingInputImpl();
		binput.addExtensibilityElement(inSoapBody);
		BindingOutput bouput = new BindingOutputImpl();
		bouput.addExtensibilityElement(outSoapBody);
		
		BindingOperationImpl boperation = new BindingOperationImpl();
		boperation.setName(methodName);
		
		SOAPOperation soapOperation=new SOAPOperationImpl();
		soapOperation.setStyle("document");
		soapOperation.setSoapActionURI(prefix==null?methodName:(prefix + ":" + methodName));
		boperation.addExtensibilityElement(soapOperation);
		boperation.setBindingInput(binput);
		boperation.setBindingOutput(bouput);
		
		binding.addBindingOperation(boperation);
		binding.setUndefined(false);
		return binding;
	}

	/**
	 * Same steps as getElementFromStrWithRootElement, but the sequence entries come from the root
	 * complex types found across the master schema and its subs, and each entry is named by its
	 * position.
	 */
	public static Element getElementFromStrWithRootComplexType(
			Definition definition,
			ServiceMetaSchema serviceMetaSchema) throws Exception{
		String w3cPrefix = "xs";
		Schema schema = new Schema(w3cPrefix);
		String methodName=call_+serviceMetaSchema.getServiceId();
		String prefix = getPrefix(serviceMetaSchema.getServiceId());
		String targetNamespace = autoCreateTargetNameSpace(serviceMetaSchema.getServiceId());
		String methodNameRequestType=methodName+"Type";
		String methodNameResponseType=methodName+"ResponseType";
		String in_suffix="_in";
		String out_suffix="_out";
		// Binds the ESB prefix, Constains.esbPrefix plus the id, to the target namespace so the
		// global elements declared below can use that prefix.
		schema.setPrefix_namespace(prefix, targetNamespace).setTargetNameSpace(targetNamespace);
		Sequence methodSequence=schema.createComplexType(methodNameRequestType).createSequence(null);
		Sequence methodResponseSequence=schema.createComplexType(methodNameResponseType).createSequence(null);
		String paraname="parameter";
		String returname="return";
		// When input and output share one schema set, a single import and prefix serve both
		// sequences.
		if(serviceMetaSchema.isIn_is_out()){
			List<org.dom4j.Element> subroots=ConvertUtils.getRootComplexTypes(serviceMetaSchema.getSchemaSet().getMasterSchema(), serviceMetaSchema.getSchemaSet().getSubs());
			schema.createImport(serviceMetaSchema.getSchemaSet().getMasterSchema().attributeValue("targetNamespace"), serviceMetaSchema.getSchemaSet().getMasterName());
			String targetNameSpace=serviceMetaSchema.getSchemaSet().getMasterSchema().attributeValue("targetNamespace");
			String subprefix=serviceMetaSchema.getSchemaSet().getMasterSchema().getNamespaceForURI(targetNameSpace).getPrefix();
			// The imported namespace's prefix is the master schema's own prefix plus the service
			// id, e.g. tns and Order give tnsOrder, or just Order when the master's prefix is
			// null.
			if(subprefix==null)
				subprefix=serviceMetaSchema.getServiceId();
			else
				subprefix=subprefix+serviceMetaSchema.getServiceId();
			schema.setPrefix_namespace(subprefix, targetNameSpace);
			for (int i=0;i<subroots.size();i++) {
				org.dom4j.Element element=subroots.get(i);
				// Entries are named parameter0, parameter1 and so on by index and refer to each
				// root complex type by name under subprefix; in this branch the response sequence
				// reuses the request's names and types.
				methodSequence.createElement(paraname+i, subprefix, element.attributeValue("name"));
				methodResponseSequence.createElement(paraname+i, subprefix, element.attributeValue("name"));
			}
		}else{
			List<org.dom4j.Element> in_subroots=ConvertUtils.getRootComplexTypes(serviceMetaSchema.getInSchemaSet().getMasterSchema(), serviceMetaSchema.getInSchemaSet().getSubs());
			List<org.dom4j.Element> out_subroots=ConvertUtils.getRootComplexTypes(serviceMetaSchema.getOutSchemaSet().getMasterSchema(), serviceMetaSchema.getOutSchemaSet().getSubs());
			schema.createImport(serviceMetaSchema.getInSchemaSet().getMasterSchema().attributeValue("targetNamespace"), serviceMetaSchema.getInSchemaSet().getMasterName());
			schema.createImport(serviceMetaSchema.getOutSchemaSet().getMasterSchema().attributeValue("targetNamespace"), serviceMetaSchema.getOutSchemaSet().getMasterName());
			
			String in_targetNameSpace=serviceMetaSchema.getInSchemaSet().getMasterSchema().attributeValue("targetNamespace");
			String out_targetNameSpace=serviceMetaSchema.getOutSchemaSet().getMasterSchema().attributeValue("targetNamespace");
			String in_subprefix=serviceMetaSchema.getInSchemaSet().getMasterSchema().getNamespaceForURI(in_targetNameSpace).getPrefix();
			// Separate sets get the _in and _out suffixes, so the two imported namespaces receive
			// different prefixes even when both masters use the same one, e.g. tns and Order give
			// tnsOrder_in and tnsOrder_out.
			if(in_subprefix==null)
				in_subprefix=serviceMetaSchema.getServiceId()+in_suffix;
			else
				in_subprefix=in_subprefix+serviceMetaSchema.getServiceId()+in_suffix;
			schema.setPrefix_namespace(in_subprefix, in_targetNameSpace);
			String out_subprefix=serviceMetaSchema.getOutSchemaSet().getMasterSchema().getNamespaceForURI(out_targetNameSpace).getPrefix();
			if(out_subprefix==null)
				out_subprefix=serviceMetaSchema.getServiceId()+out_suffix;
			else
				out_subprefix=out_subprefix+serviceMetaSchema.getServiceId()+out_suffix;
			schema.setPrefix_namespace(out_subprefix, out_targetNameSpace);
			for (int i=0;i<in_subroots.size();i++) {
				org.dom4j.Element element=in_subroots.get(i);
				methodSequence.createElement(paraname+i, in_subprefix, element.attributeValue("name"));
			}
			for (int i=0;i<out_subroots.size();i++) {
				org.dom4j.Element element=out_subroots.get(i);
				// Response entries are named return0, return1 and so on, while request entries
				// keep parameter<i>.
				methodResponseSequence.createElement(returname+i, out_subprefix, element.attributeValue("name"));
			}
		}
		// Declares the global request and response elements, typed by the two complex types; their
		// names match the part elements that createMessage sets.
		schema.createElement(methodName, prefix, methodNameRequestType);
		schema.createElement(methodName+"Response", prefix, methodNameResponseType);
		// Adds both messages to the definition as a side effect; createPortType depends on them
		// being present.
		definition.addMessage(createMessage(definition, serviceMetaSchema.getServiceId(), true));
		definition.addMessage(createMessage(definition, serviceMetaSchema.getServiceId(), false));
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		// The schema text is encoded with the platform default charset and parsed namespace-aware,
		// so prefixed names resolve to DOM namespaces; the parsed root element is returned.
		ByteArrayInputStream bais = new ByteArrayInputStream(schema.toString().getBytes());
		Document doc = builder.parse(bais);
		return doc.getDocumentElement();
	}
	/**
	 * Called by createMetadataWSDL. Builds the request and response complex types, their global
	 * elements and the two messages, then returns the schema as a DOM element; sequence entries
	 * reference the master schema's root elements, and the subs are not consulted.
	 */
	public static Element getElementFromStrWithRootElement(
			Definition definition,
			ServiceMetaSchema serviceMetaSchema) throws Exception{
		String w3cPrefix = "xs";
		Schema schema = new Schema(w3cPrefix);
		String methodName=call_+serviceMetaSchema.getServiceId();
		String prefix = getPrefix(serviceMetaSchema.getServiceId());
		String targetNamespace = autoCreateTargetNameSpace(serviceMetaSchema.getServiceId());
		String methodNameRequestType=methodName+"Type";
		String methodNameResponseType=methodName+"ResponseType";
		String in_suffix="_in";
		String out_suffix="_out";
		schema.setPrefix_namespace(prefix, targetNamespace).setTargetNameSpace(targetNamespace);
		Sequence methodSequence=schema.createComplexType(methodNameRequestType).createSequence(null);
		Sequence methodResponseSequence=schema.createComplexType(methodNameResponseType).createSequence(null);
		String paraname="parameter";
		String returname="return";
		// With a shared schema set, the request and response sequences list the same root elements
		// under one import prefix.
		if(serviceMetaSchema.isIn_is_out()){
			List<org.dom4j.Element> subroots=ConvertUtils.getRootElements(serviceMetaSchema.getSchemaSet().getMasterSchema());
			schema.createImport(serviceMetaSchema.getSchemaSet().getMasterSchema().attributeValue("targetNamespace"), serviceMetaSchema.getSchemaSet().getMasterName());
			String targetNameSpace=serviceMetaSchema.getSchemaSet().getMasterSchema().attributeValue("targetNamespace");
			String subprefix=serviceMetaSchema.getSchemaSet().getMasterSchema().getNamespaceForURI(targetNameSpace).getPrefix();
			if(subprefix==null)
				subprefix=serviceMetaSchema.getServiceId();
			else
				subprefix=subprefix+serviceMetaSchema.getServiceId();
			schema.setPrefix_namespace(subprefix, targetNameSpace);
			for (int i=0;i<subroots.size();i++) {
				org.dom4j.Element element=subroots.get(i);
				// Adds one entry per master root element, identified by that element's name and
				// the imported prefix.
				methodSequence.createElement(element.attributeValue("name"), subprefix);
				methodResponseSequence.createElement(element.attributeValue("name"), subprefix);
			}
		}else{
			// With separate sets, request entries come from the input master under in_subprefix
			// and response entries from the output master under out_subprefix.
			List<org.dom4j.Element> in_subroots=ConvertUtils.getRootElements(serviceMetaSchema.getInSchemaSet().getMasterSchema());
			List<org.dom4j.Element> out_subroots=ConvertUtils.getRootElements(serviceMetaSchema.getOutSchemaSet().getMasterSchema());
			schema.createImport(serviceMetaSchema.getInSchemaSet().getMasterSchema().attributeValue("targetNamespace"), serviceMetaSchema.getInSchemaSet().getMasterName());
			schema.createImport(serviceMetaSchema.getOutSchemaSet().getMasterSchema().attributeValue("targetNamespace"), serviceMetaSchema.getOutSchemaSet().getMasterName());
			
			String in_targetNameSpace=serviceMetaSchema.getInSchemaSet().getMasterSchema().attributeValue("targetNamespace");
			String out_targetNameSpace=serviceMetaSchema.getOutSchemaSet().getMasterSchema().attributeValue("targetNamespace");
			String in_subprefix=serviceMetaSchema.getInSchemaSet().getMasterSchema().getNamespaceForURI(in_targetNameSpace).getPrefix();
			if(in_subprefix==null)
				in_subprefix=serviceMetaSchema.getServiceId()+in_suffix;
			else
				in_subprefix=in_subprefix+serviceMetaSchema.getServiceId()+in_suffix;
			schema.setPrefix_namespace(in_subprefix, in_targetNameSpace);
			String out_subprefix=serviceMetaSchema.getOutSchemaSet().getMasterSchema().getNamespaceForURI(out_targetNameSpace).getPrefix();
			if(out_subprefix==null)
				out_subprefix=serviceMetaSchema.getServiceId()+out_suffix;
			else
				out_subprefix=out_subprefix+serviceMetaSchema.getServiceId()+out_suffix;
			schema.setPrefix_namespace(out_subprefix, out_targetNameSpace);
			for (int i=0;i<in_subroots.size();i++) {
				org.dom4j.Element element=in_subroots.get(i);
				methodSequence.createElement(element.attributeValue("name"), in_subprefix);
			}
			for (int i=0;i<out_subroots.size();i++) {
				org.dom4j.Element element=out_subroots.get(i);
				methodResponseSequence.createElement(element.attributeValue("name"), out_subprefix);
			}
		}
		schema.createElement(methodName, prefix, methodNameRequestType);
		schema.createElement(methodName+"Response", prefix, methodNameResponseType);
		definition.addMessage(createMessage(definition, serviceMetaSchema.getServiceId(), true));
		definition.addMessage(createMessage(definition, serviceMetaSchema.getServiceId(), false));
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		ByteArrayInputStream bais = new ByteArrayInputStream(schema.toString().getBytes());
		Document doc = builder.parse(bais);
		return doc.getDocumentElement();
	}

	/**
	 * Schema prefix for a service: Constains.esbPrefix followed by the id; the empty string forces
	 * string concatenation.
	 */
	public static String getPrefix(String serviceId) {
		return Constains.esbPrefix+""+serviceId;
	}

	/**
	 * Unqualified name with no namespace, for plain attributes.
	 */
	public static QName attrq(String attrname) {
		return new QName(attrname);
	}

	/**
	 * Qualifies a local name in the WSDL 1.1 namespace, e.g. the wsdl:name attribute and the
	 * service QName.
	 */
	public static QName wsdl(String LocalPart) {
		return new QName("http://schemas.xmlsoap.org/wsdl/", LocalPart);
	}

	/**
	 * Same namespace as the single-argument form, with an explicit prefix carried in the QName.
	 */
	public static QName wsdl(String LocalPart, String prefix) {
		return new QName("http://schemas.xmlsoap.org/wsdl/", LocalPart, prefix);
	}

	/**
	 * Qualifies names in the WS-Addressing WSDL namespace, used for the Action attribute on
	 * operation inputs and outputs.
	 */
	public static QName wsaw(String LocalPart) {
		return new QName("http://www.w3.org/2006/05/addressing/wsdl", LocalPart);
	}
	
	/**
	 * Lower-cases the id, so ids that differ only in case share a target namespace, e.g. Order and
	 * ORDER both give Constains.esbTargetNameSpace followed by order; a null id throws
	 * NullPointerException.
	 */
	public static String autoCreateTargetNameSpace(String porttypename){
		return Constains.esbTargetNameSpace + porttypename.toLowerCase();
	}
}
