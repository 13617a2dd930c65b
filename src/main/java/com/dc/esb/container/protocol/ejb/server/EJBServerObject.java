/*
 * Remote interface exposing the connector's synchronous send methods; the argument-only sendSyn2T
 * overload is not declared here.
 */
package com.dc.esb.container.protocol.ejb.server;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface EJBServerObject extends EJBObject {
	public abstract Object sendSynF2T(String fromId, String toId,
			Object[] args) throws RemoteException;

	public abstract Object sendSyn2T(String toId,
			Object[] args) throws RemoteException;
}
