/*
 * Socket client that sends a Properties request and gets a Properties reply, reports its
 * connection state as a boolean, and closes.
 */
package com.dc.esb.flowcontrol.interfaces;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Properties;

public abstract interface ITokenSocketClient 
{
  /**
   * Declared as throwing Throwable, so callers must catch that type, not just Exception.
   */
  public abstract Properties send(Properties paramProperties)
    throws Throwable;

  public abstract boolean getConnection()
    throws UnknownHostException, IOException;

  public abstract boolean isConnected()
    throws UnknownHostException, IOException;

  public abstract void close();
}
