/*
 * Generates WSDL text that imports one or more existing WSDL files and exposes their operations
 * under generated names, namespaces and endpoint ports. The single-file createMetadataWSDL reads
 * one file, declares namespaces and an import, and adds a service whose ports point at the
 * imported file's binding. The list and varargs overloads read each distinct file once and
 * register its namespace and import. They then merge every imported operation into one port type
 * and one SOAP 1.1 binding through createPortTypeAndBinding, and only after that add a three-port
 * service whose ports look the merged binding up by name. The getUnitName overloads and
 * autoCreateTargetNameSpace derive the generated names and namespace that all of these steps
 * share.
 */
package com.dc.esb.container.protocol.ws.server.utils;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.ibm.wsdl.BindingInputImpl;
import com.ibm.wsdl.BindingOperationImpl;
import com.ibm.wsdl.BindingOutputImpl;
import com.ibm.wsdl.extensions.http.HTTPAddressImpl;
import com.ibm.wsdl.extensions.soap.SOAPAddressImpl;
import com.ibm.wsdl.extensions.soap.SOAPBindingImpl;
import com.ibm.wsdl.extensions.soap.SOAPBodyImpl;
import com.ibm.wsdl.extensions.soap.SOAPOperationImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12AddressImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12OperationImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;

/**
 * All members are static and no mutable state is kept between calls, so each build works only on
 * the Definition objects passed through its own call chain.
 */
public class SOAPMetadataWSDLHelper {

    /**
     * Every use is wrapped in isDebugEnabled, so the serialized WSDL is only rendered into the log
     * when debug output is on.
     */
    private final static transient MyLog log = MyLogHelper.getFactory().getLog(SOAPMetadataWSDLHelper.class);

    private static final String call_ = "call_";
    private static final String parameters = "parameters";
    private static final String returns = "returns";

    /**
     * Each prefix below is paired with the URI declared a few lines later, and both builders
     * register every pair on the new definition; wsdlurl also qualifies the name attribute and the
     * service QName built by wsdl(...).
     */
    private static final String wsdl = "wsdl";
    private static final String mime = "mime";
    private static final String soap12 = "soap12";
    private static final String wsaw = "wsaw";
    private static final String xs = "xs";
    private static final String soap = "soap";
    private static final String wsdlurl = "http://schemas.xmlsoap.org/wsdl/";
    private static final String mimeurl = "http://schemas.xmlsoap.org/wsdl/mime/";
    private static final String soap12url = "http://schemas.xmlsoap.org/wsdl/soap12/";
    private static final String wsawurl = "http://www.w3.org/2006/05/addressing/wsdl";
    private static final String xsurl = "http://www.w3.org/2001/XMLSchema";
    private static final String soapurl = "http://schemas.xmlsoap.org/wsdl/soap/";
    private static final String http = "http";
    private static final String httpurl_ = "http://schemas.xmlsoap.org/wsdl/http/";
    /**
     * Leading text of the combined name that getUnitName builds from two or more service ids.
     */
    private static final String AutoCreate = "AutoCreate";


    /**
     * Prepended by getUnitName when a single id is all digits, for example "123" becomes "Ws123".
     */
    private static final String serviceprefix = "Ws";

