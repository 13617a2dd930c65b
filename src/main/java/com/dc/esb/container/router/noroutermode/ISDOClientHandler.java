/*
 * Extends the client handler contract with sends that take an arbitrary Object payload, a source
 * service name and a callback name. The second overload also carries a map of PropertyBean values;
 * MiddleOperationClient implements both and passes null for that map from the shorter one.
 */
package com.dc.esb.container.router.noroutermode;

import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IClientHandler;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

public interface ISDOClientHandler extends IClientHandler {
    byte[] send(String fromServiceName, String callBackName, Object obj, long waitTime, Properties appHeaders)
            throws JMSException, UnknowServiceException, NamingException, IllegalAppHeaderException;

    byte[] send(String fromServiceName, String callBackName, Object obj, long waitTime, Properties appHeaders,
                Map<String, PropertyBean> delocalized)
            throws JMSException, UnknowServiceException, NamingException, IllegalAppHeaderException;
}
