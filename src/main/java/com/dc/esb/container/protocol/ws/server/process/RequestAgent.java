package com.dc.esb.container.protocol.ws.server.process;

import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.dc.esb.container.protocol.ws.server.WebServiceCenter;
import com.dc.esb.container.protocol.ws.server.WebServiceList;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Answers "?wsdl" and "?xsd" requests with the files that SOAPCreateWSDLServer wrote into each
 * web service's WSDL folder (its config's wsdlPath).
 */
public class RequestAgent {

    /** The WSDL wsdlName of the service at url; its port-type WSDL when no file has that name. */
    public static void getWSDL(String url, PrintWriter out, String wsdlName) throws IOException {
        WSProtocolConfig config = WebServiceList.getWebServiceBinding(url);
        File file = find(config, wsdlName);
        // Example: with portType Account and no file named wsdlName, Account.wsdl is served
        // instead.
        if (file == null && config != null && config.getCommonConfig().getWsdlPath() != null) {
            file = find(config, config.getCommonConfig().getPortType() + ".wsdl");
        }
        // If neither file exists, nothing is written, but the writer is still flushed, so the
        // reply is empty.
        write(file, out);
    }

    public static void getXSD(String url, PrintWriter out, String xsdName) throws IOException {
        write(find(WebServiceList.getWebServiceBinding(url), xsdName), out);
    }

    /** A WSDL or XSD that another one imports, looked for in every service's folder. */
    public static void getSubWsdlorXsd(String url, PrintWriter out, String name) throws IOException {
        // The first folder holding the name wins, in the order getServiceBindings returns them. If
        // no folder has it, nothing is written or flushed.
        for (WSProtocolConfig config : WebServiceCenter.getInstance().getServiceBindings()) {
            File file = find(config, name);
            if (file != null) {
                write(file, out);
                return;
            }
        }
    }

    private static File find(WSProtocolConfig config, String name) {
        if (config == null || config.getCommonConfig().getWsdlPath() == null || name == null) {
            return null;
        }
        File file = new File(config.getCommonConfig().getWsdlPath(), name);
        // Directories and missing files give null. The name is resolved under wsdlPath as given.
        return file.isFile() ? file : null;
    }

    private static void write(File file, PrintWriter out) throws IOException {
        if (file != null) {
            // Files are decoded as UTF-8 whatever encoding they declare.
            out.write(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        out.flush();
    }
}
