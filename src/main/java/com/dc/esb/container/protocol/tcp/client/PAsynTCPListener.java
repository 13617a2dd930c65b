/*
 * Listener that owns one Selector and one reader thread, waits for channels registered by senders
 * to become readable, and turns each readable channel into a reply context passed to the adaptor
 * frame. registerChannel and the select loop coordinate through the newRegister flag and the sign
 * monitor: the sender sets the flag and wakes the selector, the loop parks on sign until
 * registration is done, then selects again with the new channel included. In "long" connect mode
 * the reply is matched to a waiting listener in the shared map by its recoverChain value;
 * otherwise the channel itself is put in the context. stop ends the reader thread and swaps in a
 * fresh selector.
 */
package com.dc.esb.container.protocol.tcp.client;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

class PAsynTCPListener
{
	private Selector selector = null;
	/**
	 * Monitor the select loop waits on while a registration is in progress.
	 */
	private Object sign = new Object();
	/**
	 * True between the start and end of registerChannel; the loop does not process keys while it
	 * is set.
	 */
	private AtomicBoolean newRegister = new AtomicBoolean();	
	private IClientConnector connector = null;
	private static final MyLog log = MyLogHelper.getFactory().getLog(PAsynTCPListener.class);
	/**
	 * The loop runs only while this still names the running thread, so stop ends it by setting the
	 * field to null.
	 */
	private volatile Thread thread = null;
	/**
	 * Last channel passed to registerChannel; stop closes it and getKey re-registers it.
	 */
	private SocketChannel sc = null;
	private TCPProtocolConfig config = null;
	/**
	 * Map from recoverChain to waiting listener, used only in long mode; null when built with the
	 * one-argument constructor.
	 */
	private ConcurrentHashMap<String, PAsynTCPListener> stack = null;
	/**
	 * Scratch buffer used only to read and discard replies nobody is waiting for.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(8*1024);
	private boolean started = true;
	
	/**
	 * If opening the selector fails the error is only printed and the selector stays null.
	 */
	PAsynTCPListener(IClientConnector connector)
	{
		try {
			init(connector);
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	PAsynTCPListener(IClientConnector connector, ConcurrentHashMap<String, PAsynTCPListener> map) 
	{
		this(connector);
		this.stack = map;
	}
	
	SocketChannel getSocketChannel(){
		return sc;
	}
	
	SelectionKey getKey()
	{
		if (this.selector == null || this.sc == null)
			return null;
		// A channel whose registration was lost is registered again with no attachment before its
		// key is looked up.
		if (this.sc.isRegistered() == false) {
			try {
				this.registerChannel(this.sc, null);
			} catch (ClosedChannelException e) {
				e.printStackTrace();
			}
		}
		return this.sc.keyFor(this.selector);
	}
	
	void init(IClientConnector connector) throws IOException
	{
		selector = Selector.open(); //打开多路选择器
		// init also runs from stop, so every call yields a new open selector and cleared flags.
		started = true;
		newRegister.set(false);
		this.connector = connector;
		this.config = (TCPProtocolConfig) connector.getConfig();
	}
	
	void stop()
	{	
		if (sc != null) {
			try {
				sc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// init below sets started back to true, so it is the cleared thread field that makes the
		// old loop exit.
		started = false;
		this.thread = null;
		Selector old = selector;
		try {
			// The new selector is opened before the old one is closed, so the field is never left
			// pointing at a closed selector.
			this.init(this.connector);
			old.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	void start()
	{
		//创建一条不断监听服务器的发送的数据的线程
		thread = new Thread(new Runnable()
		{
			public void run()
			{
				if(log.isDebugEnabled()){
					log.debug("Start socket read listener on [" 
							+ config.getCommonConfig().getHost() + " : " + config.getCommonConfig().getPort() + "]");
				}
				while(started && thread == Thread.currentThread()) { //保持运行状态
					try {
						// Blocks until a registered channel is readable or registerChannel calls
						// wakeup.
						int n = selector.select(); //探测就绪通道
						 // A wakeup from registerChannel: park until registration finishes, then
						 // select again so the new channel is watched.
						 if(newRegister.get()){		//有新连接接入
				        	 synchronized(sign){
					        	 try {
									while(newRegister.get()) sign.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
					        }
							continue;
						}
						if(n != 0) { //如果有通道就绪
							Set<SelectionKey> keys = selector.selectedKeys(); //获取所有已就绪的通道
							Iterator<SelectionKey> it = keys.iterator();					
							while (it.hasNext()){
								SelectionKey key = it.next();
								if (key.isReadable() && key.isValid()) { //如果可读读取数据
									receive(key);
								}
								// Every selected key is removed from the selected set, handled or
								// not, so it is not processed twice.
								it.remove();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			//接收数据处理方法
			private void receive(SelectionKey key) throws IOException
			{				
				SocketChannel sc = (SocketChannel) key.channel();
				// Cancelling the key stops further selection of this channel, so each registration
				// yields at most one reply dispatch.
				key.cancel();
				// A missing attachment becomes the string "null".
				String recoverChain = String.valueOf(key.attachment());
				IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
				IBaseContext context = frame.createContext();
				if("long".equals(config.getCommonConfig().getConnectMode())) { //TCP长连接
					PAsynTCPListener listener = stack.remove(recoverChain); 
					if (listener == null) { //没有找到对应的已经建立的套接字连接
						TCPDataHandler handler = new TCPDataHandler(config);
						try {
							// No listener is waiting for this recoverChain, so the reply is read
							// and discarded; read errors are ignored.
							handler.read(sc, buffer); //将数据读取并丢弃掉
						}catch(IOException ioe) {
							//do nothing
						}finally {
							buffer.clear();
						}
					}else {							
						context.setLocalizedValue("PAListener", listener); //存放已经建立的套接字连接
					}
				}else { //TCP短连接
					// Short mode: the consumer proxy's receive reads and closes this channel.
					context.setLocalizedValue("socketChannel", sc);
				}
				context.setDelocalizedValue("recoverChain", recoverChain);
				// Marks the context as a reply so the frame handles it as a response rather than a
				// new request.
				context.setLocalizedValue("isReply",	true);
				context.setLocalizedValue("connector", connector);
				frame.incomming(context, null, 2);
			}
        }, "thread-PAsynTCPListener");
        thread.start();
    }

    public void registerChannel(SocketChannel channel, Object attachment) throws ClosedChannelException {
        if (log.isDebugEnabled()) {
            log.debug("A new socket channel registered on OP_READ mode!");
        }

        sc = channel;
        // The flag is set before wakeup so the loop parks instead of re-entering select before
        // register runs.
        newRegister.set(true);
        selector.wakeup();
        channel.register(selector, SelectionKey.OP_READ, attachment);

        while(!channel.isRegistered());

		// Clearing the flag under the monitor and notifying releases the parked loop.
		synchronized (sign) {
			newRegister.set(false);
			sign.notifyAll();
		}
    }
}
