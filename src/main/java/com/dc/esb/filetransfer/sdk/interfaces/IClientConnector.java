/*
 * Contract for sending request bytes and returning reply bytes, which an implementation may leave
 * null.
 */
package com.dc.esb.filetransfer.sdk.interfaces;

public interface IClientConnector {
    byte[] send(byte[] bytes);
}
