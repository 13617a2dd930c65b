/*
 * Stand-in for the microservice runtime (saturn) of the maker, which no registry serves:
 * connections over asynchronous TCP channels carrying frames of a 4-byte big-endian length and
 * the message bytes.
 */
package com.dalnovex.saturn.runtime.interfaces.protocol;

public interface IConnect {
    void setGroupID(String groupID);

    String getGroupID();

    void setMsgDealListener(IMsgDealListener listener);

    void setExceptionListener(IExceptionListener listener);

    /** Sends one frame; handler, when not null, is told whether it was written. */
    void send(byte[] bytes, CallbackHandler handler);

    void stop();
}
