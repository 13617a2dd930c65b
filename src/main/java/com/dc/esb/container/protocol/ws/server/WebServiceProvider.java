/*
 * Starts and stops one web service endpoint for a server connector, using the connector's
 * WSProtocolConfig. start adds the endpoint's URL and config to WebServiceCenter and
 * WebServiceList. For HTTP it then adds a Jetty servlet mapping, and for JMS it sets up a request
 * listener and a response sender pool. After either branch, start publishes the WSDL. stop checks
 * that the binding is still registered, undoes the same registrations and releases the JMS
 * resources. Any failure is wrapped in ConnectException.
 */
package com.dc.esb.container.protocol.ws.server;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.jms.util.JMSDataSource;
import com.dc.esb.container.protocol.jms.util.JMSSessionPool;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.dc.esb.container.protocol.ws.WSSourceHandler;
import com.dc.esb.container.protocol.ws.server.factory.Factory;
import com.dc.esb.container.protocol.ws.server.http.JettyServer;

public class WebServiceProvider {
    private static final MyLog log = MyLogHelper.getFactory().getLog(WebServiceProvider.class);
    private WSServerConnector connector;
    private WSProtocolConfig config;

    private boolean isJMSGround = false;
    private String url = null;
    private String reqKey = null;
    private String respKey = null;
    private JMSDataSource reqJMSDS = null;
    private JMSDataSource respJMSDS = null;

    /**
     * The config's WSDL URI must not be null here, because StringBuffer(null) throws.
     */
    WebServiceProvider(WSServerConnector connector) {
        this.connector = connector;
        config = (WSProtocolConfig) connector.getConfig();
        isJMSGround = "jms".equals(config.getCommonConfig().getGroundProtocol());
        url = config.getCommonConfig().getWsdlURI();
        // The same request and response keys are used to recycle the JMS session pools in stop.
        reqKey = url;
        // The response key is the reversed request URL.
        respKey = new StringBuffer(url).reverse().toString();
    }

    public void start() throws ConnectException {
        try {
        	if (log.isDebugEnabled()) {
        		log.debug("Try to start WebService Server Connector based on protocol '" + (isJMSGround ? "JMS" : "HTTP") + "', URL is " + url + " ......");
            }
            // The HTTP branch accepts an absolute http or https URL or a bare path, and registers
            // only the path in WebServiceCenter. If neither branch applies, nothing is registered,
            // but the WSDL is still published.
            if (!isJMSGround && url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("/"))) {
                WebServiceCenter.getInstance().addservice(WebServiceList.geturlpath(url));
                WebServiceCenter.getInstance().addservicebinding(config);
                WebServiceList.add2List(config, true);

                if ("jetty".equals(config.getCommonConfig().getServerType())) {
                    JettyServer jserver = Factory.getServletHost(connector);
                    jserver.addServletMapping(connector);
                }
            } else if (isJMSGround && url != null && url.startsWith("jms://")) {
                WebServiceCenter.getInstance().addservice(url);
                WebServiceCenter.getInstance().addservicebinding(config);
                WebServiceList.add2List(config, false);

                // When the "was.install.root" system property is set, only the response sender
                // pool is created and reqJMSDS stays null.
                String was = System.getProperty("was.install.root");
                if (null == was)
                    reqJMSDS = WSSourceHandler.registerListerner(connector, reqKey, null);
                respJMSDS = WSSourceHandler.createSenderSessionPool(config, respKey, null);
            }

            SOAPCreateWSDLServer.getInstance().publishWebServiceWSDLFromMetadata(config);
            if (log.isDebugEnabled()) {
            	log.debug("Start WSServer sucessfully!");
            }
            
        } catch (Exception e) {
            throw new ConnectException(e);
        }
    }

    public void stop() throws ConnectException {
    	if (log.isDebugEnabled()) {
    		log.debug("Try to stop WebService Server Connector based on protocol '" + (isJMSGround ? "JMS" : "HTTP") + "', URL is " + url + " ......");
        }
    	// Stop runs only if a binding is stored under the URL path, which is the key form add2List
    	// derives for HTTP. Otherwise it does nothing.
    	if(url!=null && WebServiceList.existsWebServiceBinding(WebServiceList.geturlpath(url))){
    		if (!isJMSGround) {
                try {
                	WebServiceCenter.getInstance().removeservice(WebServiceList.geturlpath(url));                      
                    WebServiceCenter.getInstance().removeservicebinding(config);
                    WebServiceList.remove2List(config, true);

                    if ("jetty".equals(config.getCommonConfig().getServerType())) {
                        JettyServer.getInstance().removeServletMapping(url);
                        WebServiceList.remove2List(config, true);
                    }
                } catch (Exception e) {
                    throw new ConnectException(e);
                }
            } else {
                try {
                	WebServiceCenter.getInstance().removeservice(url);
                	WebServiceCenter.getInstance().removeservicebinding(config);
                    WebServiceList.remove2List(config, false);
                    // Releases the pools under the keys built in the constructor.
                    JMSSessionPool.getInstance().recycle(reqKey);
                    JMSSessionPool.getInstance().recycle(respKey);
                    // No request listener is registered when running inside WebSphere.
                    if (reqJMSDS != null)
                        reqJMSDS.close();
                    respJMSDS.close();
                    // Both fields are cleared after they are closed, so the data sources are no
                    // longer referenced.
                    respJMSDS = null;
                    reqJMSDS = null;
                } catch (Exception e) {
                    throw new ConnectException(e);
                }
            }
    		
            // Runs after either branch and drops the WSDL definition stored under the port type
            // name.
            WebServiceList.removeDefinitionByPortTypeName(config.getCommonConfig().getPortType());
            if (log.isDebugEnabled()) {
            	log.debug("Stop WSServer sucessfully!");
            }
    	}             
    }
}
