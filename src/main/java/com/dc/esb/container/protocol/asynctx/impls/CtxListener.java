/*
 * Receives cached-context messages and either hands the data to a waiting thread or, for late
 * messages, starts an error reply. The receiving side binds a context with setContext and waits on
 * it. onMessage compares the time elapsed since MXSD_SENDTIMESTAMP with MXSD_TIMEOUT. If the
 * message is in time and the bound context's localized key matches CTX_KEY ignoring case, it
 * unbinds, copies the message in, restores the timing values and notifies. Expired messages,
 * messages with no bound context and key mismatches each build a fresh context from the message,
 * mark it as an error reply, and pass it to the adaptor frame.
 */
package com.dc.esb.container.protocol.asynctx.impls;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.ReceiverListener;

import javax.jms.JMSException;

public class CtxListener implements ReceiverListener
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(CtxListener.class);
	
	/**
	 * Context a waiting thread is blocked on; null when nobody waits or after delivery.
	 */
	private IBaseContext context = null;
	private ReceiverProxy rp = null;
	
	void setReceiverProxy(ReceiverProxy rp)
	{
		this.rp = rp;
	}
	
	ReceiverProxy getReceiverProxy()
	{
		return rp;
	}

	public void setContext(IBaseContext context)
	{
		this.context = context;
	}
	
	public IBaseContext getContext()
	{
		return this.context;
	}

	@Override
	public void onMessage(MessageServerBytesMessage msg)
	{
        try
        {
        	String sendTime = msg.getStringProperty("MXSD_SENDTIMESTAMP");
        	String timeout = msg.getStringProperty("MXSD_TIMEOUT");
        	String key = msg.getStringProperty("CTX_KEY");
        	
        	// Example: sent at 1000 with a timeout of 30000, a message read at 31000 has 30000
        	// elapsed and counts as expired, because the test uses >=.
        	long currTime = System.currentTimeMillis();
        	// A missing or non-numeric property throws NumberFormatException, which the
        	// JMSException handler below does not catch.
        	long firstSendTime = Long.parseLong(sendTime);
        	int to = Integer.parseInt(timeout);
        	
            // 判断是否超时
        	if((currTime - firstSendTime) >= to)
        	{
        		if(log.isErrorEnabled())
        		{
        			log.error("CurrentTime = " + currTime);
        			log.error("FirstSendTime =" + firstSendTime);
           			log.error("TimeOut = " + to);
            		log.error("Receive a timeout cached-context, key=" + key);
        			log.error("Starts a timeout journey!");
        		}
    			IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
    			// A new context is built here because no thread is waiting for this message's
    			// data.
    			IBaseContext context = frame.createContext();
    			MsgCtxConverter.msg2Context(msg, context);
    			AdaptorHelper.setError(context, "ESB-E-000052", "Cached context times out!");
    			context.setLocalizedValue("isReply", true);
    			frame.incomming(context, null, 1);

        	}
        	else
        	{
	        	// Copied to a local, so a concurrent setContext(null) cannot change which object
	        	// is locked and checked.
	        	IBaseContext ctx = this.context;
	        	if(ctx != null)
	        	{
	        			synchronized(ctx)
	        			{
	        				//这里可以利用Context的唯一标示key来验证，但是不要用水平模式查找，否则不一致
	        				String key_ctx = (String)ctx.getLocalizedValue("key");
	        				if((ctx != null) && (key.equalsIgnoreCase(key_ctx)))
	        				{
	        		        	 //注意存入顺序：Context不要转成真正的SCLiteContext
	        		        	this.setContext(null);
	        		        	MsgCtxConverter.msg2Context(msg, ctx);
	        		        	// Stored as the message's strings, so a later sendContext keeps
	        		        	// the first send time and timeout.
	        		        	ctx.setLocalizedValue("ctxSendTime", sendTime);
	        		        	ctx.setLocalizedValue("ctxTimeout", timeout);
	        		            //通知阻塞线程
	        					ctx.notify();
	        				}
			            	else
				        	{
				            	if(log.isErrorEnabled())
				            	{
				            		log.error("CtxListener has received a message but out of date! The key is: " + key);
				            		log.error("CurrentTime = " + currTime);
				                	log.error("FirstSendTime =" + firstSendTime);
				               		log.error("TimeOut = " + to);
				            	}
			        			IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
			        			IBaseContext context = frame.createContext();
			        			MsgCtxConverter.msg2Context(msg, context);
			        			AdaptorHelper.setError(context, "ESB-E-000052", "Cached context times out!");
			        			context.setLocalizedValue("isReply", true);
			        			frame.incomming(context, null, 1);

				        	}
	        			}
	        	}
	        	else
	        	{
	            	if(log.isErrorEnabled())
	            	{
	            		log.error("CtxListener has received a message but out of date! The key is: " + key);
	                    log.error("CurrentTime = " + currTime);
	                	log.error("FirstSendTime =" + firstSendTime);
	               		log.error("TimeOut = " + to);
	            	}
        			IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
        			IBaseContext context = frame.createContext();
        			MsgCtxConverter.msg2Context(msg, context);
        			AdaptorHelper.setError(context, "ESB-E-000052", "Cached context times out!");
        			context.setLocalizedValue("isReply", true);
        			frame.incomming(context, null, 1);
        		}
        	}
        }
        catch (JMSException e)
        {
        	// Only JMSException from reading properties is handled; the message is then dropped
        	// after the trace is printed.
        	e.printStackTrace();
        }
	}
}
