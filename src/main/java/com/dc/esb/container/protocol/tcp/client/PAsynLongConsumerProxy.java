/*
 * Keeps a fixed pool of long-lived TCP channels, each owned by a PAsynTCPListener, and a matching
 * pool of 8192-byte buffers, both sized by the common config's thread count. send checks out a
 * listener and records it in stack under the context's recoverChain. It registers that key with
 * the patrol and attaches it to the listener's selection key, then writes without waiting for a
 * reply. receive reads from the listener named in the context and returns it to the pool. Keys the
 * patrol hands to TimedListenerMarcher are removed from stack and their listeners returned. start
 * must run before send or receive.
 */
package com.dc.esb.container.protocol.tcp.client;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.tcp.TCPConstants;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.container.util.common.BlockingPool;
import com.dc.esb.container.util.common.IMarcher;
import com.dc.esb.container.util.common.IPatrol;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.container.util.common.OrdinaryMarcher;
import com.dc.esb.container.util.common.OrdinaryPatrol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentHashMap;

/**
 *<p>流程如下：</p>
 * <p>1.初始化和启动连接池并启动Patroller和Marcher <p>
 * <p>2.如果发送消息请求，则从连接池中取出可用listener发送消息，并以recoverChain为key将其放入 ConcurrentHashMap <p>
 * <p>3.接收消息时从上下文中取得listener，并由listener获得SocketChannel,从而接收消息，最后将listener和bytebuffer归还给pool</p>
 * <p>Patroller和Marcher：周期性检测，若有listener超时则释放相关资源</p>
 */
class PAsynLongConsumerProxy implements ConnectorProxy {
	/* 长连接池*/
	private BlockingPool<PAsynTCPListener> listenerPool = null;

	/* buffer池*/
	private BlockingPool<ByteBuffer> bufferPool = null;

	private IClientConnector connector = null;
	private TCPProtocolConfig config = null;
	private TCPDataHandler handler = null;
	private int nThreads;

	/**
	 * Maps a recoverChain to the listener checked out for it. The same map is given to every
	 * listener when it is constructed.
	 */
	private ConcurrentHashMap<String, PAsynTCPListener> stack = null;

	private IMarcher<String> marcher = null;
	private IPatrol<String> patrol = null;
	private boolean isStarted= false;
	PAsynLongConsumerProxy(IClientConnector connector) {
		this.connector = connector;
		this.config = (TCPProtocolConfig) connector.getConfig();
		this.handler= new TCPDataHandler(config);
	}

	/**
	 * A thread count of 0 or less fails start without building anything. initMarcher must run
	 * before initPatrol because the patrol is constructed with the marcher.
	 */
	public synchronized void start() throws ConnectException {
		if (isStarted()) {
			return ;
		}
		nThreads = config.getCommonConfig().getNThreads();	
		if(nThreads > 0){
			initPool();
			initMarcher();
			initPatrol();
			isStarted = true;
			return ;
		}else{
			throw new ConnectException("Invalid NThreads: "+nThreads);
		}
	}

	private void initPool() throws ConnectException {
		stack = new ConcurrentHashMap<String, PAsynTCPListener>(nThreads);
		listenerPool = BlockingPool.open(nThreads);
		bufferPool = BlockingPool.open(nThreads);

		// If any listener or channel cannot be created, stop tears down what was built so far and
		// start fails.
		try {
			for (int i = 0; i < nThreads; i++) {
				PAsynTCPListener listener = new PAsynTCPListener(connector, stack);
				listener.start();
				listenerPool.put(listener);

				ByteBuffer buffer = ByteBuffer.allocate(8192);
				bufferPool.put(buffer);

				SocketChannel sc = TCPSourceHandler.createClientSocketChannel(config);
				listener.registerChannel(sc, null);
			}
		 } catch (Exception e) {
			 stop();
			 throw new ConnectException("Start listener failed", e);
		 }
		
	}

