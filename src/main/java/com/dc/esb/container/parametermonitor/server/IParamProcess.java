/*
 * Contract for handlers that take a raw monitoring payload and report success.
 */
package com.dc.esb.container.parametermonitor.server;

public interface IParamProcess {
    public boolean process(byte[] content);
}
