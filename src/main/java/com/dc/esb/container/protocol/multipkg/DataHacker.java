/*
 * Reassembles a response that arrives split across several packages before the context is treated
 * as a reply. hack parses a get-key from the raw bytes in the context's "originalData", asks a
 * CheckPoint to inspect the context, and for a multi-package member calls receiveMulti to fetch
 * the partial package stored under that key and link the new part. An incomplete package is stored
 * back under the same key with sendMulti and the context is closed; a complete one replaces the
 * context's original data. The methods share state only through the context's localized values:
 * "originalData", "MultiPackage", "ctxGetKey", "isReply" and "isContextRuined".
 */
package com.dc.esb.container.protocol.multipkg;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ISystemicContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.asynctx.CtxDispatchException;
import com.dc.esb.container.protocol.asynctx.CtxDispatcherFactory;
import com.dc.esb.container.protocol.asynctx.impls.local.CtxTimeoutMarcher;
import com.dc.esb.container.protocol.asynctx.impls.local.LocalCtxDispatcher;
import com.dc.esb.container.protocol.asynctx.impls.local.LocalCtxDispatcherConfig;
import com.dc.esb.container.protocol.asynctx.impls.local.WrappedContext;
import com.dc.esb.container.util.common.LogHelper;

import java.io.IOException;

public class DataHacker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(DataHacker.class);

	/**
	 * Builds a fresh CheckPoint and lets it inspect the context; hack uses the result to decide
	 * whether this message is a single package or one member of a set.
	 */
	private static CheckPoint checkPoint(IBaseContext context)
			throws IOException {
		CheckPoint cp = FactoryBuilder.getFactory().newCheckPoint();
		cp.check(context);
		return cp;
	}

	private static MultiDataPackage receiveMulti(
			String getKey, IBaseContext context, CheckPoint cp)
			throws IOException, CtxDispatchException {

		MultiDataPackage dpackage = null;

		if(log.isDebugEnabled())
			log.debug("Start to receive uncompleted data package! Selector key is "	+ getKey);

		// originalData is cleared before the dispatcher get, so a null read afterwards means
		// nothing was stored under the key and this is the first member to arrive.
		context.setLocalizedValue("MultiPackage", true);
		context.removeLocalizedValue("originalData");
		CtxDispatcherFactory.getDispatcher().get(getKey, context);
		byte[] bytes = (byte[]) context.getLocalizedValue("originalData");
		if (bytes == null) {
			if(log.isDebugEnabled())
				log.debug("Create a new empty data package for the firstly returned member!");
			dpackage = FactoryBuilder.getFactory().newMultiDataPackage();
		} else {
			dpackage = FactoryBuilder.getFactory().deserialize(bytes);
			if(log.isDebugEnabled())
				log.debug("Receive uncompleted data package from mom-queue:\n"	+ dpackage);
		}

		if(log.isDebugEnabled())
			log.debug("Linking data package...");
		// Adds the member described by the check point to the package, which decides whether it is
		// now complete.
		dpackage.link(cp);		

		//remove ctx from cache
		if (dpackage.isCompleted() && CtxDispatcherFactory.getDispatcher() instanceof LocalCtxDispatcher) {
			WrappedContext wc = LocalCtxDispatcherConfig.getCachedContexts().remove(getKey);
			synchronized (CtxTimeoutMarcher.getContexts()) {
				CtxTimeoutMarcher.getContexts().remove(getKey);
			}
			if (wc != null)
				((ISystemicContext) wc.getContext()).close();
		}
		
		return dpackage;
	}
	
	private static void sendMulti(String putKey,  IBaseContext context,MultiDataPackage dpackage) 
			throws IOException,	CtxDispatchException{
		
		if(log.isDebugEnabled())
	        log.debug("Sending uncompleted data package \n" + dpackage);
		
		// The partial package travels as serialized bytes in originalData, so the next member's
		// receiveMulti can get and deserialize it under the same key.
		byte[] bytes = FactoryBuilder.getFactory().serialize(dpackage);
		context.setLocalizedValue("originalData", bytes);
		CtxDispatcherFactory.getDispatcher().put(putKey, context);
	}
	
	public static void hack(IBaseContext context) throws IOException,
			CtxDispatchException {

		Object obj = context.getLocalizedValue("originalData");
		String getKey = CtxDispatcherFactory.getRespKeyParser().parseKey(
				(byte[])obj, context);
		// A missing or empty key is thrown here, before the try block, so the caller sees it
		// instead of a ruined-context flag.
		if (getKey == null || getKey.equals("")) {
			throw new CtxDispatchException("Parse get-key failed!");
		}
		
		context.setLocalizedValue("ctxGetKey", getKey);
		if(log.isDebugEnabled())
			log.debug("Start a new thread to process context dispatching...");
		
		try {
			CheckPoint cp = checkPoint(context);			
			
			if(log.isDebugEnabled())
				log.debug("\n" + cp);

			// A single package skips reassembly and goes straight to being marked as a reply with
			// its own data.
			if (!cp.isSinglePackage()) {
				
				MultiDataPackage dpackage = receiveMulti(getKey, context, cp);
				// While members are still missing, this context is closed and the method returns
				// without setting isReply.
				if (!dpackage.isCompleted()) {
					sendMulti(getKey, context, dpackage);
					((ISystemicContext)context).close();
					return;
				}
				
				Object object = dpackage.completeData();
				ContextDataHelper.injectOriginalData(context, object);		

				if(log.isDebugEnabled())
					log.debug("Message is completed:\n" + LogHelper.logData(null, context));				
			}
			context.setLocalizedValue("isReply", true);
		} catch (IOException e) {
			context.setLocalizedValue("isContextRuined", true);
			log.error(e);
		} catch (CtxDispatchException e) {
			log.error(e);
			context.setLocalizedValue("isContextRuined", true);
		}
	}
}
