/*
 * Contract for supplying the local node ID string to callers.
 */
package com.dc.esb.security.impls;

public interface IKeyStore 
{
	public String getLocalNodeID();
}
