/*
 * Declares a request-reply client that sends a byte payload with a header map and returns the
 * reply bytes. Overloads add a timeout and a target Address, and failures surface as timeout or
 * invalid-header exceptions.
 */
package com.dc.esb.dualasyn.interfaces.momclient;

import com.dc.esb.dualasyn.impls.config.Address;
import com.dc.esb.dualasyn.interfaces.exception.IllegalAppHeaderException;

import java.util.Map;

import org.apache.commons.httpclient.util.TimeoutController;

/** 
 *  功能说明：同步消息客户端
 */
public interface ISynchroClient {

	public byte[] send(byte[] payload, Map header, int timeOut, Address add) throws TimeoutController.TimeoutException, IllegalAppHeaderException;

	public byte[] send(byte[] payload, Map header, int timeOut) throws TimeoutController.TimeoutException, IllegalAppHeaderException;

	public byte[] send(byte[] payload, Map header) throws TimeoutController.TimeoutException, IllegalAppHeaderException;

}
