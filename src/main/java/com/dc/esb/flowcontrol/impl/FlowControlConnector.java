/*
 * Starts a JMS provider listener on the ConsumerClient so that incoming requests reach an
 * IServiceHandler. The constructor reads the security switch from TokenServerConfig. run then
 * loads the client config, turns security on only when the switch is "on" (any case), attaches the
 * config, builds the handler by reflection and starts listening. The listener's selector is bound
 * to the configured client location. close stops the listener and clears the field.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IServiceHandler;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class FlowControlConnector {
    private static MyLog log = MyLogHelper.getFactory().getLog(FlowControlConnector.class);
    /**
     * Stays empty until init runs; any value other than "on" leaves security off.
     */
    private String securitySwitch = "";
    
    public ConsumerClient listener = null;

    public FlowControlConnector() {
        init();
    }

    public void run() {
        if (log.isDebugEnabled()) {
        	  log.debug("----FlowControlConnector start!!");
        }
        // If ClientConfig fails, cfg stays null and is still handed to the listener below; the
        // failure is only logged.
        IClientConfig cfg = null;
        try {
            cfg = ClientConfig.getInstance();
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("MXSD_client.xml config error : ",e);
            }
        }

        startProviderListener(cfg);
        if (log.isDebugEnabled()) {
    	  log.debug("----FlowControlConnector end!!");        
    }
    }

    private void startProviderListener(IClientConfig cfg) {
        try {
            listener = ConsumerClient.getInstance();
            boolean securityFlag =false;
            if("on".equalsIgnoreCase(securitySwitch)){
            	securityFlag = true;
            }
            listener.setSecurityFlag(securityFlag);
        } catch (Exception e1) {
            if (log.isErrorEnabled()) {
                log.error("connnector config error : ", e1);
            }
        }
        listener.setConfig(cfg);
        // The handler class is named by com.renribex.esb.client.service.invoker. If that property is
        // missing or the class cannot be instantiated, hander stays null and is still passed on.
        IServiceHandler hander = null;
        String handerImplName = ESBConfig.getConfig().getProperty(
                "com.renribex.esb.client.service.invoker");
        if (handerImplName == null) {
            log.error("There is no implement class configuration for serviceHander");
        } else {
            try {
                hander = (IServiceHandler) Class.forName(handerImplName).newInstance();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        try {
            // Message selector: with location L the listener receives only messages whose
            // MXSD_DISTINCT_TO header equals 'L'.
            String MXSD_DISTINCT_TO = "MXSD_DISTINCT_TO='"
                + ESBConfig.getConfig().getProperty("com.renribex.esb.client.location") + "'";
            // Listener threads come from a pool named for this connector.
            listener.startProviderListener(hander,
                ESBConfig.createThreadPool("pool-FlowControlConnector-ProviderListener"), MXSD_DISTINCT_TO);
        } catch (JMSException e) {
            if (log.isErrorEnabled()) {
                log.error("connnector exception : ", e);
            }
        } catch (UnknowServiceException e) {
            if (log.isErrorEnabled()) {
                log.error("connnector exception : ", e);
            }
        } catch (NamingException e) {
            if (log.isErrorEnabled()) {
                log.error("connnector exception : ", e);
            }
        }
    }
    public void init(){
    	securitySwitch = TokenServerConfig.getConfig().getSecuritySwitch();
    }
    
    /**
     * A second call does nothing because the field is nulled after closing.
     */
    public void close(){
    	if(listener!=null){
    		listener.close();
    		listener=null;
    	}
    }

}
