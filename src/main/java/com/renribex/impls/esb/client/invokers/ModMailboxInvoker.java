/*
 * Admin command that changes where outgoing messages are sent. The body is parsed in Properties
 * format into an Address. When usewas is "true", its ProviderURL is replaced with the one from
 * LocationHolder. Without a servicename key the client's default outbox is replaced; with one,
 * that service's out address is replaced when the service is known. The reply is the UTF-8 bytes
 * of "true".
 */
package com.renribex.impls.esb.client.invokers;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.was.client.LocationHolder;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IClientConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ModMailboxInvoker implements ICompInvoker {
    
    private IClientConfig conf;
    
    private MyLog log;
    
    public ModMailboxInvoker() {
        log = MyLogHelper.getFactory().getLog(ModMailboxInvoker.class);
        // If loading the client configuration fails, the exception is printed and conf stays null.
        try {
            conf = ClientConfig.getInstance();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (SAXException e) {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }
    
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        Properties addr = new Properties();
        try {
            addr.load(in);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new AdminServiceException(e);
        }
        if (ESBConfig.getConfig().getProperty("usewas") != null
                && "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("usewas"))) {
            // This is set before the Address is built so that the new mailbox carries the
            // overriding provider URL.
            addr.setProperty("ProviderURL", LocationHolder.getInstance().getProviderUrl());
        }
        IAddress mailbox = new Address(addr);
        Set keySet = addr.keySet();
        // The key check is exact and case-sensitive, so only a key spelled "servicename" selects a
        // per-service update.
        if (!keySet.contains("servicename")) {
            conf.setOutbox(mailbox);
            if (log.isDebugEnabled()) {
                log.debug("Default outbox for client " + conf.getLocation() + " has been modified");
            }
        } else {
            String serviceName = "";
            serviceName = addr.getProperty("servicename");
            // An empty service name skips the update but is still logged as modified. An unknown
            // name, for which getIServiceAddress returns null, skips the update as well.
            if (!serviceName.equalsIgnoreCase("") && conf.getServices().getIServiceAddress(serviceName) != null) {
            	// The service is looked up again by the same name, and only its out address is
            	// replaced.
            	conf.getServices().getIServiceAddress(serviceName).setOutAddress(mailbox);
            }
            if (log.isDebugEnabled()) {
                log.debug("Service " + serviceName + " outbox for client " + conf.getLocation() + " has been modified");
            }
        }
        // The reply is "true" whether the update was applied or skipped.
        try {
            return "true".getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
    
}
