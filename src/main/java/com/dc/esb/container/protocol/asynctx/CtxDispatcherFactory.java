package com.dc.esb.container.protocol.asynctx;

import com.dc.esb.container.protocol.asynctx.impls.DefaultCtxDispatcher;
import com.dc.esb.container.protocol.asynctx.impls.RequestKeyParser;
import com.dc.esb.container.protocol.asynctx.impls.ResponseKeyParser;
import com.renribex.impls.esb.ESBConfig;

/**
 * Holds the one context dispatcher of the process and the request and response key parsers.
 * The dispatcher class is named by esb.container.protocol.asyn.dispatcher (DefaultCtxDispatcher
 * when unset); the parsers by esb.container.protocol.asyn.reqkeyparser and
 * esb.container.protocol.asyn.respkeyparser.
 */
public class CtxDispatcherFactory {

	private static CtxDispatcher dispatcher;
	private static KeyParser reqKeyParser;
	private static KeyParser respKeyParser;

	/**
	 * The dispatcher of this container, made on first use; the context services start it. A
	 * dispatcher that can't be made is an IllegalStateException, as callers catch nothing here.
	 */
	public static synchronized CtxDispatcher getDispatcher() {
		if (dispatcher == null) {
			String name = ESBConfig.getConfig().getProperty("esb.container.protocol.asyn.dispatcher");
			if (name == null || name.trim().length() == 0) {
				try {
					dispatcher = new DefaultCtxDispatcher();
				} catch (CtxDispatchException e) {
					throw new IllegalStateException("Can not create the context dispatcher", e);
				}
			} else {
				dispatcher = (CtxDispatcher) create(name);
			}
		}
		return dispatcher;
	}

	public static synchronized KeyParser getReqKeyParser() {
		if (reqKeyParser == null) {
			String name = ESBConfig.getConfig().getProperty("esb.container.protocol.asyn.reqkeyparser");
			reqKeyParser = name == null || name.trim().length() == 0 ? new RequestKeyParser() : (KeyParser) create(name);
		}
		return reqKeyParser;
	}

	public static synchronized KeyParser getRespKeyParser() {
		if (respKeyParser == null) {
			String name = ESBConfig.getConfig().getProperty("esb.container.protocol.asyn.respkeyparser");
			respKeyParser = name == null || name.trim().length() == 0 ? new ResponseKeyParser() : (KeyParser) create(name);
		}
		return respKeyParser;
	}

	private static Object create(String name) {
		try {
			return Class.forName(name.trim()).newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("cannot create " + name, e);
		}
	}
}
