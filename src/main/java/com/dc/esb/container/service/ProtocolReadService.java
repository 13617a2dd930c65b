/*
 * Reads the incoming message from the connector stored in the context and injects it as the
 * original data. The read is skipped entirely when data or originalData is already present.
 * Failures are recorded on the context through AdaptorHelper.setError with code ESB-E-000042
 * instead of being thrown, and every path returns the data argument.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 读取数据的服务，将数据注入到上下文中
 */
public class ProtocolReadService implements IBaseService {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ProtocolReadService.class);

	private boolean started = false;

	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		// Either a non-null data object or an existing originalData short-circuits the read, so
		// placing this service twice in a flow does not read twice.
		if ((data != null) || (context.getLocalizedValue("originalData") != null))
			return data;
		Object connector = context.getLocalizedValue("connector");
		// Without a connector there is nothing to read from, so the error is set and the method
		// returns without injecting anything.
		if (connector == null) {
			log.error("Can not find data connector!");
			AdaptorHelper.setError(context, "ESB-E-000042",
					"Can not find data connector!");
			return data;
		}

		Object readObj = null;
		long begin = 0;
		try {
			begin = System.currentTimeMillis();
			readObj = ((IConnector) connector).receive(context);
			// A null receive result is turned into an IOException so that it takes the same error
			// path as a failed read.
			if (readObj == null) {
				throw new IOException("接收到的报文为null!");
			}
			long end = System.currentTimeMillis();
			long elapsed = end - begin;
			// Reads slower than 10000 ms are logged at error level but still accepted; for
			// example, a 12000 ms read is logged and its data is then injected.
			if (elapsed > 10000) {
				log.error("Reading of "
						+ Thread.currentThread().getName() + " access to "
						+ elapsed + "ms" + context);
			}
		} catch (Throwable e) {
			// If the context's code is already ESB-E-000062, ignoring case, the failure returns at
			// once, without logging or calling setError.
			if ("ESB-E-000062".equalsIgnoreCase(
					context.getDelocalizedValue("code"))) {
				return data;
			}
			// begin is set just before receive, so elapsed measures the time from the start of the
			// read to the failure.
			long elapsed = System.currentTimeMillis() - begin;
			StringWriter w = new StringWriter();
			PrintWriter p = new PrintWriter(w);
			e.printStackTrace(p);
			p.flush();
			log.error("Begin read time _" + begin
					+ "_ Total read time_" + elapsed + "_" + w.getBuffer()
					+ context);
			AdaptorHelper.setError(context, "ESB-E-000042",
					"read data failed!");

			return data;
		}
		// Reached only after a non-null read.
		ContextDataHelper.injectOriginalData(context, readObj);
		return data;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() throws ServiceMaintainException {
		started = true;
	}

	@Override
	public void stop() throws ServiceMaintainException {
		started = false;
	}

}
