/*
 * Callback that receives each inbound message's bytes and may throw any exception.
 */
package com.dc.esb.filetransfer.sdk.interfaces;

public interface IReceiverListener {

    void onMessage(byte[] msg) throws Exception;

}