    /**
     * Builds a wrapper WSDL for one service id and one file and returns it as text. The new
     * definition carries serviceId as its wsdl name attribute, its target namespace comes from
     * autoCreateTargetNameSpace(serviceId), and it imports the file and adds a service pointing at
     * a binding in that file. It defines no port type or binding of its own. Read and write
     * failures are thrown to the caller.
     */
    public static String createMetadataWSDL(String serviceId, File wsdlPath, String httpurl, String jmsurl) throws Exception {
        WSDLReader newWSDLReader = WSDLFactory.newInstance().newWSDLReader();
        boolean wsdlVerbose = false;
        String value = System.getProperty("javax.wsdl.verbose");
        // Verbose reading is on only when the property, trimmed, equals "true" ignoring case; a
        // missing property leaves it off.
        wsdlVerbose = value != null && value.trim().equalsIgnoreCase("true");
        newWSDLReader.setFeature("javax.wsdl.verbose", wsdlVerbose);
        // The registry is set before readWSDL so it is in effect while the file's extensibility
        // elements are parsed.
        newWSDLReader.setExtensionRegistry(new MyExtensionRegistry());

        Definition importDefinition = newWSDLReader.readWSDL(wsdlPath.getAbsolutePath());

        WSDLFactory wf = WSDLFactory.newInstance();
        WSDLWriter ww = wf.newWSDLWriter();
        Definition definition = wf.newDefinition();

        // 设置name
        definition.setExtensionAttribute(wsdl("name"), serviceId);

        // 添加命名空间
        if (log.isDebugEnabled()) {
            log.debug("添加命名空间");
        }
        definition.addNamespace(wsdl, wsdlurl);
        definition.addNamespace(mime, mimeurl);
        definition.addNamespace(soap12, soap12url);
        definition.addNamespace(wsaw, wsawurl);
        definition.addNamespace(xs, xsurl);
        definition.addNamespace(soap, soapurl);
        String targetNamespace = autoCreateTargetNameSpace(serviceId);
        // The imported namespace is declared under the file's own prefix only when it differs from
        // the generated one; when they are equal, the serviceId prefix added next already covers
        // it.
        if (!targetNamespace.equals(importDefinition.getTargetNamespace())) {
            definition.addNamespace(importDefinition.getPrefix(importDefinition.getTargetNamespace()), importDefinition.getTargetNamespace());
        }
        definition.addNamespace(serviceId, targetNamespace);
        definition.addNamespace(http, httpurl_);
        if (log.isDebugEnabled()) {
            log.debug("设置本命名空间");
        }
        definition.setTargetNamespace(targetNamespace);

        // 创建import
        if (log.isDebugEnabled()) {
            log.debug("创建import");
        }
        // The import location is the bare file name, not the absolute path, so the imported file
        // has to be resolvable relative to where the generated WSDL is served.
        Import wsdlimport = createImport(definition, importDefinition, wsdlPath.getName());
        definition.addImport(wsdlimport);

        // 创建service↓
        if (log.isDebugEnabled()) {
            log.debug("创建service");
        }
        Service service = createService(definition, serviceId, importDefinition, httpurl, jmsurl);
        definition.addService(service);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ww.writeWSDL(definition, baos);
        // This local shadows the static field named wsdl for the rest of the method; that field is
        // not used again here.
        byte[] wsdl = baos.toByteArray();
        baos.close();
        // The bytes are decoded with the platform default charset.
        String wsdlStr = new String(wsdl);
        if (log.isDebugEnabled()) {
            log.debug(wsdlStr);
        }
        return wsdlStr;
    }

    /**
     * Pairs importWSDLPaths[i] with serviceIds[i] and delegates to the list overload. It returns
     * null when either array is null or no id is given. The lists are fixed-size views over the
     * caller's arrays.
     */
    public static String createMetadataWSDL(String httpurl,String jmsurl,File[] importWSDLPaths,String... serviceIds) throws Exception {
        if(importWSDLPaths==null||serviceIds==null){
            return null;
        }
        if(serviceIds.length<1){
            return null;
        }
        List<String> serivceIdls = Arrays.asList(serviceIds);
        List<File> importWSDLPathls = Arrays.asList(importWSDLPaths);
        return SOAPMetadataWSDLHelper.createMetadataWSDL(serivceIdls,importWSDLPathls,httpurl,jmsurl);
    }

