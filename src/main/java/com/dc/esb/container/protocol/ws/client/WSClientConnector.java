/*
 * Adapts WebServiceConsumer to the IClientConnector contract. setConfig must be called before
 * start, because start builds a fresh consumer from the stored config. send forwards to that
 * consumer only while the started flag is set. stop shuts the consumer down and clears the flag.
 * receive always returns null, because the reply is produced by send.
 */
package com.dc.esb.container.protocol.ws.client;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;

import java.io.IOException;

/**
 * WSClient 实现。
 */
public class WSClientConnector
    implements IClientConnector
{
  private WSProtocolConfig config = null;
  /**
   * mode is copied from the config in setConfig and stays 0 until then.
   */
  private int mode = 0;
  private WebServiceConsumer consumer = null;
  private boolean isStarted = false;

  /**
   * 获取为该Client设置的配置。
   * @return 返回设置的WSProtocol配置
   */
  public ProtocolConfig getConfig()
  {
    return config;
  }

  /**
   * 返回协议模式。
   * @return 返回WSProtocolConfig所描述的协议模式
   */
  public int getProtocolMode()
  {
    return mode;
  }

  /**
   * 从server收取数据，该实现不收取数据，始终返回null。
   * @param ctx  交换信息的上下文
   * @throws IOException 接受数据过程中接受数据失败
   */
  public Object receive(IBaseContext ctx) throws IOException
  {
    return null;
  }

  /**
   * 将数据发送给server。
   * @param ctx  交换信息的上下文
   * @throws IOException 发送数据过程中接受数据失败
   */
  public Object send(IBaseContext ctx) throws IOException
  {
    // Sending before start, or after stop, records error ESB-E-000043 in the context and then
    // throws.
    if (!isStarted())
    {
      String msg = "协议没有启动，发送数据失败";
      AdaptorHelper.setError(ctx, "ESB-E-000043", msg);
      throw new IOException(msg);
    }
    return consumer.send(ctx);
  }

  /**
   * 为WSClient设置配置。
   * @param conf WebService配置
   */
  public void setConfig(ProtocolConfig conf)
  {
    this.config = (WSProtocolConfig) conf;
    mode = conf.getMode();
  }

  /**
   * 启动WSClient。
   */
  public synchronized void start() throws ConnectException
  {
    // Each start replaces the consumer with a new one built from the current config.
    consumer = new WebServiceConsumer(config);
    consumer.start();
    isStarted = true;
  }

  /**
   * 停止WSClient。
   */
  public synchronized void stop() throws ConnectException
  {
    // stop expects a prior start, since it dereferences the consumer directly.
    consumer.stop();
    consumer = null;
    isStarted = false;
  }

  /**
   * 判断WSClient是否已经启动。
   * @return WSClient已经启动则返回true
   */
  public boolean isStarted()
  {
    return isStarted;
  }
}
