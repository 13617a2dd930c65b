/*
 * Gathers string constants for the web-service generation and publishing code: command-line flags,
 * ${...} placeholder tokens, file and directory names, WSDL namespace URIs and naming suffixes.
 * Every field is public static but not final, so an assignment anywhere changes the value for all
 * readers of this class.
 */
package com.dc.esb.container.protocol.ws.server.utils;

import java.io.File;

public class Constains {

    /**
     * The values of targetDirectory, GenerateSDO and DynamicSDO begin with '-', as command-line
     * options do.
     */
    public static String targetDirectory = "-targetDirectory";

    public static String GenerateSDO = "-generateSDO";

    public static String DynamicSDO = "-dynamicSDO";

    public static String WebServiceTemplete = "JavaWebServiceTemplete";

    public static String temppackage = "temp";

    public static String MANIFEST_Name = "MANIFEST.MF";

    public static String packagename = "${packagename}";

    public static String temp = "tempwsdl";

    public static String target = "targetwsdl";

    public static String java = ".java";

    public static String clazz = ".class";

    public static String targetpath = "targetpath";

    public static String firstsubpackage = "firstsubpackage";

    public static String deployapth = "deployapth";

    public static String classname = "classname";

    public static String methodimplemention = "${methodimplemention}";

    public static String _abstract = "abstract";

    public static String classes = "wsdlclasses";

    public static String interfacename = "${interfacename}";

    public static String impl = "Component";

    public static String reference = "referenceservice";

    /**
     * Holds the same word as reference, wrapped in ${...} token form.
     */
    public static String treference = "${referenceservice}";

    public static String composite = "CompositeTemplete.xml";
    public static String hzcomposite = ".composite";

    /**
     * The WSDL 1.1 namespace and the WSDL SOAP binding namespace.
     */
    public static String wsdl = "http://schemas.xmlsoap.org/wsdl/";

    public static String wsdlsoap = "http://schemas.xmlsoap.org/wsdl/soap/";

    /**
     * The values of service, port and address each begin with a colon, unlike the other names
     * here.
     */
    public static String service = ":service";

    public static String port = ":port";

    public static String address = ":address";

    public static String location = "location";

    public static String build_reference_path = "buildreferencepath";

    public static String build_server_classes = "serverclasses";

    public static String build_reference_classes = "referenceclasses";

    public static String build = "build";

    public static String tempsrc = "src";

    public static String server_path = "serverpath";

    public static String reference_path = "referencepath";

    public static String wsdlpath = "wsdl";

    public static String temp_wsdl_dir = "tempwsdldir";

    public static String interface_suffix = "PortType";

    public static String buildFile_pub = "build_publish.xml";

    public static String buildFile_wsdl = "build_wsdl.xml";


    public static String esbPrefix = "XSESB";
    public static String esbTargetNameSpace = "http://esb.vendor.example/ws";

    public static String client = "client";

    public static String auto_add_schema_targetnamespace_suffix = "autosuffix";

    /**
     * Begins with File.separator, so its value differs between platforms, and appending it to a
     * directory path needs no extra separator.
     */
    public static String serviceid_targetnamespace_rootname = File.separator + "serviceid_targetnamespaceurl_rootelementname.properties";

    public static String paramin = "in";

    public static String returnval = "return";

    public static String channelName = "channelName";

    public static String countprefix = "___";

    public static String arrayItem = "arrayitem_index_";

    public static String exception = "Exception";


}
