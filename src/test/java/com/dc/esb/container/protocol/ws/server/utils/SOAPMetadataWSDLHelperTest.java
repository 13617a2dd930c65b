package com.dc.esb.container.protocol.ws.server.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The WSDL that a web-service server publishes for a service, merged from the service's own WSDL. */
public class SOAPMetadataWSDLHelperTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static final String SERVICE_WSDL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\""
            + " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:tns=\"urn:echo\" targetNamespace=\"urn:echo\">\n"
            + "<wsdl:types><xs:schema targetNamespace=\"urn:echo\" elementFormDefault=\"qualified\">"
            + "<xs:element name=\"echo\" type=\"xs:string\"/></xs:schema></wsdl:types>\n"
            + "<wsdl:message name=\"echoMsg\"><wsdl:part name=\"p\" element=\"tns:echo\"/></wsdl:message>\n"
            + "<wsdl:portType name=\"EchoPortType\"><wsdl:operation name=\"echo\">"
            + "<wsdl:input message=\"tns:echoMsg\"/><wsdl:output message=\"tns:echoMsg\"/></wsdl:operation></wsdl:portType>\n"
            + "<wsdl:binding name=\"EchoBinding\" type=\"tns:EchoPortType\">"
            + "<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
            + "<wsdl:operation name=\"echo\"><soap:operation soapAction=\"echo\"/>"
            + "<wsdl:input><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/></wsdl:output>"
            + "</wsdl:operation></wsdl:binding>\n"
            + "</wsdl:definitions>\n";

    @Test
    public void publishesTheServiceOperationsAtTheConfiguredAddress() throws Exception {
        File wsdl = dir.newFile("echo.wsdl");
        Files.write(wsdl.toPath(), SERVICE_WSDL.getBytes(StandardCharsets.UTF_8));

        String published = SOAPMetadataWSDLHelper.createMetadataWSDL("http://127.0.0.1:8089/ws/echo", null,
                new File[] { wsdl }, "echo");

        assertTrue(published, published.contains("location=\"echo.wsdl\""));
        assertTrue(published, published.contains("soapAction=\"echo\""));
        assertTrue(published, published.contains("location=\"http://127.0.0.1:8089/ws/echo\""));
    }

    @Test
    public void importsAWsdlFileSharedByTwoServicesOnce() throws Exception {
        File wsdl = dir.newFile("echo.wsdl");
        Files.write(wsdl.toPath(), SERVICE_WSDL.getBytes(StandardCharsets.UTF_8));

        String published = SOAPMetadataWSDLHelper.createMetadataWSDL("http://127.0.0.1:8089/ws/echo", null,
                new File[] { wsdl, wsdl }, "echo", "echo2");

        assertEquals(published, 1, published.split("location=\"echo.wsdl\"", -1).length - 1);
        assertEquals(published, 1, published.split("soapAction=\"echo\"", -1).length - 1);
    }
}
