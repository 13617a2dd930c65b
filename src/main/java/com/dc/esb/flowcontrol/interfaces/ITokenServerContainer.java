/*
 * Holds token server lists keyed by a pair of strings and hands out a free token for a Properties
 * request. Tokens can be stored as a bean or as a string id, lists can be added or removed with a
 * boolean flag, and containsKey and contains test whether a pair is present.
 */
package com.dc.esb.flowcontrol.interfaces;

import java.util.Map;
import java.util.Properties;

public abstract interface ITokenServerContainer {

	/**
	 * Raw Map, so callers must cast keys and values themselves.
	 */
	public abstract Map getTokenServerMap();

	public abstract ITokenBean getFreeToken(Properties paramProperties);

	public abstract ITokenServerList getTokenList(String paramString1,
			String paramString2);

	public abstract void setToken(String paramString1, String paramString2,
			ITokenBean paramITokenBean);

	public abstract void setToken(String paramString1, String paramString2,
			String paramString3);

	public abstract void clearAll();

	public abstract void addServerList(String paramString1,
			String paramString2, ITokenServerList paramITokenServerList,
			boolean paramBoolean);

	public abstract void addServerList(String paramString1,
			String paramString2, String paramString3, String paramString4,
			String paramString5, String paramString6, String paramString7,
			ITokenServerList paramITokenServerList, boolean paramBoolean);

	/**
	 * Takes the same seven strings and flag as the long addServerList, and returns the removed
	 * list.
	 */
	public abstract ITokenServerList removeServerList(String paramString1,
			String paramString2, String paramString3, String paramString4,
			String paramString5, String paramString6, String paramString7,
			boolean paramBoolean);

	public abstract boolean containsKey(String paramString1,
			String paramString2);
        
        /**
         * Returns a String, unlike containsKey, which returns only a boolean for the same two ids.
         */
        public abstract String contains(String sourceId, String targetId);
}
