/*
 * Stores each request's context in a CtxDispatcher under a key parsed from the original request
 * data, so that later processing can find the context by that key. start gets the dispatcher from
 * the factory, starts it, and can create a configured KeyParser by reflection; stop stops the
 * dispatcher. invoke uses the dispatcher set in start, so start must run first.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.protocol.asynctx.CtxDispatchException;
import com.dc.esb.container.protocol.asynctx.CtxDispatcher;
import com.dc.esb.container.protocol.asynctx.CtxDispatcherFactory;
import com.dc.esb.container.protocol.asynctx.KeyParser;
import com.dc.esb.container.util.common.ObjectHelper;
import com.renribex.impls.esb.ESBConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public class CacheCtxBService implements IBaseService {
	private AtomicBoolean isStarted = new AtomicBoolean();
	private CtxDispatcher ctxDispatcher;
	/**
	 * Used both as the configuration property name and as the context key for a per-request
	 * parser.
	 */
	private static final String REQ_KEY_PARSER = "esb.container.protocol.asyn.reqKeyParser";
	private KeyParser reqParser;

	@Override
	public boolean isStarted() {
		return isStarted.get();
	}

	@Override
	public void start() throws ServiceMaintainException {
		// compareAndSet makes only one caller run the start-up, even when calls overlap.
		if (isStarted.compareAndSet(false, true)) {
			ctxDispatcher = CtxDispatcherFactory.getDispatcher();
            try {
                ctxDispatcher.start();
				String _reqParser = ESBConfig.getConfig().getProperty(REQ_KEY_PARSER);
				// The configured class must implement KeyParser and have a public no-argument
				// constructor; any failure is rethrown as ServiceMaintainException.
				if (_reqParser != null)
					reqParser = (KeyParser) Class.forName(_reqParser).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                throw new ServiceMaintainException(e);
            }
        }
	}

	@Override
	public void stop() throws ServiceMaintainException {
		// Only a started service stops its dispatcher, and only once.
		if (isStarted.compareAndSet(true, false)) {
			try {
				ctxDispatcher.stop();
			} catch (CtxDispatchException e) {
				e.printStackTrace();
				throw new ServiceMaintainException(e);
			}
		}
	}

	@Override
	public IServiceDataObject invoke(IServiceDataObject serviceData,
			IBaseContext context) throws InvokeException {
		// a parser set on the context takes precedence over the configured one
		KeyParser reqParser = (KeyParser) context.getLocalizedValue(REQ_KEY_PARSER);
		reqParser = reqParser == null ? this.reqParser : reqParser;
		if (reqParser == null) {
			throw new InvokeException("You have no param named [" + REQ_KEY_PARSER
				+ "] in node configuration!");
		}
		try {
			Object originalData = context.getLocalizedValue("originalData");
			// The original data is converted to bytes before parsing; parse and store failures are
			// rethrown as InvokeException.
			String key = reqParser.parseKey(ObjectHelper.objectToByteArray(originalData), context);
			ctxDispatcher.put(key,context);
		} catch (Exception e) {
			e.printStackTrace();
			throw new InvokeException(e);
		}

		return serviceData;
	}
}
