/*
 * An all compositor: it keeps Sequence's behavior but prints under the tag held in Constance.all.
 */
package com.dc.esb.container.protocol.ws.server.xsd;

public class All extends Sequence {

  @Override
  public String getTagName() {
    return Constance.all;
  }
}
