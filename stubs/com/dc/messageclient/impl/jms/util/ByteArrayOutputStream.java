/*
 * Stand-in for the message client's ByteArrayOutputStream (the message server's client, the
 * maker's product, served by no registry): the JDK's stream does the work.
 */
package com.dc.messageclient.impl.jms.util;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
