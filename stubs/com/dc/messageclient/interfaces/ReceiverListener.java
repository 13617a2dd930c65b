/*
 * Stand-in for the message client's ReceiverListener (the message server's client, the maker's
 * product, served by no registry).
 */
package com.dc.messageclient.interfaces;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;

public interface ReceiverListener {

    void onMessage(MessageServerBytesMessage message);
}