    /**
     * Builds one WSDL for several services and returns it as text. Ids and files are paired by
     * index, so wsdlPaths needs at least as many entries as serviceIds. The steps must run in this
     * order: namespaces, then imports, then the merged port type and binding, then the service.
     * The service ports find the binding by a QName that only exists after
     * createPortTypeAndBinding has run.
     */
    public static String createMetadataWSDL(List<String> serviceIds, List<File> wsdlPaths, String httpurl, String jmsurl) throws Exception {
        List<String> paths = new ArrayList<String>();
        // Keys are the parsed imported definitions. Iterating this HashMap, not the input order,
        // decides the order in which operations are merged later.
        HashMap<javax.wsdl.Definition, String> path_definition_s = new HashMap<javax.wsdl.Definition, String>();
        HashMap<String, String> serviceId_path_s = new HashMap<String, String>();

        WSDLFactory wf = WSDLFactory.newInstance();
        WSDLWriter ww = wf.newWSDLWriter();
        Definition definition = wf.newDefinition();
        definition.setExtensionRegistry(new MyExtensionRegistry());

        String newServiceId = null;
        // For example, ["order"] gives "Order", and ["ab","cd"] gives "AutoCreatea1b1c1d1".
        newServiceId = getUnitName(serviceIds);
        definition.setExtensionAttribute(wsdl("name"), newServiceId);
        // 添加命名空间
        if (log.isDebugEnabled()) {
            log.debug("添加命名空间");
        }
        definition.addNamespace(wsdl, wsdlurl);
        definition.addNamespace(mime, mimeurl);
        definition.addNamespace(soap12, soap12url);
        definition.addNamespace(wsaw, wsawurl);
        definition.addNamespace(xs, xsurl);
        definition.addNamespace(soap, soapurl);
        String targetNamespace = autoCreateTargetNameSpace(newServiceId);
        definition.addNamespace(newServiceId, targetNamespace);
        definition.addNamespace(http, httpurl_);
        if (log.isDebugEnabled()) {
            log.debug("设置本命名空间");
        }
        definition.setTargetNamespace(targetNamespace);

        for (int i = 0; i < serviceIds.size(); i++) {
            String serviceId = serviceIds.get(i);
            File wsdlPath = wsdlPaths.get(i);
            // Recorded for every pair, even for a repeated path. The later id for the same file
            // overwrites the earlier one.
            serviceId_path_s.put(wsdlPath.getAbsolutePath(), serviceId);
            // A file named twice is parsed and imported only once.
            if (paths.contains(wsdlPath.getAbsolutePath())) continue;
            paths.add(wsdlPath.getAbsolutePath());
            WSDLReader newWSDLReader = WSDLFactory.newInstance().newWSDLReader();
            newWSDLReader.setExtensionRegistry(new MyExtensionRegistry());
            Definition importDefinition = newWSDLReader.readWSDL(wsdlPath.getAbsolutePath());

            // 添加命名空间
            if (!targetNamespace.equals(importDefinition.getTargetNamespace())) {
                addNameSpace(definition, importDefinition.getPrefix(importDefinition.getTargetNamespace()), importDefinition.getTargetNamespace());
            }
            path_definition_s.put(importDefinition, wsdlPath.getAbsolutePath());
            // 创建import
            if (log.isDebugEnabled()) {
                log.debug("创建import");
            }
            // Only the first port type found in the file is checked. A file with no port types
            // makes next() throw NoSuchElementException.
            PortType pt = (PortType) importDefinition.getPortTypes().values().iterator().next();
            // With several operations, the imported namespace is added again under a unique
            // prefix. With one or none, the serviceId prefix is bound to it and the definition's
            // target namespace is switched to it. createPortTypeAndBinding and createService then
            // name the merged elements in the last such file's namespace.
            if (pt.getOperations().size() > 1) {
                addNameSpace(definition, importDefinition.getPrefix(importDefinition.getTargetNamespace()), importDefinition.getTargetNamespace());
            } else {
                definition.addNamespace(serviceId, importDefinition.getTargetNamespace());
                definition.setTargetNamespace(importDefinition.getTargetNamespace());
            }

            Import wsdlimport = createImport(definition, importDefinition, wsdlPath.getName());
            definition.addImport(wsdlimport);

        }
        if(log.isDebugEnabled()){
            log.debug("创建portType");
        }
        // 创建porttype和binding
        createPortTypeAndBinding(definition, path_definition_s, serviceId_path_s, newServiceId);

        if(log.isDebugEnabled()){
            log.debug("创建service");
        }
        // 创建service↓
        Service service = createService(definition, newServiceId, httpurl, jmsurl);
        definition.addService(service);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ww.writeWSDL(definition, baos);
        byte[] wsdl = baos.toByteArray();
        baos.close();
        String wsdlStr = new String(wsdl);
        if(log.isDebugEnabled()){
            log.debug(wsdlStr);
        }
        return wsdlStr;
    }

