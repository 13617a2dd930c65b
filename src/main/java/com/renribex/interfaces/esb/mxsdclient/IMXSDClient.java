package com.renribex.interfaces.esb.mxsdclient;

import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IClientHandler;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * 客户端接口
 */

public interface IMXSDClient extends IClientHandler {

    /**
     * @param serviceName 服务名
     * @param content 业务报文
     * @param timeOut
     * @param addProperties
     * @return
     * @throws JMSException
     * @throws UnknowServiceException
     * @throws NamingException
     * @throws IllegalAppHeaderException 
     */
    Object send(String serviceName, Object content, long timeOut,
                Properties addProperties) throws JMSException,
            UnknowServiceException, NamingException, IllegalAppHeaderException;

    /**
     * @param serviceName
     * @param method
     * @param content
     * @param timeOut
     * @param addProperties
     * @return
     * @throws JMSException
     * @throws UnknowServiceException
     * @throws NamingException
     * @throws IllegalAppHeaderException
     */
	Object send(String serviceName, String method, Object content, long timeOut,
            Properties addProperties) throws JMSException,
            UnknowServiceException, NamingException, IllegalAppHeaderException;
}
