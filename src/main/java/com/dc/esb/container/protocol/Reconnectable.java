package com.dc.esb.container.protocol;

import com.dc.esb.container.core.protocol.ConnectException;

/**
 * Describes a connection that can be established and destroyed again, with an interval between
 * attempts.
 */
public interface Reconnectable {

  public boolean isStarted();

  /**
   * Connection establish
   * 
   * @throws ConnectException
   */
  public void establish() throws ConnectException;

  /**
   * connection close
   * 
   * @throws ConnectException
   */
  public void destroy() throws ConnectException;

  /**
   * @param in
   *          The interval to set.
   */
  public void setInterval(long in);

  /**
   * @return Returns the interval.
   */
  public long getInterval();

}
