/*
 * Remote home interface whose create() hands out the EJBServerObject stub for the connector bean.
 */
package com.dc.esb.container.protocol.ejb.server;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface EJBServerHome extends EJBHome {
	public abstract EJBServerObject create() throws RemoteException,
			CreateException;
}
