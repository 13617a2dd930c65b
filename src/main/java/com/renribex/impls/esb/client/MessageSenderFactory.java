/*
 * Checks that an address has a JNDI context factory configured, then returns the sender
 * implementation held by DualAsynImplConfig; the address itself is not passed on. The private
 * constructor leaves only the static method in use.
 */
package com.renribex.impls.esb.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.communication.DualAsynImplConfig;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.communication.IMessageSender;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class MessageSenderFactory
{
    private static MyLog log = MyLogHelper.getFactory().getLog(
            MessageSenderFactory.class);

    private MessageSenderFactory()
    {

    }

    /**
     * 传输器实例工厂，地址未配置JNDI上下文工厂时抛出异常
     * 
     * @param outbox
     *            :地址
     * @throws JMSException
     * @throws NamingException
     * @return：传输器
     */
    public static IMessageSender instance(IAddress outbox) throws JMSException,
            NamingException
    {
        String jndiFactory = outbox.getJNDIContextFactory();
        // A null or empty factory name is raised as a plain JMSException naming the service,
        // without being logged first.
        if (jndiFactory == null || "".equals(jndiFactory))
        {
            String error = "There's no jndiContextFactory for service "
                + outbox.getServiceName();
            throw new JMSException(error);
        }

        return DualAsynImplConfig.getSenderImpl();
    }
}