	/**
	 * Uses the container timeout divided by 1000. Example: 30000 gives 30, so the size stays 60
	 * and checkoutCursor is 30, leaving the cursors 30 apart. A value of 90000 gives 90, so the
	 * size becomes 90 and both cursors start at 0.
	 */
	private void initPatrol(){
		int patrolSize = 60;
		int timeout = ContainerConfig.getInstance().getTimeout()/1000;
		int checkinCursor = 0;
		int checkoutCursor = 0;
		if(patrolSize<=timeout){
			checkinCursor = 0;
			checkoutCursor = 0;
			patrolSize = timeout;
		}else{
			checkinCursor = 0;
			checkoutCursor = patrolSize - timeout;
		}

		patrol = new OrdinaryPatrol<String>(patrolSize, checkinCursor, checkoutCursor, 1000, marcher);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				patrol.start();
			}
		}, "thread-OrdinaryPatrol");

		thread.start();
	}

	private void initMarcher(){
		marcher = new TimedListenerMarcher();
	}    

	/**
	 * Not guarded by isStarted, which lets initPool call it during a failed start.
	 */
	public synchronized void stop() throws ConnectException {
		destroyPool();
		destroyMarcher();
		destroyPatroller();
		isStarted = false;
	}

	private void destroyPool() {
		if (listenerPool != null) {
			Object[] listeners = listenerPool.clear();
			for (Object listenerObj : listeners) {
				PAsynTCPListener listener = (PAsynTCPListener) listenerObj;
				listener.stop();
			}
		}
	}

	private void destroyPatroller() {
		if (patrol != null) {
			patrol.stop();
		}
		patrol = null;
	}

	private void destroyMarcher() {
		if (marcher != null) {
			marcher.stop();
		}
		marcher = null;
	}

	/**
	 * On success the listener is not returned here; it stays out of the pool until receive or the
	 * marcher puts it back. The buffer is only borrowed for the write and is returned in finally
	 * either way.
	 */
	public Object send(IBaseContext context) throws IOException {
		if(!isStarted()){
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}
		SocketChannel sc = null;	
		PAsynTCPListener listener = null;
		ByteBuffer buffer = null;
		String rChain = "";
		try {
			listener = listenerPool.get();
			buffer = bufferPool.get();
			sc = listener.getSocketChannel();

			// recoverChain is the key shared by stack, the patrol and the selection-key
			// attachment.
			rChain = context.getDelocalizedValue("recoverChain");
			stack.put(rChain, listener);
			patrol.onPatrol(rChain);
			listener.getKey().attach(rChain);
            handler.writeAndKeepAlive(sc, buffer, ContextDataHelper.drawOriginalObject(context));
		}
        catch (Exception e){
        	//写失败，从栈中清除当前的key
        	PAsynTCPListener pl = stack.remove(rChain);
        	//将listener归还
        	if (pl != null){
        		listenerPool.put(pl);
        	}
        	//以防还从来没有放到stack中就写失败
        	else if (listener != null){
        		listenerPool.put(listener);
        	}
            throw new IOException("TCP write data failed, caused by: " + ExceptionHelper.fullPrintException(e));
        }
        finally {
            if (buffer != null)
            	bufferPool.put(buffer);
        }
	
		return null;
	}

	/**
	 * The listener comes from the context's PAListener value, not from stack. A null read becomes
	 * IOException. Bytes are deserialized under TOSERIALIZE, or decoded with the encoding (blank
	 * defaults to utf-8) under TOSTRING. The buffer is cleared before it goes back to the pool,
	 * and the listener is returned whether or not the read succeeds.
	 */
	public Object receive(IBaseContext context) throws IOException {
		if(!isStarted()){
			String msg = "协议没有启动，读取数据失败";
			AdaptorHelper.setError(context, "ESB-E-000042", msg);
			throw new IOException(msg);
		}		
		PAsynTCPListener listener = (PAsynTCPListener) context
				.getLocalizedValue("PAListener");
		Object obj = null;
		if (listener != null) {

			SocketChannel sc = listener.getSocketChannel();
			ByteBuffer buffer = bufferPool.get();
			try {
				byte[] bytes = handler.read(sc, buffer);
				String encoding = config.getRespConfig().getEncoding();
				encoding = encoding != null && encoding.trim().length() > 0 ? encoding
						: "utf-8"; // 默认使用utf-8编码
				((ITransferableContext) context).setDelocalizedValue(
						"message_encoding",
						encoding,
						PropertyType.RGLOBALVAR);
	
				obj = bytes;

				if (bytes == null) {
					throw new IOException("Received bytes is null");
				}

				if (ObjectHelper.isSerializableByte(bytes)) {
					if (config.getRespConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSERIALIZE) {
						obj = ObjectHelper.byteArrayToObject(bytes);
					}
				} else {
					if (config.getRespConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSTRING) {
						obj = new String(bytes, encoding);
					}
				}
			} finally {
				if (buffer != null) {
					buffer.clear();
					bufferPool.put(buffer);
				}
				
				if (listenerPool != null)
					listenerPool.put(listener);
			}
		} else {
			throw new IOException("Can not find any TCPListener! Receive data error!");
		}

		return obj;
	}

	private class TimedListenerMarcher extends OrdinaryMarcher<String> {
		TimedListenerMarcher() {			
		}

		/**
		 * A null key is ignored, and a key no longer in stack yields no listener, so the marcher
		 * puts a listener back at most once per key.
		 */
		protected void marchElement(String key) {
			if (key != null) {
				PAsynTCPListener listener = stack.remove(key);
				if (listener != null) {
					listenerPool.put(listener);
				}
			}
		}
	}

	@Override
	public boolean isStarted() {		
		return this.isStarted;
	}
}
