/*
 * Stand-in for the message server's DCMessage (the maker's product, served by no registry): a
 * message as the server carries it, header bytes (FormatHeaderUtil) and body bytes.
 */
package com.dc.messageserver.core.impl.command;

public interface DCMessage {

    byte[] getAppHeader();

    byte[] getAppBody();
}
