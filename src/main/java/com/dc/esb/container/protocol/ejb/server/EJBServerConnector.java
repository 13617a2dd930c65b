/*
 * Receives synchronous EJB remote calls and blocks the caller until the container answers.
 * sendSynF2T turns the call arguments into a new container context, hands it to the adaptor frame,
 * then waits on a ResponseCarrier stored in that context under "ejbLock". Later, send() with the
 * same context fills the carrier's data, marks it set and notifies, which wakes the waiting
 * caller. If the wait times out, the caller marks the carrier set itself, so a late send() skips
 * it. start() and stop() toggle a flag that only send() checks.
 */
package com.dc.esb.container.protocol.ejb.server;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.ResponseCarrier;
import com.dc.esb.container.protocol.ejb.EJBProtocolConfig;
import com.dc.esb.container.util.common.LogHelper;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * One instance plays two roles: the session bean that receives the remote call, and the server
 * connector that delivers the reply back to it.
 */
public class EJBServerConnector implements SessionBean, IServerConnector {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			EJBServerConnector.class);
	private Map<String, Object> map = new HashMap<String, Object>();

	public Object sendSynF2T(String fromid, String toid, Object[] args)
			throws RemoteException {
		// Null or empty arguments are rejected before any context is created or handed to the
		// frame.
		if (args == null || args.length == 0) {
			throw new RemoteException("Received args is null");
		}

		// Each call gets its own carrier, so concurrent requests wait on separate monitors.
		ResponseCarrier ejbLock = new ResponseCarrier();

		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		IBaseContext context = frame.createContext();
		ContextDataHelper.injectOriginalData(context, args);

		if (log.isDebugEnabled()) {
			log.debug("EJBServer has received request message:\n"
					+ LogHelper.logData(null, context));
		}

		if (fromid != null) {
			context.setDelocalizedValue("flowname", fromid);
		}

		// The cast fails with ClassCastException if the frame's context does not implement
		// ITransferableContext.
		if (toid != null) {
			((ITransferableContext) context).setDelocalizedValue(
					"immuneServiceid", toid, PropertyType.CONSTANT);
		}

		// send() looks up the carrier registered under "ejbLock" to deliver the reply.
		context.setLocalizedValue("connector", this);
		context.setLocalizedValue("ejbLock", ejbLock);
		frame.incomming(context, null, this.mode);

		Object result = null;
		synchronized (ejbLock) {
			try {
				// isAllSet is checked under the lock before waiting, so a reply that was already
				// delivered is not missed; its notify would have had no waiter.
				if (!ejbLock.isAllSet()) {
					ejbLock.wait(timeout);
				}
			} catch (InterruptedException ie) {
			}
		}
        
		if (!ejbLock.isAllSet()) {
            // The carrier is marked set on timeout, so a reply arriving afterwards fails the
            // !isAllSet check in send() and is dropped.
            ejbLock.setAllSet(true);
			throw new RemoteException("EJB server time out, ESB has not responsed in time");
		}
		result = ejbLock.getData();

		if (result == null) {
			throw new RemoteException("The responsed data is null");
		}

		return result;
	}

	public Object sendSyn2T(String toId, Object[] args) throws RemoteException {
		return sendSynF2T(null, toId, args);
	}

	public Object sendSyn2T(Object[] args) throws RemoteException {
		return sendSynF2T(null, null, args);
	}

	private int mode = 0;
	/**
	 * The wait lasts 5000 ms longer than the container's own timeout; for example, 30000 gives a
	 * wait of 35000 ms.
	 */
	private int timeout = ContainerConfig.getInstance().getTimeout() + 5000;
	private EJBProtocolConfig config = null;
	private boolean isStarted = false;

	public void setSessionContext(SessionContext arg0) throws EJBException {
	}

	public void ejbCreate() throws EJBException {
	}

	public void ejbRemove() throws EJBException {
	}

	public void ejbActivate() throws EJBException {
	}

	public void ejbPassivate() throws EJBException {
	}

	public ProtocolConfig getConfig() {
		return config;
	}

	public int getProtocolMode() {
		return this.mode;
	}

	public Object receive(IBaseContext conext) throws IOException {
		return null;
	}

	public Object send(IBaseContext conext) throws IOException {
		// The error code is recorded on the context before throwing, so the failure stays visible
		// on the context as well as in the exception.
		if (!isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(conext, "ESB-E-000043", msg);
			throw new IOException(msg);
		}

		ResponseCarrier lock = (ResponseCarrier) conext
				.getLocalizedValue("ejbLock");
		// A null carrier means the context did not come through sendSynF2T. An already set carrier
		// means the caller timed out or was already answered, and in both cases the reply is
		// ignored.
		if ((lock != null) && !lock.isAllSet()) {
			Object obj = ContextDataHelper.drawOriginalObject(conext);
			lock.setData(obj);
			// Data is stored before the flag, so a waiter that sees isAllSet can then read
			// getData.
			lock.setAllSet(true);

			synchronized (lock) {
				lock.notify();
			}
		}
		return null;
	}

	public void setConfig(ProtocolConfig config) {
		// Any config type other than EJBProtocolConfig throws ClassCastException here.
		this.config = ((EJBProtocolConfig) config);
	}

	public void start() throws ConnectException {
		this.isStarted = true;
	}

	public void stop() throws ConnectException {
		this.isStarted = false;
	}

	public boolean isStarted() {
		return this.isStarted;
	}
}
