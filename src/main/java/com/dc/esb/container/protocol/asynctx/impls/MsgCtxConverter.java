/*
 * Converts between a context's stack and message properties. context2Msg pushes the context onto
 * its stack, writes each element as property MXSD_element<i> with the count in MXSD_stackSize, and
 * writes the body bytes. msg2Context reads those properties back, pops the stack to restore the
 * context and, for multi-package contexts, restores the body. Example: a three-element stack
 * travels as MXSD_element0 to MXSD_element2 with MXSD_stackSize "3".
 */
package com.dc.esb.container.protocol.asynctx.impls;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.jms.JMSDataHandler;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageserver.core.impl.command.DCMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

public class MsgCtxConverter {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			MsgCtxConverter.class);

	/**
	 * The message must be a MessageServerBytesMessage and the context an ITransferableContext, or
	 * the casts throw; a missing MXSD_stackSize makes parseInt throw NumberFormatException.
	 */
	public static void msg2Context(DCMessage msg, IBaseContext context) {
		Map props = ((MessageServerBytesMessage) msg).getProperties();
		int stackSize = Integer.parseInt((String) props.get("MXSD_stackSize"));
		List<String> stack = new ArrayList<String>();
		for (int i = 0; i < stackSize; i++) {
			// A missing element property is added as a null entry.
			stack.add((String) props.get("MXSD_element" + i));
		}
		((ITransferableContext) context).setStack(stack);
		((ITransferableContext) context).setPushed(true);
		((ITransferableContext) context).popStack();//通过pop()操作从stack中恢复context信息
		// The flag is read after popStack, so it comes from the restored context.
		Boolean multiPackage = (Boolean) context.getLocalizedValue("MultiPackage");
		if (multiPackage != null && multiPackage) {//多包时从消息中取出报文体
			byte[] bytes = null;
			try {
				bytes = (byte[]) JMSDataHandler.receiveMessage((MessageServerBytesMessage) msg);//从msg中获取报文信息
			} catch (JMSException e) {
				e.printStackTrace();
			}
			// An empty body or a failed read leaves originalData as it was.
			if (bytes != null && bytes.length > 0)
				context.setLocalizedValue("originalData", bytes);
			if (log.isDebugEnabled()) 
				log.debug("Convert message to context, the length of body is "+ (bytes==null? 0:bytes.length));
		}
	}

	public static void context2Msg(DCMessage msg, IBaseContext context) throws JMSException {
		ITransferableContext ctx = (ITransferableContext)context;
		ctx.setPushed(false);
		ctx.pushStack();//将context信息压入stack
		List<String> stack = ctx.getStack();
		for (int i = 0; i < stack.size(); i++) {
			((MessageServerBytesMessage) msg).setStringProperty("MXSD_element"+ i, stack.get(i));
		}
		// The body defaults to an empty array, so writeBytes always receives an array, including
		// for contexts that are not multi-package.
		byte[] bytes = new byte[0];
		Boolean multiPackage = (Boolean) context.getLocalizedValue("MultiPackage");
		if (multiPackage != null && multiPackage) {
			Object obj = context.getLocalizedValue("originalData");
			if (obj != null && obj instanceof byte[]) 
				bytes = (byte[]) obj;// 取出报文
		}
		((MessageServerBytesMessage) msg).setStringProperty("MXSD_stackSize",""+stack.size());
		((MessageServerBytesMessage) msg).writeBytes(bytes);
	}

}
