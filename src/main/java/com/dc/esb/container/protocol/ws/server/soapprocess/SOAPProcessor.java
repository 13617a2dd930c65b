/*
 * Contract for parsing SOAP envelopes from byte or character streams and for putting exception
 * faults into envelopes. INSTANCES holds the DefaultSOAPProcessor singleton, so callers can reach
 * the implementation through this interface constant.
 */
package com.dc.esb.container.protocol.ws.server.soapprocess;

import com.dc.esb.container.protocol.ws.server.soapprocess.impl.DefaultSOAPProcessor;

import java.io.InputStream;
import java.io.Reader;

import org.apache.axiom.soap.SOAPEnvelope;

public interface SOAPProcessor {
	public static final SOAPProcessor INSTANCES = DefaultSOAPProcessor.getInstance();
	
	public SOAPEnvelope getSOAPEnvelope(InputStream is);
	public SOAPEnvelope getSOAPEnvelope(Reader reader);
	
	public SOAPEnvelope getExceptionSOAPEnvelope(Exception e);
	
	public SOAPEnvelope setException(SOAPEnvelope enve, Exception ex);
	/**
	 * issoap12 chooses between SOAP 1.2 and SOAP 1.1 when building the fault.
	 */
	public SOAPEnvelope setException(SOAPEnvelope enve, Exception ex, boolean issoap12);
	public SOAPEnvelope setException(SOAPEnvelope enve, Throwable t);
}
