/*
 * Client-side messaging handler that sends byte payloads to a named service with a long value and
 * Properties, either receiving reply bytes or sending one way. It can also start a provider
 * listener that hands work to an IServiceHandler on an Executor, and it offers reset and close.
 */
package com.renribex.interfaces.esb.client;

import com.renribex.interfaces.esb.UnknowServiceException;

import java.util.Properties;
import java.util.concurrent.Executor;

import javax.jms.JMSException;
import javax.naming.NamingException;

public abstract interface IClientHandler {

	public abstract void setConfig(IClientConfig paramIClientConfig);

	/**
	 * Every send form declares IllegalAppHeaderException, whose checkAppHeaders rejects Properties
	 * that already carry any of six MXSD header keys.
	 */
	public abstract byte[] send(String paramString,
			byte[] paramArrayOfByte, long paramLong,
			Properties paramProperties) throws JMSException,
			UnknowServiceException, NamingException, IllegalAppHeaderException;

	public abstract void startProviderListener(
			IServiceHandler paramIServiceHandler, Executor paramExecutor,
			String paramString) throws JMSException, UnknowServiceException,
			NamingException;

	public abstract void reset(String paramString) throws JMSException,
			NamingException, UnknowServiceException;

	/**
	 * This form takes two strings before the payload instead of one.
	 */
	public abstract byte[] send(String paramString1, String paramString2,
			byte[] paramArrayOfByte, long paramLong,
			Properties paramProperties) throws JMSException,
			UnknowServiceException, NamingException, IllegalAppHeaderException;

	public abstract void sendOneWay(String paramString,
			byte[] paramArrayOfByte, long paramLong,
			Properties paramProperties) throws JMSException,
			UnknowServiceException, NamingException, IllegalAppHeaderException;

	public abstract void setSecurityFlag(boolean paramBoolean);

	public abstract void setExecutor(Executor paramExecutor);

	public abstract Executor getExecutor();

	public abstract void close();
}
