/*
 * Sends a web-service request and returns the reply, over either JMS or HTTP, chosen by the ground
 * protocol in the config. The constructor derives the URL and the two session-pool keys. start
 * then either builds a pooled HTTP client or creates request and response JMS session pools
 * through WSSourceHandler. send must come after start, because it relies on those pools or on the
 * HTTP client. stop releases whichever transport was started.
 */
package com.dc.esb.container.protocol.ws.client;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.http.client.HttpSchemeSimpleFactory;
import com.dc.esb.container.protocol.http.writer.PostMethodWriter;
import com.dc.esb.container.protocol.jms.JMSDataHandler;
import com.dc.esb.container.protocol.jms.util.JMSContext;
import com.dc.esb.container.protocol.jms.util.JMSDataSource;
import com.dc.esb.container.protocol.jms.util.JMSSessionPool;
import com.dc.esb.container.protocol.ws.WSDataHandler;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.dc.esb.container.protocol.ws.WSSourceHandler;
import com.dc.esb.container.util.common.LogHelper;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * WebService的客户端实现类。
 * <p>
 * 底层协议可为HTTP或JMS。
 */
public class WebServiceConsumer
{
  private  WSProtocolConfig config = null;
  /**
   * Set once in the constructor, this flag selects the JMS or HTTP branch in send, start and stop.
   */
  private  boolean isJMSGround = false;
  private  String url = null;
  private  String reqKey = null;
  private  String respKey = null;
  private  JMSDataSource reqJMSDS = null;
  private JMSDataSource respJMSDS = null;
  private boolean locationDepend = false;
  private boolean fromMOM = false;//响应的ProviderUrl以tcp://开头时使用BytesMessage

  private DefaultHttpClient httpClient;

  private MyLog log = MyLogHelper.getFactory().getLog(
      WebServiceConsumer.class);