    /**
     * Adds a namespace without replacing an existing prefix. When the prefix is taken, "_1" is
     * appended until the name is free; the counter never grows, so "tns" becomes "tns_1", then
     * "tns_1_1". A null map or a free prefix is used as given.
     */
    private static void addNameSpace(javax.wsdl.Definition def, String prefix, String nameSpace) {
        Map namespaces = def.getNamespaces();
        if (namespaces != null && namespaces.containsKey(prefix)) {
            int ii = 1;
            while (true) {
                prefix += ("_" + ii);
                if (namespaces.containsKey(prefix)) {

                } else {
                    break;
                }
            }
        }
        def.addNamespace(prefix, nameSpace);
    }


    /**
     * The import's namespace is the imported file's target namespace and its location is wsdlName.
     * The first port type is fetched, so a file without any makes next() throw.
     */
    private static Import createImport(Definition definition, Definition importDefinition, String wsdlName) {
        PortType pt = (PortType) importDefinition.getPortTypes().values().iterator().next();
        Import wsdlimport = definition.createImport();
        wsdlimport.setNamespaceURI(importDefinition.getTargetNamespace());
        wsdlimport.setLocationURI(wsdlName);
        return wsdlimport;
    }

    /**
     * Builds the service for the single-file flow. It adds a SOAP 1.1 address port for httpurl and
     * another for jmsurl, each only when that URL is non-null and non-empty, so with neither the
     * service has no ports. Both ports reference a binding in the imported definition.
     */
    public static Service createService(Definition definition, String serviceId, Definition importDefinition, String httpurl, String jmsurl) {
        Service service = definition.createService();
        service.setQName(wsdl(serviceId));
        String targetNamespace = autoCreateTargetNameSpace(serviceId);

        if (httpurl != null && !"".equals(httpurl)) {
            Port soapport = definition.createPort();
            soapport.setName(serviceId + "HttpSoapEndpoint");
            // Looks for serviceId+"Binding" in the generated namespace. For example, "Abc" looks
            // up QName(prefix+"abc", "AbcBinding"); otherwise the first binding of the file is
            // used, or null when it has none.
            Binding importbinding = importDefinition.getBinding(new QName(targetNamespace, serviceId + "Binding"));
            if (importbinding == null && importDefinition.getBindings().values().size() > 0) {
                importbinding = (Binding) importDefinition.getBindings().values().iterator().next();
            }
            soapport.setBinding(importbinding);
            SOAPAddress soapaddress = new SOAPAddressImpl();
            soapaddress.setLocationURI(httpurl);
            soapport.addExtensibilityElement((ExtensibilityElement) soapaddress);
            service.addPort(soapport);
        }
        if (jmsurl != null && !"".equals(jmsurl)) {
            Port soapport = definition.createPort();
            soapport.setName(serviceId + "JMSSoapEndpoint");
            Binding importbinding = importDefinition.getBinding(new QName(targetNamespace, serviceId + "Binding"));
            // Unlike the HTTP branch, the fallback does not check the count, so an imported file
            // with no bindings makes next() throw NoSuchElementException.
            if (importbinding == null) {
                importbinding = (Binding) importDefinition.getBindings().values().iterator().next();
            }
            soapport.setBinding(importbinding);
            SOAPAddress soapaddress = new SOAPAddressImpl();
            soapaddress.setLocationURI(jmsurl);
            soapport.addExtensibilityElement((ExtensibilityElement) soapaddress);
            service.addPort(soapport);
        }
        return service;
    }

