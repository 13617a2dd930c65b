/*
 * Adapts an IClientHandler to the IMXSDClient interface, forwarding the byte-level calls unchanged
 * to the wrapped handler. The two Object-typed send overloads add conversion. A CompositeData
 * request is packed to bytes with NewConvertUtil, sent, and the reply is unpacked back into
 * CompositeData. A byte[] request is passed straight through and the raw reply returned. Any other
 * type is logged and yields null without sending. setExecutor and setSecurityFlag do nothing,
 * while getExecutor reads from the wrapped handler.
 */
package com.renribex.impls.esb.client;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.util.NewConvertUtil;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IClientHandler;
import com.renribex.interfaces.esb.client.IServiceHandler;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;
import com.renribex.interfaces.esb.mxsdclient.IMXSDClient;

import java.util.Properties;
import java.util.concurrent.Executor;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class MXSDCachableClient implements IMXSDClient
{
    /**
     * The constructor stores the handler without checking it, so a null handler only fails on the
     * first forwarded call.
     */
    private IClientHandler impl;
    private MyLog log = MyLogHelper.getFactory().getLog(MXSDCachableClient.class);

    public MXSDCachableClient(IClientHandler impl)
    {
        this.impl = impl;
    }

    public void setConfig(IClientConfig cfg)
    {
        impl.setConfig(cfg);
    }

    public byte[] send(String serviceName, byte[] msg, long time,
            Properties appHeaders) throws JMSException, UnknowServiceException,
            NamingException, IllegalAppHeaderException
    {
        return impl.send(serviceName, msg, time, appHeaders);
    }

    public byte[] send(String fromServiceName, String serviceName, byte[] msg,
            long time, Properties appHeaders) throws JMSException,
            UnknowServiceException, NamingException, IllegalAppHeaderException
    {
        return impl.send(fromServiceName, serviceName, msg, time, appHeaders);
    }

    public Object send(String fromServiceName, String serviceName, Object msg,
            long time, Properties appHeader) throws JMSException,
            UnknowServiceException, NamingException, IllegalAppHeaderException
    {
        // A converter is created locally per call, so concurrent sends share no conversion state
        // through this class.
        NewConvertUtil connUtil = new NewConvertUtil();
        byte[] message = null;
        if (msg instanceof CompositeData) {
            message = (connUtil.pack((CompositeData) msg));
            // For CompositeData input the caller gets CompositeData back, never the raw reply
            // bytes.
            return connUtil.unpack(impl.send(fromServiceName, serviceName,
                    message, time, appHeader));
        }
        else
        {
            if (msg instanceof byte[])
            {
                // Byte input gets byte output: no packing or unpacking happens on this path.
                message = (byte[]) msg;
                return impl.send(fromServiceName, serviceName, message, time,
                        appHeader);
            }
            else
            {
                // A null msg also lands here, because instanceof is false for null. Nothing is
                // sent and no exception is thrown.
                log.error("nonsupport request data type...");
                return null;
            }
        }
    }

    /**
     * The argument is ignored; getExecutor keeps returning whatever executor the wrapped handler
     * holds.
     */
    public void setExecutor(Executor exs)
    {

    }

    public void startProviderListener(IServiceHandler handler, Executor executor,
            String messageSelector) throws JMSException,
            UnknowServiceException, NamingException
    {
        impl.startProviderListener(handler, executor, messageSelector);
    }

    public void reset(String serviceName) throws JMSException, NamingException,
            UnknowServiceException
    {
        impl.reset(serviceName);
    }

    /**
     * Same conversion rules as the overload with a sending service name, but forwarded to the
     * handler's two-name-less send.
     */
    public Object send(String serviceName, Object msg, long time,
            Properties appHeader) throws JMSException, UnknowServiceException,
            NamingException, IllegalAppHeaderException
    {
        NewConvertUtil connUtil = new NewConvertUtil();
        byte[] message = null;
        if (msg instanceof CompositeData) {
            message = (connUtil.pack((CompositeData) msg));
            return connUtil.unpack(impl.send(serviceName, message, time,
                    appHeader));
        }
        else
        {
            if (msg instanceof byte[])
            {
                message = (byte[]) msg;
                return impl.send(serviceName, message, time, appHeader);
            }
            else
            {
                log.error("nonsupport request data type...");
                return null;
            }
        }
    }

    /**
     * The flag is discarded; no security setting reaches the wrapped handler.
     */
    public void setSecurityFlag(boolean flag)
    {

    }

    public void sendOneWay(String toSvcName, byte[] msg, long time,
            Properties appHeaders) throws JMSException,
            UnknowServiceException, NamingException, IllegalAppHeaderException
    {
        impl.sendOneWay(toSvcName, msg, time, appHeaders);
    }

    public void close()
    {
        impl.close();
    }

    public Executor getExecutor()
    {
        return impl.getExecutor();
    }
}
