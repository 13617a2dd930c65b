/*
 * Holds the settings of a web-service protocol endpoint: its id, protocol name, mode, server or
 * client side and I/O direction, plus three WSBaseConfig blocks for shared, request and response
 * settings, a security block and typed advanced parameters. Advanced parameters arrive as
 * name/value strings through addAdvancedParam. It records each one in the superclass and also
 * copies recognised ones into the HttpAdvancedParams object, so setAdvancedParams must be called
 * before any recognised parameter is added.
 */
package com.dc.esb.container.protocol.ws;

import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.http.SecurityConfig;

import java.io.Serializable;

public class WSProtocolConfig extends AdvancedConfig implements ProtocolConfig, Serializable {
  private String id;

  private String protocolName;

  private int mode;

  private boolean isServerSide;

  private int ioDirection;

  /**
   * The three WSBaseConfig blocks are created eagerly, so their getters never return null and
   * callers fill them in place.
   */
  private WSBaseConfig commonConfig = new WSBaseConfig();

  private WSBaseConfig reqConfig = new WSBaseConfig();

  private WSBaseConfig respConfig = new WSBaseConfig();

  private SecurityConfig security;

  /**
   * Starts null, unlike the blocks above, and must be set before addAdvancedParam receives a
   * recognised name.
   */
  private HttpAdvancedParams advancedParams;

  /**
   * Name under which addAdvancedParam routes a value to setThreadCount; it is matched ignoring
   * case.
   */
  public static final String ADVANCE_PARAM_THREADCOUNT = "threadCount";

  public WSBaseConfig getCommonConfig() {
    return commonConfig;
  }

  public WSBaseConfig getReqConfig() {
    return reqConfig;
  }

  public WSBaseConfig getRespConfig() {
    return respConfig;
  }

  @Override
  public String getID() {
    return id;
  }

  @Override
  public int getMode() {
    return mode;
  }

  @Override
  public String getProtocolName() {
    return protocolName;
  }

  @Override
  public boolean getServerSide() {
    return isServerSide;
  }

  @Override
  public void setID(String id) {
    this.id = id;
  }

  @Override
  public void setMode(int mode) {
    this.mode = mode;
  }

  @Override
  public void setProtocolName(String protocolName) {
    this.protocolName = protocolName;
  }

  @Override
  public void setServerSide(boolean isServerSide) {
    this.isServerSide = isServerSide;
  }

  @Override
  public int getIODirection() {
    return ioDirection;
  }

  @Override
  public void setIODirection(int ioDirection) {
    this.ioDirection = ioDirection;
  }

  public HttpAdvancedParams getAdvancedParams() {
    return advancedParams;
  }

  public void setAdvancedParams(HttpAdvancedParams advancedParams) {
    this.advancedParams = advancedParams;
  }

  public SecurityConfig getSecurity() {
    return security;
  }

  public void setSecurity(SecurityConfig security) {
    this.security = security;
  }

  @Override
  public void addAdvancedParam(String advancedParamName, String advancedParamValue) {
    // The superclass call comes first, so every parameter is kept in the superclass store,
    // recognised or not.
    super.addAdvancedParam(advancedParamName, advancedParamValue);

    // Names compare ignoring case, so "ReadTimeout" and "readtimeout" both reach the readTimeout
    // branch. Unknown names match no branch, and only the superclass copy remains.
    if ("connectionTimeout".equalsIgnoreCase(advancedParamName)) {
      // Integer.valueOf throws NumberFormatException on non-numeric text such as "30s", after the
      // superclass has already stored the raw value.
      advancedParams.setConnectionTimeout(Integer.valueOf(advancedParamValue));
    } else if ("connPerHostCount"
        .equalsIgnoreCase(advancedParamName)) {
      advancedParams.setConnPerHostCount(Integer.valueOf(advancedParamValue));
    } else if ("maxConnCount".equalsIgnoreCase(advancedParamName)) {
      advancedParams.setMaxConnCount(Integer.valueOf(advancedParamValue));
    } else if ("readBufferSize".equalsIgnoreCase(advancedParamName)) {
      advancedParams.setReadBufferSize(Integer.valueOf(advancedParamValue));
    } else if ("readTimeout".equalsIgnoreCase(advancedParamName)) {
      advancedParams.setReadTimeout(Integer.valueOf(advancedParamValue));
    } else if ("soLinger".equalsIgnoreCase(advancedParamName)) {
      advancedParams.setSoLinger(Integer.valueOf(advancedParamValue));
    } else if (ADVANCE_PARAM_THREADCOUNT.equalsIgnoreCase(advancedParamName)) {
      advancedParams.setThreadCount(Integer.valueOf(advancedParamValue));
    } else if ("writeBufferSize".equalsIgnoreCase(advancedParamName)) {
      advancedParams.setWriteBufferSize(Integer.valueOf(advancedParamValue));
    } else if ("reuseAddress".equalsIgnoreCase(advancedParamName)) {
      // Boolean.parseBoolean never throws: "TRUE" gives true, while "yes" or null give false.
      advancedParams.setReuseAddress(Boolean.parseBoolean(advancedParamValue));
    } else if ("tcpNoDelay".equalsIgnoreCase(advancedParamName)) {
      advancedParams.setTcpNoDelay(Boolean.parseBoolean(advancedParamValue));
    }

  }
}