  /**
   * 初始化参数。
   * @param conf
   */
  WebServiceConsumer(final WSProtocolConfig conf)
  {
    config = conf;
    isJMSGround = "jms".equals(conf.getCommonConfig().getGroundProtocol());
    url = conf.getCommonConfig().getWsdlURI();
    reqKey = url;
    respKey = new StringBuffer(url).reverse().toString();
    locationDepend = conf.getCommonConfig().isLocationDepend();
  }
  /**
   * 该方法用于发送数据与接收返回数据。
   * @param ctx  交换信息的上下文
   * @return 返回接收到的数据
   * @throws IOException 发送数据过程中失败
   */
  public Object send(IBaseContext ctx) throws IOException
  {
    Object result = null;
    if (isJMSGround)
    {
      QueueSession session = null;
      QueueSender sender = null;
      // 获得需要发送的数据
      Object body = ContextDataHelper.drawOriginalObject(ctx);
      //将从上下文中取得的数据做为String处理，最终还需变成bytes发送
      if (body instanceof byte[])
      {
        // Byte bodies are assumed to be UTF-8, and are decoded and re-encoded in the request
        // config's encoding before sending.
        String temp = new String((byte[]) body, "utf-8");
        body = temp.getBytes(config.getReqConfig().getEncoding());
      }
      JMSContext jmsContext = null;
      String id = null;
      try
      {
        // A pooled request session is borrowed under reqKey and returned in the finally block,
        // even when sending fails.
        jmsContext = JMSSessionPool.getInstance().get(reqKey);
        session = jmsContext.getSession();
        sender = jmsContext.getQueueSender();
        if (log.isDebugEnabled())
        {
          log.debug("Session = " + session);
          log.debug("Queuename = " + config.getReqConfig().getQueueName());
          log.debug("Sender = " + sender);
        }
        Message msg = fromMOM ? session.createBytesMessage() : session
            .createTextMessage();
        Properties props = new Properties();
        Map<String, String> header = config.getReqConfig().getPropHeader();
        if (header!=null)
        {
          props.putAll(header);
        }

        // The context's "uuid" becomes the message correlation ID, and the reply receiver filters
        // on that same value.
        id = ctx.getDelocalizedValue("uuid");
        JMSDataHandler.setMessageProperties(msg, props);
        msg.setJMSCorrelationID(id);
        if (fromMOM)
          WSDataHandler.writeReqMessage((BytesMessage) msg, sender,
              config, body, ctx);
        else
          WSDataHandler.writeReqMessage((TextMessage) msg, sender,
              config, body, ctx);
        if (log.isDebugEnabled())
          log.debug("Send message finished!");
      }
      catch (JMSException e)
      {
        throw new IOException("JMS send error: "
            + ExceptionHelper.fullPrintException(e));
      }
      finally
      {
        if (log.isDebugEnabled())
          log.debug("Release session with key: " + reqKey);
        JMSSessionPool.getInstance().releaseSession(reqKey, jmsContext);
      }
      QueueReceiver receiver = null;
      try
      {
        jmsContext = JMSSessionPool.getInstance().get(respKey);
        // The response pool supplies the reply queue, but the receiver is created on a session
        // from respJMSDS, filtered to the exact correlation ID of the request just sent.
        Queue rQueue = jmsContext.getRQueue();
        // The reply is read through a receiver filtered on the correlation ID.
        receiver = respJMSDS.getSession().createReceiver(rQueue,
            "JMSCorrelationID='" + id + "'");
        result = WSDataHandler.readRespMessage(receiver, config, ctx);
      }
      catch (Exception e)
      {
        throw new IOException("JMS receive data error: "
            + ExceptionHelper.fullPrintException(e));
      }
      finally
      {
        if (log.isDebugEnabled())
          log.debug("Release session with key: " + respKey);
        // The temporary receiver is closed on every path, and errors raised while closing it are
        // ignored.
        if (receiver != null)
        {
          try
          {
            receiver.close();
          }
          catch (JMSException e1)
          {
          }
        }
        JMSSessionPool.getInstance().releaseSession(respKey, jmsContext);
      }
    }
    else
    {
      String httpurl = new String(url);
      int index = httpurl.indexOf("?wsdl");
      if (index > -1)
        httpurl = httpurl.substring(0, index);
      String url = ctx.getDelocalizedValue("httpurl");
      // A non-blank "httpurl" value in the context overrides the endpoint derived from the WSDL
      // URI.
      String uri = (url == null || url.trim().length() <= 0 ? httpurl : url);
      uri = PostMethodWriter.matchReqUrl(ctx, uri);
      HttpPost postMethod = new HttpPost(uri);
      // For Axis and XFire, the Content-Type charset follows the request encoding, and Axis also
      // sends an Axis2 User-Agent; other types get no default headers.
      if ("axis".equals(config.getCommonConfig().getWsType().toLowerCase()))
      {
        postMethod.addHeader("Content-Type", "text/xml; charset="
            + config.getReqConfig().getEncoding());
        postMethod.addHeader("User-Agent", "Axis2");
      }
      else if ("xfire".equals(config.getCommonConfig().getWsType().toLowerCase()))
      {
        postMethod.addHeader("Content-Type", "text/xml; charset="
            + config.getReqConfig().getEncoding());
      }
      // 设置requesheader
      Map<String, String> requestHeaders = config.getReqConfig().getHeaders();
      if (requestHeaders != null && !requestHeaders.isEmpty())
      {
        Iterator<Map.Entry<String, String>> iter = requestHeaders.entrySet()
            .iterator();
        while (iter.hasNext())
        {
          Map.Entry<String, String> entry = iter.next();
          // Configured headers are added after the defaults, so a configured Content-Type is added
          // alongside the default one.
          postMethod.addHeader(entry.getKey(), entry.getValue());
        }
      }
      // END 设置requesheader
      Set keySet = ctx.getDelocalizedValues().keySet();
      
      Object obj = ContextDataHelper.drawOriginalObject(ctx);
      // 将从上下文中取得的数据做为String处理，最终还需变成bytes发送
      if (obj instanceof byte[])
      {
        String temp = new String((byte []) obj, "utf-8");
        obj = temp.getBytes(config.getReqConfig().getEncoding());
      }
      // 向HTTPServer发送请求，并该获得HTTPServer的结果
      result = WSDataHandler.writeHttpRequest(httpClient, postMethod,
          obj, config, ctx);
      // A null result from the HTTP write counts as a failed exchange and is raised as an
      // IOException.
      if (result == null)
        throw new IOException("WSHTTP read data from" + url + " failed!");
      //保存headers
      Header responseHeaders[] = postMethod.getAllHeaders();
      if (responseHeaders != null) {
          // Every header held by postMethod after the exchange is copied into the context under
          // its own name.
          for (Header h : responseHeaders) {
              ctx.setDelocalizedValue(h.getName(), h.getValue());
          }
      }
      if(log.isDebugEnabled())
      {
          log.debug("WSClient has received response message:\n" + LogHelper.logData(null, ctx));
      }
    }
    //设置上下文中Response数据的编码
    String encoding = config.getRespConfig().getEncoding();
    // A missing or blank response encoding falls back to utf-8, and both transports record it as
    // "message_encoding" on the context.
    encoding = encoding == null || encoding.trim().length() <= 0 ? "utf-8"
        : encoding;
    ((ITransferableContext)ctx).setDelocalizedValue("message_encoding", encoding,
        PropertyType.RGLOBALVAR);
    return result;
  }