    /**
     * Merges every imported port type into one port type newServiceId+"PortType" and one SOAP 1.1
     * document-style binding newServiceId+"Binding" over HTTP transport, then adds both to the
     * definition. When either map is null it returns without adding anything. The imported
     * Operation and BindingOperation objects are reused by reference, not copied.
     */
    public static void createPortTypeAndBinding(Definition definition, HashMap<javax.wsdl.Definition, String> path_definition_s, HashMap<String, String> serviceId_path_s, String newServiceId) {
        PortType portType = definition.createPortType();
        Binding binding = definition.createBinding();
        if (path_definition_s == null || serviceId_path_s == null) {
            return;
        }
        String targetNamespace = definition.getTargetNamespace();
        // The target namespace may already have been switched to an imported file's namespace by
        // the caller; the generated one is only used when it is empty.
        if (targetNamespace == null || "".equals(targetNamespace)) {
            targetNamespace = autoCreateTargetNameSpace(newServiceId);
        }
        portType.setQName(new QName(targetNamespace, newServiceId + "PortType"));
        binding.setQName(new QName(targetNamespace, newServiceId + "Binding"));
        SOAPBindingImpl soapBindingImpl = new SOAPBindingImpl();
        soapBindingImpl.setStyle("document");
        soapBindingImpl.setTransportURI("http://schemas.xmlsoap.org/soap/http");
        binding.addExtensibilityElement((ExtensibilityElement) soapBindingImpl);

        for (Map.Entry<javax.wsdl.Definition, String> entry : path_definition_s.entrySet()) {
            javax.wsdl.Definition importDefinition = entry.getKey();
            String ServiceId = serviceId_path_s.get(entry.getValue());
            Iterator subporttype = importDefinition.getPortTypes().values().iterator();
            while (subporttype.hasNext()) {
                PortType subPortType = (PortType) subporttype.next();
                List<Operation> operations = subPortType.getOperations();
                for (Operation op : operations) {
                    portType.addOperation(op);
                }
                // Each port type needs a binding in the same file; otherwise b is null and the
                // next line throws NullPointerException.
                Binding b = getBindingByPortType(importDefinition, subPortType);
                List<BindingOperation> bops = b.getBindingOperations();
                for (BindingOperation bop : bops) {
                    // Binding operations with neither a SOAP 1.1 nor a SOAP 1.2 operation element
                    // are left out of the merged binding.
                    String optype = getSOAPOperation(bop.getExtensibilityElements());
                    if ("SOAPOperation".equals(optype)) {
                        binding.addBindingOperation(bop);
                    } else if ("SOAP12Operation".equals(optype)) {
                        // SOAP 1.2 operations are converted to SOAP 1.1 document/literal operations
                        SOAP12Operation soap12operation = (SOAP12Operation) bop.getExtensibilityElements().get(0);
                        SOAPOperation soapoperation = new SOAPOperationImpl();
                        SOAPBodyImpl inbody = new SOAPBodyImpl();
                        inbody.setUse("literal");
                        SOAPBodyImpl outbody = new SOAPBodyImpl();
                        outbody.setUse("literal");
                        BindingInput binput = new BindingInputImpl();
                        binput.addExtensibilityElement(inbody);
                        BindingOutput bouput = new BindingOutputImpl();
                        bouput.addExtensibilityElement(outbody);
                        BindingOperationImpl boperation = new BindingOperationImpl();
                        // The rebuilt operation keeps only the name and the soapAction. Input and
                        // output each get just a literal body, and the original input and output
                        // elements are not copied.
                        boperation.setName(bop.getName());
                        boperation.setBindingInput(binput);
                        boperation.setBindingOutput(bouput);
                        soapoperation.setStyle("document");
                        soapoperation.setSoapActionURI(soap12operation.getSoapActionURI());
                        boperation.addExtensibilityElement(soapoperation);
                        binding.addBindingOperation(boperation);
                    }
                }
            }

        }
        // Both are marked as defined before they are added, and the binding then references the
        // merged port type.
        portType.setUndefined(false);
        binding.setUndefined(false);
        definition.addPortType(portType);
        binding.setPortType(portType);
        definition.addBinding(binding);
    }

