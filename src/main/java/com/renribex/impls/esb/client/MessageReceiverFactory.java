/*
 * Checks that an address has a JNDI context factory configured, then returns the receiver
 * implementation held by DualAsynImplConfig; the address itself is not passed on. The private
 * constructor leaves only the static method in use.
 */
package com.renribex.impls.esb.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.communication.DualAsynImplConfig;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.client.ClientConfigException;
import com.renribex.interfaces.esb.communication.IMessageReceiver;

import javax.jms.JMSException;

public class MessageReceiverFactory
{
    private static MyLog log = MyLogHelper.getFactory().getLog(
            MessageReceiverFactory.class);

    private MessageReceiverFactory()
    {

    }

    /**
     * 接收器实例工厂，地址未配置JNDI上下文工厂时抛出异常
     * 
     * @param inbox
     *            :地址
     * @throws JMSException
     * @return：接收器
     */
    public static IMessageReceiver instance(IAddress inbox) throws JMSException
    {
        String jndiFactory = inbox.getJNDIContextFactory();
        // A null or empty factory name is logged and then raised as a ClientConfigException naming
        // the service.
        if (jndiFactory == null || "".equals(jndiFactory))
        {
            String error = "There's no jndiContextFactory for service "
                + inbox.getServiceName();
            log.error(error);
            throw new ClientConfigException(error);
        }

        return DualAsynImplConfig.getReceiverImpl();
    }
}
