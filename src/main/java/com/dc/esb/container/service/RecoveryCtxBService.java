/*
 * Restores a saved context when an asynchronous response arrives. `start` obtains the dispatcher
 * from `CtxDispatcherFactory`, starts it, and optionally instantiates a default `KeyParser` named
 * in ESB configuration. `invoke` chooses a parser, derives a key from the "originalData" value and
 * passes the key with the context to the dispatcher, then runs the UUID check. The dispatcher is
 * assigned only in `start`, so `invoke` depends on `start` having run first.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.asynctx.CtxDispatchException;
import com.dc.esb.container.protocol.asynctx.CtxDispatcher;
import com.dc.esb.container.protocol.asynctx.CtxDispatcherFactory;
import com.dc.esb.container.protocol.asynctx.KeyParser;
import com.dc.esb.container.util.common.ObjectHelper;
import com.renribex.impls.esb.ESBConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public class RecoveryCtxBService implements IBaseService {


	private static final MyLog log = MyLogHelper.getFactory().getLog(RecoveryCtxBService.class);

	private AtomicBoolean isStarted = new AtomicBoolean();

	private CtxDispatcher ctxDispatcher;

	private static final String RES_KEY_PARSER = "esb.container.protocol.asyn.respKeyParser";

	private KeyParser resParser;

	@Override
	public boolean isStarted() {
		return isStarted.get();
	}

	@Override
	public void start() throws ServiceMaintainException {
		// compareAndSet makes only the first of repeated or concurrent start calls create and
		// start the dispatcher; later calls do nothing.
		if (isStarted.compareAndSet(false, true)) {
			ctxDispatcher = CtxDispatcherFactory.getDispatcher();
			try {
				ctxDispatcher.start();

				String _resParser = ESBConfig.getConfig().getProperty(RES_KEY_PARSER);
				// Without this property there is no default parser, so every invoke must then find
				// a parser in the context or it throws.
				if (_resParser != null)
					resParser = (KeyParser) Class.forName(_resParser).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				throw new ServiceMaintainException(e);
			}

		}
	}

	@Override
	public void stop() throws ServiceMaintainException {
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
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		// A parser placed in the context under the same key as `RES_KEY_PARSER` takes precedence
		// over the one loaded at start.
		KeyParser resParser = (KeyParser) context.getLocalizedValue("esb.container.protocol.asyn.respKeyParser");
		resParser = resParser == null ? this.resParser : resParser;
		if (resParser == null)
			throw new InvokeException("You have no param named [" + RES_KEY_PARSER + "] in node configuration!");

		try {
			
			Object originalData = context.getLocalizedValue("originalData");
			// The key is parsed from the serialized form of "originalData", the value an earlier
			// step stored in the context.
			String key = resParser.parseKey(ObjectHelper.objectToByteArray(originalData), context);

			if (log.isDebugEnabled()) {
				String content = new String(ObjectHelper.objectToByteArray(originalData));
				log.debug("content=" + content + ",key=" + key);
			}
			
			// The return value is ignored; the step relies on the dispatcher acting on the context
			// passed in, which the following debug line logs as recovered.
			ctxDispatcher.get(key, context);
			AdaptorHelper.checkUUID(context);

			if (log.isDebugEnabled())
				log.debug("恢复上下文完成:" + context);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw new InvokeException(e);
		}
	}

}
