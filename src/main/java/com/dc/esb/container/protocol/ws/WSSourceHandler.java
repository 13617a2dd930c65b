/*
 * Static helpers that prepare JMS resources for the web-service protocol: client-side session
 * pools, and queue listeners. createReceiverSessionPool and createSenderSessionPool both delegate
 * to createSessionPool, which chooses a request or response config, builds a JMSDataSource from
 * its JNDI settings and registers a pool in the JMSSessionPool singleton under the caller's key.
 * registerListerner builds a data source and calls createListener once per configured session
 * count. createListener attaches a receiver, optionally filtered by a correlation-ID prefix, and
 * starts the connection.
 */
package com.dc.esb.container.protocol.ws;

import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.jms.util.JMSDataSource;
import com.dc.esb.container.protocol.jms.util.JMSSessionPool;
import com.dc.esb.container.protocol.ws.server.WSServerConnector;
import com.dc.esb.container.protocol.ws.server.jms.JMSListener;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.NamingException;

public class WSSourceHandler
{
  private static final MyLog log = MyLogHelper.getFactory().getLog(
      WSSourceHandler.class);

  /**
   * 为JMS跳转创建客户端session池。
   * @param config
   * @return
   * @throws JMSException
   * @throws NamingException
   */
  public static JMSDataSource createReceiverSessionPool(WSProtocolConfig config,
      String key, String selector) throws JMSException, NamingException
  {
    // Passing false makes createSessionPool use the response config on the client side.
    return createSessionPool(config, key, selector, false);
  }
  public static JMSDataSource createSenderSessionPool(WSProtocolConfig config,
      String key, String selector) throws JMSException, NamingException
  {
    // Passing true makes createSessionPool use the request config on the client side; on the
    // server side both helpers resolve to the response config.
    return createSessionPool(config, key, selector, true);
  }
  private static JMSDataSource createSessionPool(WSProtocolConfig config,
      String key, String selector, boolean isSender)
      throws NamingException
  {
    WSBaseConfig bc = null;
    // A server side always pools on the response config, whatever the direction.
    if (config.getServerSide())
      bc = config.getRespConfig();
    else
      bc = isSender ? config.getReqConfig() : config.getRespConfig();
    Properties properties = new Properties();
    properties.setProperty(Context.PROVIDER_URL, bc.getProviderUrl());
    properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, bc
        .getJndiContextFactory());
    int sessionCount = bc.getSessioncount();
    String connectionFactory = bc.getConnectionFactory();
    JMSDataSource jmsDS = new JMSDataSource(properties, connectionFactory);
    if (log.isDebugEnabled())
    {
      log.debug("..........................................");
      log.debug("创建SessionPool ......");
      // Only the log shows the selector as a filter expression; the pool receives the raw
      // selector, e.g. "abc" is logged as JMSCorrelationID like 'abc%'.
      log.debug("Selector = " + (selector == null ? null
          : "JMSCorrelationID like '" + selector + "%'"));
      log.debug("JNDIContextFactory = " + bc.getJndiContextFactory());
      log.debug("ConnectionFactory = " + bc.getConnectionFactory());
      log.debug("URL = " + bc.getProviderUrl());
      log.debug("QueueName = " + bc.getQueueName());
      log.debug("SessionCount = " + bc.getSessioncount());
      log.debug("..........................................");
    }
    // The pool is stored under key, and later lookups and recycling must use that same key.
    JMSSessionPool.getInstance().create(jmsDS, sessionCount, key,
        bc.getQueueName(), null, selector);
    return jmsDS;
  }
  /**
   * 用于跳转，注册JMS监听。
   * @param connector
   * @throws NamingException
   * @throws JMSException
   */
  public static JMSDataSource registerListerner(IConnector connector, String key,
      String selector) throws NamingException, JMSException
  {
    WSProtocolConfig config = (WSProtocolConfig) connector.getConfig();
    boolean isServer = config.getServerSide();
    // This picks the opposite config from createSessionPool: a server listens on the request side
    // and a client on the response side.
    WSBaseConfig bc = isServer ? config.getReqConfig() : config.getRespConfig();
    if (log.isDebugEnabled())
    {
      log.debug("..........................................");
      log.debug("开始注册JMS监听......");
      log.debug("Protocol Mode = " + config.getMode());
      log.debug("Side = " + (config.getServerSide() ? "Server" : "Client"));
      log.debug("Selector = " + (selector == null ? null
          : "JMSCorrelationID like '" + selector + "%'"));
      log.debug("JNDIContextFactory = " + bc.getJndiContextFactory());
      log.debug("ConnectionFactory = " + bc.getConnectionFactory());
      log.debug("URL = " + bc.getProviderUrl());
      log.debug("QueueName = " + bc.getQueueName());
      log.debug("SessionCount = " + bc.getSessioncount());
      log.debug("..........................................");
    }
    Properties properties = new Properties();
    // The JNDI URL, context factory and connection factory always come from the request config,
    // while the queue name and session count come from bc.
    properties.setProperty(Context.PROVIDER_URL, config.getReqConfig()
        .getProviderUrl());
    properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, config
        .getReqConfig().getJndiContextFactory());
    String connectionFactory = config.getReqConfig().getConnectionFactory();
    JMSDataSource jsmDS = new JMSDataSource(properties, connectionFactory);
    MessageListener listener = null;
    // One receiver is created per configured session, all sharing this one data source; a session
    // count of zero creates no receiver.
    for (int i = 0; i < bc.getSessioncount(); i++)
    {
      // Only a server side gets a JMSListener, and each iteration makes a new one; on a client
      // side, listener stays null.
      if (isServer)
        listener = new JMSListener((WSServerConnector) connector);
      createListener(jsmDS, bc.getQueueName(), listener, selector);
    }
    return jsmDS;
  }
  private static void createListener(JMSDataSource jmsDS, String queueName,
      MessageListener listener, String selector) throws NamingException,
      JMSException
  {
    // The queue is first looked up through JNDI; if that returns null, the session creates it by
    // name instead.
    Queue queue = (Queue) jmsDS.lookUp(queueName);
    QueueSession session = jmsDS.getSession();
    if (queue == null)
      queue = session.createQueue(queueName);
    QueueReceiver queueReceiver = null;
    // A null or empty selector means an unfiltered receiver; otherwise selector "abc" matches
    // correlation IDs starting with "abc".
    if (!(selector == null || "".equals(selector)))
      queueReceiver = session.createReceiver(queue,
          ("JMSCorrelationID like '" + selector + "%'"));
    else
      queueReceiver = session.createReceiver(queue);
    queueReceiver.setMessageListener(listener);
    // The connection is started only after the listener is set, so delivery begins with a listener
    // already in place.
    jmsDS.getConnection().start();
  }
}
