/*
 * A choice compositor: it keeps Sequence's behavior but prints under the tag held in
 * Constance.choice.
 */
package com.dc.esb.container.protocol.ws.server.xsd;

public class Choice extends Sequence {

  @Override
  public String getTagName() {
    return Constance.choice;
  }

}
