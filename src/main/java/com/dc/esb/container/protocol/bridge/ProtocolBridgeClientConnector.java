/*
 * Receives bridged replies from the shared in-memory queues and hands them to the adaptor frame as
 * asynchronous responses. start launches one listener thread per queue. Each thread takes
 * InnerMessages, builds a context, and matches it to its waiting request through a response key
 * and the context dispatcher before passing it on. receive does the same key matching for a
 * context that already holds the original data, while send does nothing and returns null.
 */
package com.dc.esb.container.protocol.bridge;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.asynctx.CtxDispatchException;
import com.dc.esb.container.protocol.asynctx.CtxDispatcherFactory;
import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;

import java.io.IOException;

public class ProtocolBridgeClientConnector implements IServerConnector{
	private MyLog log = MyLogHelper.getFactory().getLog(ProtocolBridgeClientConnector.class);
	private boolean isStarted = false;
	private ProtocolConfig config;
	private QueueListener[] listenerThreads;

	@Override
	public ProtocolConfig getConfig() {
		return config;
	}

	@Override
	public int getProtocolMode() {
		return config.getMode();
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public Object receive(IBaseContext context) throws IOException {
		// The original data must be a byte array, since it is cast to byte[] for the key parser. A
		// missing key or failed dispatch marks the context ruined and returns null instead of
		// throwing.
		Object obj = ContextDataHelper.drawOriginalObject(context);
		String getkey = CtxDispatcherFactory.getRespKeyParser().parseKey((byte[])obj,context);
		
		try {
			if(getkey == null || getkey.equals(""))throw new CtxDispatchException("Parse get-key failed!");
			CtxDispatcherFactory.getDispatcher().get(getkey, context);
			return obj;
		} catch (CtxDispatchException e) {
			e.printStackTrace();
			context.setLocalizedValue("isContextRuined", true);
			return null;
		}
	}

	@Override
	public Object send(IBaseContext context) throws IOException {
		return null;
	}

	@Override
	public void setConfig(ProtocolConfig config) {
		this.config = config;
	}

	@Override
	public void start() throws ConnectException {
		// Calling start again while started does nothing, so no second set of listeners is
		// created.
		if(!isStarted){
			
			CircleLinked<BlockingQueueAgent<InnerMessage>> memoryQlist = SharedQueueManager.getInstance().getMemoryQueue();
			int qCount = memoryQlist.getSize();
			this.listenerThreads = new QueueListener[qCount];
	        // Each listener runs on its own thread. Only the listeners are kept, not the Thread
	        // objects, so stop works through their flags.
	        for(int i=0; i<qCount; i++) {
	            BlockingQueueAgent<InnerMessage> queue =memoryQlist.next();
	            this.listenerThreads[i] = new QueueListener(queue);
	            new Thread(this.listenerThreads[i]).start();
	        }
	        isStarted = true;
		}

	}

	@Override
	public void stop() throws ConnectException {
		// Stopping only clears each listener's flag; a thread exits when it next checks its loop
		// condition, after its current message.
		if(isStarted){
			for(QueueListener ql : this.listenerThreads) {
	            ql.stop();
	        }
			isStarted = false;
		}

	}
	
    class QueueListener implements Runnable {
    	
        /**
         * Per-listener run flag, separate from the connector's own isStarted.
         */
        private boolean isStarted = true;
        private BlockingQueueAgent<InnerMessage> queue = null;

        public QueueListener(BlockingQueueAgent<InnerMessage> queue) {
            this.queue = queue;
        }
        
        @Override
        public void run() {
            while (isStarted) {
                try {
                    InnerMessage innerMsg = (InnerMessage) this.queue.getQueue().remove();
                    Object msg  = innerMsg.getMsg();

	    			IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
	    			IBaseContext context = frame.createContext();
	    			// The context carries this connector, the raw message and the reply flag, so
	    			// the frame treats it as an asynchronous response.
	    			context.setLocalizedValue("connector", ProtocolBridgeClientConnector.this);
	    			context.setLocalizedValue("originalData", msg);
	    			
	    			//作为异步返回处理
	    			context.setLocalizedValue("isReply", true);
	    			BridgeProtocolConfig config = (BridgeProtocolConfig) getConfig();
	    			// Only asynchronous mode (1) sets a timeout, and a missing or blank value
	    			// falls back to 5000. For example, "  " trims to length 0 and becomes 5000.
	    			// Non-numeric text throws, and the outer catch logs it and drops the message.
	    			if(getProtocolMode() == 1){
	    				//超时设置从配置里获取
	    				String temp = config.getBidgeBaseConfig().getTimeout();
	    				if(temp==null || temp.trim().length()==0){
	    					temp = "5000";
	    				}
	    				context.setLocalizedValue("asynTimeout", Integer.valueOf(temp));
	    			}
	    			String getkey = CtxDispatcherFactory.getRespKeyParser().parseKey((byte[])msg,context);
	    			
	    			try {
	    				if(getkey == null || getkey.equals("")) throw new CtxDispatchException("Parse get-key failed!");
	    				// A failed match is logged and the context marked ruined, but the context
	    				// is still passed to the frame below.
	    				CtxDispatcherFactory.getDispatcher().get(getkey, context);
	    			} catch (CtxDispatchException e) {
	    				log.error(e.getMessage(), e);
	    				context.setLocalizedValue("isContextRuined", true);
	    				
	    			}
	                
	    			
	    			frame.incomming(context,null,1);

                }  catch (Throwable e) {
                	
                	log.error(e.getMessage(), e);
                }
            }
        }

        public void stop() {
            if (isStarted) {
                isStarted = false;
                
            }
        }
    }
}
