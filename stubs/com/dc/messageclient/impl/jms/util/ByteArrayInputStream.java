/*
 * Stand-in for the message client's ByteArrayInputStream (the message server's client, the maker's
 * product, served by no registry): the JDK's stream does the work.
 */
package com.dc.messageclient.impl.jms.util;

public class ByteArrayInputStream extends java.io.ByteArrayInputStream {

    public ByteArrayInputStream(byte[] bytes) {
        super(bytes);
    }
}
