/*
 * Typed, read-only client settings for a main endpoint and a sub endpoint, each with a control IP
 * and port and a data IP and port. It also exposes sleep, wait, callback and interval times, pool
 * sizes, a socket read timeout, flow names, the install root and the use-sub flag. The string
 * constants are the key spellings for these settings, and getProperty takes any key string. Ports
 * and sizes come back as int, times as long except the two wait times, and use-sub as boolean.
 */
package com.dc.esb.flowcontrol.interfaces;

public abstract interface ITokenClientConfig 
{
  public static final String MAINIP = "mainIP";
  public static final String MAINPORT = "mainPort";
  public static final String MAINDATAIP = "mainDataIP";
  public static final String MAINDATAPORT = "mainDataPort";
  public static final String SLEEP_TIME = "sleepTime";
  public static final String SUBIP = "subIP";
  public static final String SUBPORT = "subPort";
  public static final String SUBDATAIP = "subDataIP";
  public static final String SUBDATAPORT = "subDataPort";
  public static final String FLOWWAITTIME = "flowWaitTime";
  public static final String CONNECTIONWAITTIME = "connectionWaitTime";
  /**
   * The value is spelled "longConnectionPoolSize", while the constant name differs, so match
   * lookups on the value.
   */
  public static final String LONGCONNCETIONPOOLSIZE = "longConnectionPoolSize";
  public static final String MAINFLOWNAME = "mainFlowName";
  public static final String SUBFLOWNAME = "subFlowName";
  public static final String TOKENCALLBACKTIME = "tokenCallbackTime";
  public static final String TOKENCALLBACKPERIOD = "tokenCallbackPeriod";
  /**
   * Unlike the camelCase keys above, the last four values are lowercase with underscores, so keys
   * must match exactly.
   */
  public static final String SOCKET_READ_TIMEOUT = "socket_read_timeout";
  public static final String TCP_LONG_CONNECT_POOL_SIZE = "tcp_long_connect_pool_size";
  public static final String USE_SUB = "use_sub";
  public static final String INTERVAL_TIME = "interval_time";

  public abstract int getSocketReadTimeout();

  public abstract String getInstallRoot();

  public abstract String getProperty(String paramString);

  public abstract String getMainIP();

  public abstract int getMainPort();

  public abstract String getMainDataIP();

  public abstract int getMainDataPort();

  /**
   * Spelled getSleepTeme; implementers and callers must use this exact name.
   */
  public abstract long getSleepTeme();

  public abstract String getSubIP();

  public abstract int getSubPort();

  public abstract String getSubDataIP();

  public abstract int getSubDataPort();

  public abstract long getTokenCallbackTime();

  public abstract long getTokenCallbackPeriod();

  public abstract boolean getUseSub();

  public abstract int getPoolSize();

  public abstract long getIntervalTime();

  public abstract int getFlowWaitTime();

  public abstract String getMainFlowName();

  public abstract String getSubFlowName();

  /**
   * Spelled getConncetionWaitTime, like the pool-size getter below; keep these spellings when
   * implementing.
   */
  public abstract int getConncetionWaitTime();

  public abstract int getLongConncetionPoolSize();
}
