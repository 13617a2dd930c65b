/*
 * Declares how a forwarding sender is set up with a LoopAddress, sends a raw byte buffer and
 * reports the address it holds.
 */
package com.dc.esb.container.service.forward.interfaces;

import com.dc.esb.container.service.forward.LoopAddress;

public interface IForwardSender {

    public void sendMessage(byte[] sbuffer) throws Exception;

    /**
     * 初始化
     */
    public void init(LoopAddress address) throws Exception;

    public LoopAddress getAddress();

}
