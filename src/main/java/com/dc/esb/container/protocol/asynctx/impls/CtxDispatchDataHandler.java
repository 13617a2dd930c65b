/*
 * Caches a Context as a bytes message on a queue, and later waits to receive it back by key.
 * sendContext stamps the message with the send time, timeout and key, copies the context in, and
 * sends it. receiveContext binds each receiver's listener to the caller's context and narrows
 * every selector to the key. Quotes in the key are doubled, so a'b becomes CTX_KEY='a''b'. It then
 * waits on the context until the listener fills it and calls notify, or until the timeout passes.
 * Finally it unbinds the listeners and throws if none of them took the context.
 */
package com.dc.esb.container.protocol.asynctx.impls;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.renribex.impls.esb.ESBConfig;

import java.util.List;

/**
 * 将Context缓存、获取的交互过程封成灵活的方法。
 */
public class CtxDispatchDataHandler
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(CtxDispatchDataHandler.class);
	private static final String KEYPROP = "CTX_KEY";
	
	/**
	 * 缓存context
	 * @throws CtxPutException 
	 */
	public static void sendContext(Sender sender, String key, IBaseContext context) throws CtxPutException
	{
		if(log.isDebugEnabled())
			log.debug("Send context with key=" + key + " to " + sender);
		
		MessageServerBytesMessage msg = new MessageServerBytesMessage();
		
		try
        {
        	//布置各种定时器。
			//注意: 这里要用localizedValue ! 还有, 最好除非有必要的取set值。
        	Object sendTime = context.getLocalizedValue("ctxSendTime");
        	if(sendTime == null)
        		sendTime = System.currentTimeMillis();

        	Object timeout = context.getLocalizedValue("ctxTimeout");
        	if(timeout == null)
        		timeout = ContainerConfig.getInstance().getTimeout();
        	
			msg.setStringProperty("MXSD_SENDTIMESTAMP", String.valueOf(sendTime));
			msg.setStringProperty("MXSD_TIMEOUT", String.valueOf(timeout));
        	msg.setStringProperty(KEYPROP, key);
        	
        	MsgCtxConverter.context2Msg(msg, context);
			//必要的
			msg.onSend();
			sender.send(msg);
        }
        catch(Exception e)
        {
			e.printStackTrace();
        	throw new CtxPutException("缓存Context到MOM-Queue出错", e);
        }
	}

	/**
	 * 从MOM中获取保存的Context。
	 * @param receivers
	 * @param key
	 * @throws CtxGetException 
	 */
	public static void receiveContext(List<Receiver> receivers, final String key, IBaseContext context) 
	throws CtxGetException
	{
		//注意单引号！
		String selector = new StringBuilder(KEYPROP).append("=").append("'").append(String.valueOf(key).replace("'", "''")).append("'").toString();

		// The wait defaults to 5000 ms and can be overridden by esb.container.recvctx.timeout; a
		// non-numeric value throws NumberFormatException out of this method.
		String _timeout = ESBConfig.getConfig().getProperty("esb.container.recvctx.timeout");
		int timeout = 5000;
		if(_timeout != null)
			timeout = Integer.parseInt(_timeout);
		
		boolean triggered = false;
		
		/*
		 * Note: 对Context加锁，以模拟并行状况
		 */
		synchronized(context)
		{
			//修改数据接收者们的过滤器，并等待Context返回。
			try
			{

				for(Receiver recv : receivers)
				{
					if(log.isDebugEnabled())
						log.debug("Change selector of " + recv + " to '" + selector + "'");
					
					/*
					 * 先设置Context的key并绑定到监听器，再修改过滤器。
					 */
					context.setLocalizedValue("key", key);
					((CtxListener)((ReceiverProxy)recv).getListener()).setContext(context);
					// Binding the listener before changing the selector means a matching message
					// that arrives at once already finds a context to fill.
					recv.modifySelectorAndReset(selector, KEYPROP + "='NULL'");	
				}
			
				try
				{
					// The listener notifies while holding this same monitor, so it can deliver
					// only once this wait releases the lock. An interrupt just ends the wait
					// early.
					context.wait(timeout);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			finally
			{
				for(Receiver recv : receivers)
				{
					if(log.isDebugEnabled())
						log.debug("Modify selector of " + recv + " to " + KEYPROP + "='NULL'");
					
					//监听器已取走Context时其context为null
					if(!triggered)
						triggered = (((CtxListener)((ReceiverProxy)recv).getListener()).getContext() == null);
					/*
					 * 解除监听器与Context的关联。
					 */
					((CtxListener)((ReceiverProxy)recv).getListener()).setContext(null);
				}
			}
		}
		if(!triggered)
		{
			// Flags the context before throwing, so code that still holds it can see that the
			// receive timed out.
			context.setLocalizedValue("isContextRuined", true);
			throw new CtxGetException("收取缓存Context超时, Key=" + key);
		}

	}
}
