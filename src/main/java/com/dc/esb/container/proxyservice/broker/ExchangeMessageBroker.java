/*
 * Copies a ContainerExchangeMessage into a transferable context. The stack and merge rules go in
 * as new lists, all beans become delocalized beans, and any original data becomes a localized
 * value. Any exception the message carries is turned into a context error.
 */
package com.dc.esb.container.proxyservice.broker;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.IRule;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.proxyservice.ContainerExchangeMessage;
import com.dc.esb.proxyservice.message.ExchangeMessage;

import java.util.ArrayList;
import java.util.List;

public class ExchangeMessageBroker {
	public static void msg2Context(ExchangeMessage msg, IBaseContext context){
		ITransferableContext transContext = (ITransferableContext)context;
		
		ContainerExchangeMessage cMsg = (ContainerExchangeMessage)msg;
		// A new list is handed over, so later pushes and pops on the context leave the message's
		// own stack list unchanged.
		transContext.setStack(new ArrayList<>(cMsg.getStack()));
		transContext.setDelocalizedBeans(cMsg.getAllBeans());
		Object originalData = cMsg.getOriginalData();
		if ( originalData !=null ) {
			transContext.setLocalizedValue("originalData", originalData);
		}
		List<IRule> rules = cMsg.getMergeRules();
		if (rules!=null){
			transContext.setMergeRules(new ArrayList<IRule>(rules));
		}
		Exception e = cMsg.getException();
		if (e!=null){
			// When the message carries a code bean, its value and the message bean's value become
			// the error. Otherwise the generic ESB-E-000004 code is set with the full exception
			// trace.
			PropertyBean pb = cMsg.getBean("code");
			if (pb!=null){
				AdaptorHelper.setError(transContext, pb.getValue(), "Exception found when invoking proxy service, caused by:\n" + cMsg.getBean("message").getValue());
			}else{
				AdaptorHelper.setError(transContext, "ESB-E-000004", "Exception found when invoking proxy service, caused by:\n" + ExceptionHelper.fullPrintException(e));
			}
		}
	}
}
