/*
 * Socket server with a blocking-style execute step and a close.
 */
package com.dc.esb.flowcontrol.interfaces;

public abstract interface ITokenSocketServer {

    public abstract void execute() throws Throwable;

    public abstract void close();
}
