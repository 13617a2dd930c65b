package com.dc.esb.container.protocol.ws.server.http;

import com.dc.esb.container.protocol.http.server.HttpServer;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.dc.esb.container.protocol.ws.server.WSServerConnector;

/** Web services on the embedded Jetty: each connector's servlet is mapped at its WSDL URI. */
public class JettyServer {
    private static final JettyServer instance = new JettyServer();

    private WSServerConnector connector;

    public static JettyServer getInstance() {
        return instance;
    }

    public void setConnector(WSServerConnector connector) {
        this.connector = connector;
    }

    /**
     * Uses the connector passed in, not the one stored by setConnector. Its config must be a
     * WSProtocolConfig, or the cast throws ClassCastException.
     */
    public void addServletMapping(WSServerConnector connector) throws Exception {
        String url = ((WSProtocolConfig) connector.getConfig()).getCommonConfig().getWsdlURI();
        HttpServer.getInstance().addServletMapping(url, new WebappWebServiceServlet(connector));
    }

    /**
     * The url must equal the WSDL URI used when the servlet was mapped.
     */
    public void removeServletMapping(String url) {
        HttpServer.getInstance().removeServletMapping(url);
    }
}
