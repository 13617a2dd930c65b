/*
 * Parses SOAP envelopes through BuilderUtil and builds fault envelopes with Axiom SOAP factories.
 * The parsing methods catch XMLStreamException, print its trace and return null, so callers must
 * check for null. The setException methods create an envelope with an empty body when none is
 * passed. They return the envelope unchanged when the exception is null, and otherwise add a fault
 * built from the exception to its body.
 */
package com.dc.esb.container.protocol.ws.server.soapprocess.impl;

import com.dc.esb.container.protocol.ws.server.soapprocess.SOAPProcessor;
import com.dc.esb.container.protocol.ws.server.utils.BuilderUtil;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;

public class DefaultSOAPProcessor implements SOAPProcessor {
	/**
	 * The class has no instance fields, so one shared object, created at class load, serves all
	 * callers.
	 */
	private static SOAPProcessor soapprocessor = new DefaultSOAPProcessor();

	public static SOAPProcessor getInstance() {
		return soapprocessor;
	}
	
	public SOAPEnvelope getSOAPEnvelope(InputStream is) {
		SOAPEnvelope envelope = null;
		try {
			// The cast assumes the SOAP builder's document element is an envelope; on a parse
			// error envelope stays null and is returned as is.
			envelope = (SOAPEnvelope)BuilderUtil.getSOAPBuilder(is).getDocumentElement();
		}catch (XMLStreamException e) {
			e.printStackTrace();
		} 
		return envelope;
	}

	public SOAPEnvelope getSOAPEnvelope(Reader reader) {
		SOAPEnvelope envelope = null;
		try {
			envelope = (SOAPEnvelope)BuilderUtil.getSOAPBuilder(reader).getDocumentElement();
		}catch (XMLStreamException e) {
			e.printStackTrace();
		} 
		return envelope;
	}
	
	/**
	 * The 11 and 12 variants make the same builder call as getSOAPEnvelope, so the method name
	 * forces no SOAP version.
	 */
	public SOAPEnvelope getSOAPEnvelope11(InputStream is) {
		SOAPEnvelope envelope = null;
		try {
			envelope = (SOAPEnvelope)BuilderUtil.getSOAPBuilder(is).getDocumentElement();
		}catch (XMLStreamException e) {
			e.printStackTrace();
		} 
		return envelope;
	}

	public SOAPEnvelope getSOAPEnvelope11(Reader reader) {
		SOAPEnvelope envelope = null;
		try {
			envelope = (SOAPEnvelope)BuilderUtil.getSOAPBuilder(reader).getDocumentElement();
		}catch (XMLStreamException e) {
			e.printStackTrace();
		} 
		return envelope;
	}
	public SOAPEnvelope getSOAPEnvelope12(InputStream is) {
		SOAPEnvelope envelope = null;
		try {
			envelope = (SOAPEnvelope)BuilderUtil.getSOAPBuilder(is).getDocumentElement();
		}catch (XMLStreamException e) {
			e.printStackTrace();
		} 
		return envelope;
	}

	public SOAPEnvelope getSOAPEnvelope12(Reader reader) {
		SOAPEnvelope envelope = null;
		try {
			envelope = (SOAPEnvelope)BuilderUtil.getSOAPBuilder(reader).getDocumentElement();
		}catch (XMLStreamException e) {
			e.printStackTrace();
		} 
		return envelope;
	}
	
	/**
	 * Builds a new SOAP 1.2 envelope, attaches a body, then creates a fault with
	 * createSOAPFault(body) inside that body.
	 */
	public SOAPEnvelope getExceptionSOAPEnvelope(Exception e){
		SOAPFactory factory = BuilderUtil.getSOAP12actory();
		SOAPEnvelope envelope = factory.createSOAPEnvelope();
		SOAPBody body = factory.createSOAPBody();
		envelope.addChild(body);
		factory.createSOAPFault(body);
		return envelope;
	}
	
	
	/**
	 * The fault always comes from the SOAP 1.2 factory, whatever version the passed envelope has.
	 */
	public SOAPEnvelope setException(SOAPEnvelope enve, Exception ex){
		SOAPFactory factory = BuilderUtil.getSOAP12actory();
		if(enve == null){
			enve = factory.createSOAPEnvelope();
			// createSOAPBody(enve) attaches the new body, so enve.getBody() below finds it.
			factory.createSOAPBody(enve);
		}
		
		if(ex==null)
			return enve;
		// Adds a fault under the body, filled from the exception.
		factory.createSOAPFault(enve.getBody(), ex);
		return enve;
	}
	
	public SOAPEnvelope setException(SOAPEnvelope enve, Throwable t){
		SOAPFactory factory = BuilderUtil.getSOAP12actory();
		if(enve == null){
			enve = factory.createSOAPEnvelope();
			factory.createSOAPBody(enve);
		}
		
		if(t==null)
			return enve;
		// The Throwable becomes the cause of a new Exception because the factory's fault call
		// takes an Exception.
		Exception ex = new Exception(t);
		factory.createSOAPFault(enve.getBody(), ex);
		return enve;
	}
		

	public SOAPEnvelope setException(SOAPEnvelope enve, Exception t, boolean issoap12) {
		// Example: issoap12 false selects the SOAP 1.1 factory, so both a newly created envelope
		// and the fault use SOAP 1.1.
		SOAPFactory factory = issoap12?BuilderUtil.getSOAP12actory():BuilderUtil.getSOAP11actory();
		if(enve == null){
			enve = factory.createSOAPEnvelope();
			factory.createSOAPBody(enve);
		}
		
		if(t==null)
			return enve;
		factory.createSOAPFault(enve.getBody(),t);
		return enve;
	}

	

}
