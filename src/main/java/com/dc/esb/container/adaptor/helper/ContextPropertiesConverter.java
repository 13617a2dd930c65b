/*
 * Converts only the context stack to and from MXSD_element<i> and MXSD_stackSize properties.
 * context2Properties clears the pushed flag and calls pushStack on the given context before
 * reading its stack, so it changes that context. properties2Context creates a new context from the
 * adaptor frame, rebuilds the stack, marks it pushed and pops it.
 */
package com.dc.esb.container.adaptor.helper;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ContextPropertiesConverter {

	public static Properties context2Properties(IBaseContext context) {

		Properties pro = new Properties();
		ITransferableContext ctx = (ITransferableContext) context;
		ctx.setPushed(false);
		ctx.pushStack();
		List<String> stack = ctx.getStack();
		for (int i = 0; i < stack.size(); i++) {
			pro.setProperty("MXSD_element" + i, stack.get(i));
		}
		pro.setProperty("MXSD_stackSize", "" + stack.size());

		return pro;
	}

	public static IBaseContext properties2Context(Map props) {
		IBaseContext context = null;
		
		context = AdaptorFactory.getAdaptorFrame().createContext();
		
		Object stackSizeTemp = props.get("MXSD_stackSize");
		
		// A missing MXSD_stackSize gives an empty stack; values are cast to String, so other types
		// throw ClassCastException.
		int stackSize = stackSizeTemp == null ? 0 : Integer.parseInt((String) stackSizeTemp);
		List<String> stack = new ArrayList<String>();
		for (int i = 0; i < stackSize; i++) {
			stack.add((String) props.get("MXSD_element" + i));
		}
		((ITransferableContext) context).setStack(stack);
		((ITransferableContext) context).setPushed(true);
		((ITransferableContext) context).popStack();

		return context;
	}

}
