package com.renribex.impls.esb.client.topic;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.util.Enumeration;
import java.util.Properties;

/**
 * 
 * this is a example of service dispatcher for ETI.
 *
 */
public class ExampleHandlerImpl implements IServiceHandler
{
    private static MyLog log = MyLogHelper.getFactory().getLog(ExampleHandlerImpl.class);
    
    
    /**
     * Needs a public no-argument constructor so it can be created by reflection.
     */
    public ExampleHandlerImpl()
    {
        
    }

    /**
     * @param serviceName the name of the service
     * @param msg received message from service
     * @param addHeaders additional message properties
     * @return response message, always null here.
     */
    public byte[] dispatch(String serviceName, byte[] msg,Properties addHeaders)
    {
        // new String(msg) uses the platform default charset, so non-ASCII payloads may log
        // differently across hosts.
        if (log.isDebugEnabled())
        {
            log.debug("Received message is " + new String(msg));
        }
        
        // addHeaders must be non-null, and every key must be a String, or the cast below fails.
        Enumeration en = addHeaders.keys();
        while(en.hasMoreElements())
        {
            String key = (String)en.nextElement();
            String value = addHeaders.getProperty(key);
            if (log.isDebugEnabled())
            {
                log.debug("Property "+ key +" :value "+ value);
            }
        }
        
        return null;
    }

}