    /**
     * Returns "SOAPOperation" or "SOAP12Operation" for the first element that is one of those
     * concrete WSDL4J implementation classes, or null for an empty list or no match. Other
     * implementations of the same interfaces are not recognised.
     */
    public static String getSOAPOperation(List es) {
        for (Object o : es) {
            if (o instanceof SOAPOperationImpl) {
                return "SOAPOperation";
            } else if (o instanceof SOAP12OperationImpl) {
                return "SOAP12Operation";
            }
        }
        return null;
    }

    /**
     * Returns the first binding whose port type equals the given one, or null when none matches. A
     * binding with no port type makes the equals call throw.
     */
    public static Binding getBindingByPortType(Definition definition, PortType portType) {
        Iterator<Binding> bindings = definition.getBindings().values().iterator();
        while (bindings.hasNext()) {
            Binding b = bindings.next();
            if (b.getPortType().equals(portType)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Collects every operation of every binding, including imported ones via getAllBindings, into
     * one binding named newServiceId+"12Binding". The operations are copied unchanged and the
     * binding is not added to the definition. With a null map it returns an empty, unnamed
     * binding.
     */
    public static Binding createSOAP12Binding(Definition definition, HashMap<javax.wsdl.Definition, String> path_definition_s, HashMap<String, String> serviceId_path_s, String newServiceId) {
        Binding binding = definition.createBinding();
        if (path_definition_s == null || serviceId_path_s == null) {
            return binding;
        }
        String targetNamespace = autoCreateTargetNameSpace(newServiceId);
        binding.setQName(new QName(targetNamespace, newServiceId + "12Binding"));
        for (Map.Entry<javax.wsdl.Definition, String> entry : path_definition_s.entrySet()) {
            javax.wsdl.Definition importDefinition = entry.getKey();
            String ServiceId = serviceId_path_s.get(entry.getValue());
            Iterator<Binding> bindings = importDefinition.getAllBindings().values().iterator();
            while (bindings.hasNext()) {
                Binding b = bindings.next();
                List<BindingOperation> bops = b.getBindingOperations();
                for (BindingOperation bop : bops) {
                    binding.addBindingOperation(bop);
                }
            }
        }
        return binding;
    }

    /**
     * Same collection as createSOAP12Binding, but named newServiceId+"HttpBinding". The binding is
     * not added to the definition.
     */
    public static Binding createSOAPBinding(Definition definition, HashMap<javax.wsdl.Definition, String> path_definition_s, HashMap<String, String> serviceId_path_s, String newServiceId) {
        Binding binding = definition.createBinding();
        if (path_definition_s == null || serviceId_path_s == null) {
            return binding;
        }
        String targetNamespace = autoCreateTargetNameSpace(newServiceId);
        binding.setQName(new QName(targetNamespace, newServiceId + "HttpBinding"));
        for (Map.Entry<javax.wsdl.Definition, String> entry : path_definition_s.entrySet()) {
            javax.wsdl.Definition importDefinition = entry.getKey();
            String ServiceId = serviceId_path_s.get(entry.getValue());
            Iterator<Binding> bindings = importDefinition.getAllBindings().values().iterator();
            while (bindings.hasNext()) {
                Binding b = bindings.next();
                List<BindingOperation> bops = b.getBindingOperations();
                for (BindingOperation bop : bops) {
                    binding.addBindingOperation(bop);
                }
            }
        }
        return binding;
    }

    /**
     * Produces the same QName and content as createSOAPBinding, so adding both results to one
     * definition would give two bindings with one name.
     */
    public static Binding createHttpBinding(Definition definition, HashMap<javax.wsdl.Definition, String> path_definition_s, HashMap<String, String> serviceId_path_s, String newServiceId) {
        Binding binding = definition.createBinding();
        if (path_definition_s == null || serviceId_path_s == null) {
            return binding;
        }
        String targetNamespace = autoCreateTargetNameSpace(newServiceId);
        binding.setQName(new QName(targetNamespace, newServiceId + "HttpBinding"));
        for (Map.Entry<javax.wsdl.Definition, String> entry : path_definition_s.entrySet()) {
            javax.wsdl.Definition importDefinition = entry.getKey();
            String ServiceId = serviceId_path_s.get(entry.getValue());
            Iterator<Binding> bindings = importDefinition.getAllBindings().values().iterator();
            while (bindings.hasNext()) {
                Binding b = bindings.next();
                List<BindingOperation> bops = b.getBindingOperations();
                for (BindingOperation bop : bops) {
                    binding.addBindingOperation(bop);
                }
            }
        }
        return binding;
    }

    /**
     * Builds the merged-flow service with three ports: SOAP 1.1 address, SOAP 1.2 address and HTTP
     * address. All three reference the merged newServiceId+"Binding" from the definition's target
     * namespace. They are added even when httpurl is null.
     */
    public static Service createService(Definition definition, String newServiceId, String httpurl, String jmsurl) {
        Service service = definition.createService();
        String targetNamespace = definition.getTargetNamespace();
        if (targetNamespace == null || "".equals(targetNamespace)) {
            targetNamespace = autoCreateTargetNameSpace(newServiceId);
        }
        Port soapport = definition.createPort();
        soapport.setName(newServiceId + "HttpSoap11Endpoint");
        soapport.setBinding(definition.getBinding(new QName(targetNamespace, newServiceId + "Binding")));
        SOAPAddress soapaddress = new SOAPAddressImpl();
        soapaddress.setLocationURI(httpurl);
        soapport.addExtensibilityElement((ExtensibilityElement) soapaddress);
        service.addPort(soapport);

        Port soap12port = definition.createPort();
        soap12port.setName(newServiceId + "HttpSoap12Endpoint");
        soap12port.setBinding(definition.getBinding(new QName(targetNamespace, newServiceId + "Binding")));
        SOAP12Address soap12address = new SOAP12AddressImpl();
        soap12address.setLocationURI(httpurl);
        soap12port.addExtensibilityElement((ExtensibilityElement) soap12address);
        service.addPort(soap12port);

        Port soahttppport = definition.createPort();
        soahttppport.setName(newServiceId + "HttpSoapHttpEndpoint");
        soahttppport.setBinding(definition.getBinding(new QName(targetNamespace, newServiceId + "Binding")));
        HTTPAddressImpl impl = new HTTPAddressImpl();
        // The HTTP port points at jmsurl when it is non-empty and falls back to httpurl otherwise.
        if (jmsurl == null || "".equals(jmsurl.toString())) {
            ((HTTPAddress) impl).setLocationURI(httpurl);
        } else {
            ((HTTPAddress) impl).setLocationURI(jmsurl);
        }
        soahttppport.addExtensibilityElement((ExtensibilityElement) impl);
        service.addPort(soahttppport);

        // The service name is set last and lies in the WSDL namespace, not the target namespace.
        service.setQName(wsdl(newServiceId));
        return service;
    }


    public static String getPrefix(String m_serviceID) {
        // Concatenates the Constains.esbPrefix constant and the id unchanged.
        return Constains.esbPrefix + m_serviceID;
    }

    public static QName attrq(String attrname) {
        // Builds a QName with no namespace, as unqualified attribute names use.
        return new QName(attrname);
    }

    public static QName wsdl(String LocalPart) {
        return new QName(wsdlurl, LocalPart);
    }

    public static QName wsaw(String LocalPart) {
        return new QName(wsawurl, LocalPart);
    }

    public static String autoCreateTargetNameSpace(String porttypename) {
        // The name is lowercased before appending, so "Abc" and "abc" share a namespace. A null
        // name throws NullPointerException.
        return Constains.esbTargetNameSpace + porttypename.toLowerCase();
    }


    /**
     * Null or empty gives null. An all-digit id gets the "Ws" prefix, for example "0101" gives
     * "Ws0101". A one-character id is uppercased, and any other id has only its first character
     * uppercased, for example "order" gives "Order".
     */
    public static String getUnitName(String serviceids) {
        String autoPortTypeName = null;
        if (serviceids == null || "".equals(serviceids)) {
        } else {
            if (serviceids.matches("\\d+")) {
                autoPortTypeName = serviceprefix + serviceids;
            } else {
                if (serviceids.length() == 1) {
                    autoPortTypeName = serviceids.toUpperCase();
                } else {
                    autoPortTypeName = serviceids.substring(0, 1).toUpperCase() + serviceids.substring(1);
                }
            }
        }
        return autoPortTypeName;
    }

    /**
     * Builds a combined name from several service ids: "AutoCreate" followed by
     * each distinct character of the ids (sorted) and its number of occurrences.
     */
    public static String getUnitName(List<String> serviceids) {
        String autoPortTypeName = null;
        if (serviceids == null || serviceids.isEmpty()) {
            return null;
        } else {
            // Sorting this copy keeps the caller's list, possibly a fixed-size Arrays.asList view,
            // unchanged.
            List<String> serviceids_new = new ArrayList<String>();
            for (String id : serviceids) {
                serviceids_new.add(id);
            }

            // One id is named like a plain id, so ["order"] gives "Order" with no AutoCreate
            // prefix.
            if (serviceids.size() == 1) return getUnitName(serviceids.get(0));
            StringBuffer result = new StringBuffer();
            result.append(AutoCreate);
            Collections.sort(serviceids_new);
            String s = null;
            LinkedHashMap<String, Integer> cc = new LinkedHashMap<String, Integer>();
            // Only character counts matter, not which id they come from. ["ab","ab"] and
            // ["aa","bb"] both give "AutoCreatea2b2". A null id makes the earlier sort throw.
            for (int i = 0; i < serviceids_new.size(); i++) {
                s = serviceids_new.get(i);
                for (int j = 0; j < s.length(); j++) {
                    String cha = s.charAt(j) + "";
                    if (!cc.containsKey(cha)) {
                        cc.put(cha, 1);
                    } else {
                        int n = cc.get(cha) + 1;
                        cc.put(cha, n);
                    }
                }
            }
            List<String> ss = new ArrayList<String>();
            Iterator<Map.Entry<String, Integer>> ii = cc.entrySet().iterator();
            while (ii.hasNext()) {
                Map.Entry<String, Integer> entry = ii.next();
                ss.add(entry.getKey());
            }
            // Characters sort by UTF-16 order, so digits precede uppercase letters, which precede
            // lowercase: ["b1","A"] gives "AutoCreate11A1b1".
            Collections.sort(ss);
            for (int i = 0; i < ss.size(); i++) {
                String k = ss.get(i);
                result.append(k).append(cc.get(k));
            }
            autoPortTypeName = result.toString();

        }
        return autoPortTypeName;
    }

    /**
     * Same naming as the List overload. An empty array, unlike an empty list, passes the length
     * check and yields just "AutoCreate".
     */
    public static String getUnitName(String[] serviceids) {

        String autoPortTypeName = null;
        if (serviceids == null) {
            return null;
        } else {
            String[] serviceids_new = new String[serviceids.length];
            // Arrays.sort then orders this copy and leaves the caller's array unchanged.
            System.arraycopy(serviceids, 0, serviceids_new, 0, serviceids.length);

            if (serviceids.length == 1) return getUnitName(serviceids[0]);
            StringBuffer result = new StringBuffer();
            result.append(AutoCreate);
            Arrays.sort(serviceids_new);
            String s = null;
            LinkedHashMap<String, Integer> cc = new LinkedHashMap<String, Integer>();
            for (int i = 0; i < serviceids_new.length; i++) {
                s = serviceids_new[i];
                for (int j = 0; j < s.length(); j++) {
                    String cha = s.charAt(j) + "";
                    if (!cc.containsKey(cha)) {
                        cc.put(cha, 1);
                    } else {
                        int n = cc.get(cha) + 1;
                        cc.put(cha, n);
                    }
                }
            }
            List<String> ss = new ArrayList<String>();
            Iterator<Map.Entry<String, Integer>> ii = cc.entrySet().iterator();
            while (ii.hasNext()) {
                Map.Entry<String, Integer> entry = ii.next();
                ss.add(entry.getKey());
            }
            Collections.sort(ss);
            for (int i = 0; i < ss.size(); i++) {
                String k = ss.get(i);
                result.append(k).append(cc.get(k));
            }
            autoPortTypeName = result.toString();

        }
        return autoPortTypeName;
    }

}