  /**
   * 启动WSClient。
   */
  public void start() throws ConnectException
  {
    if (isJMSGround)
      startJMSClient();
    else
      startHTTPClient();
  }
  /**
   * 启动WSHTTPClient。
   */
  private  void startHTTPClient()
  {
    if (log.isDebugEnabled())
      log.debug("Try to start WebService Client Connector based on protocol 'HTTP', URL is "
          + url + " ......");

    BasicHttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, config
        .getAdvancedParams().getConnectionTimeout());
    HttpConnectionParams.setSoTimeout(params, config.getAdvancedParams()
        .getReadTimeout());
    HttpConnectionParams.setTcpNoDelay(params, config.getAdvancedParams()
        .isTcpNoDelay());
    HttpConnectionParams.setLinger(params, config.getAdvancedParams()
        .getSoLinger());

    ConnManagerParams.setMaxTotalConnections(params,
        config.getAdvancedParams().getMaxConnCount());
    ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(
        config.getAdvancedParams().getConnPerHostCount()));

    SchemeRegistry sr = new SchemeRegistry();
    // Only the scheme of the WSDL URI is registered, so requests to other schemes have no
    // registered scheme.
    URI curUri = URI.create(config.getCommonConfig().getWsdlURI());
    String curScheme = curUri.getScheme();
    try {
      sr.register(HttpSchemeSimpleFactory.getInstance().createScheme(curScheme, config.getSecurity()));

    }
    catch (Exception e)
    {
      // A scheme-creation failure is only logged, and the client is still built with the registry
      // as it stands.
      log.error(e.getMessage(), e);
    }

    // The thread-safe connection manager lets concurrent send calls share the single httpClient,
    // within the configured total and per-route limits.
    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, sr);
    httpClient = new DefaultHttpClient(cm, params);
    if (log.isDebugEnabled())
      log.debug("Start WSClient sucessfully!");
  }
  /**
   * 启动WSJMSClient，分别创建请求和响应的session池。
   */
  private  void startJMSClient() throws ConnectException
  {
    if (log.isDebugEnabled())
      log.debug("Try to start WebService Client Connector based on protocol 'JMS', URL is "
          + url + " ......");
    String selector = null;
    fromMOM = config.getRespConfig().getProviderUrl().startsWith("tcp://");
    try
    {
      reqJMSDS = WSSourceHandler.createSenderSessionPool(config, reqKey, null);
      // Both pools are created with a null selector, so correlation filtering happens only in
      // send.
      respJMSDS = WSSourceHandler.createReceiverSessionPool(config, respKey,
          selector);
      if (log.isDebugEnabled())
        log.debug("Start WSClient sucessfully!");
    }
    catch (Exception e)
    {
      try
      {
        // On failure, the pools created so far are torn down, and cleanup errors are swallowed so
        // the original cause reaches the ConnectException.
        stopJMSClient();
      }
      catch (Exception e1)
      {
      }
      throw new ConnectException(e);
    }
  }

  /**
   * 停止WSClient。
   */
  public void stop() throws ConnectException
  {
    if (isJMSGround)
      stopJMSClient();
    else
      stopHTTPClient();
  }

  /**
   * 停止theClient。
   */
  private  void stopHTTPClient()
  {
    if (log.isDebugEnabled())
      log.debug("Try to stop WebService Client Connector based on protocol 'HTTP', URL is "
          + url + " ......");
    if (httpClient != null)
      ((ThreadSafeClientConnManager) httpClient.getConnectionManager())
          .shutdown();
    // The client is cleared so that a send after stop cannot reuse the shut-down connection
    // manager.
    httpClient = null;
    if (log.isDebugEnabled())
      log.debug("Stop WSClient sucessfully!");
  }

  private  void stopJMSClient()
  {
    if (log.isDebugEnabled())
      log.debug("Try to stop WebService Client Connector based on protocol 'JMS', URL is "
          + url + " ......");
    // Both pools are recycled under their keys before their data sources are closed and cleared.
    JMSSessionPool.getInstance().recycle(reqKey);
    JMSSessionPool.getInstance().recycle(respKey);
    reqJMSDS.close();
    respJMSDS.close();
    respJMSDS = null;
    reqJMSDS = null;
    if (log.isDebugEnabled())
      log.debug("Stop WSClient sucessfully!");
  }
}
