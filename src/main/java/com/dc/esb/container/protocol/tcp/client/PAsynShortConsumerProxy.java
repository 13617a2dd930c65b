/*
 * Asynchronous short-connection TCP client: send opens a new channel for each request, hands it to
 * a pooled listener's selector and writes the request, while receive is later called with a
 * context holding that channel to read the reply. The reply read happens on a later call because
 * the listener thread builds that context once the channel becomes readable. start must run first,
 * because it fills the buffer pool and the listener pool that send and receive both draw from.
 * stop empties both pools and stops every listener it drains.
 */
package com.dc.esb.container.protocol.tcp.client;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.tcp.TCPConstants;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.container.util.common.BlockingPool;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

class PAsynShortConsumerProxy implements ConnectorProxy
{
	private IClientConnector connector = null;
	private TCPProtocolConfig config = null;
	private BlockingPool<ByteBuffer> bufferPool = null;
	private BlockingPool<PAsynTCPListener> listenerPool = null;
	private TCPDataHandler handler = null;
	/**
	 * Lower bound for the buffer pool size: start uses the larger of this and the thread count,
	 * e.g. 8 threads give 50 buffers and 80 threads give 80.
	 */
	private static int DEFAULT_BUFF_POOLSIZE = 50;
	private boolean isStarted = false;
	private static final MyLog log = MyLogHelper.getFactory().getLog(PAsynShortConsumerProxy.class);
	
	PAsynShortConsumerProxy(IClientConnector connector)
	{
		this.connector = connector;
		this.config = (TCPProtocolConfig) connector.getConfig();
		handler = new TCPDataHandler(config);
	}
	
	public Object receive(IBaseContext context) throws IOException
	{
		if (!isStarted()) {
			String msg = "协议没有启动，读取数据失败";
			AdaptorHelper.setError(context, "ESB-E-000042", msg);
			throw new IOException(msg);
		}
		
		// In short mode the listener stores the readable channel under this key before handing the
		// context on.
		SocketChannel sc = (SocketChannel) context.getLocalizedValue("socketChannel");
		ByteBuffer buffer = bufferPool.get(); //获取空闲的ByteBuffer
		//若无空闲缓冲直接抛出异常,尝试在启动时增大缓冲池大小
		if (buffer == null) {
			sc.close();
			throw new IOException("No available byte buffer!");
		}
		byte[] bytes = null;
		try {
			bytes = handler.read(sc, buffer);
		}catch(SocketTimeoutException ste){
			AdaptorHelper.setError(context, "ESB-E-000052", "TCP read response times out!");
			throw ste;
		}finally {
			buffer.clear();
			bufferPool.put(buffer); //归还缓冲到缓冲池中
			sc.close(); //关闭本次通讯创建的主动连接
		}
		Object obj = bytes;
		String encoding = config.getRespConfig().getEncoding();
		// A null or blank encoding falls back to UTF-8, e.g. "  " becomes "utf-8"; it is stored in
		// the context before the null check below.
		encoding = (encoding != null && encoding.trim().length() > 0) ? encoding : "utf-8";
		((ITransferableContext)context).setDelocalizedValue("message_encoding", encoding, PropertyType.RGLOBALVAR);
		if (bytes != null) {
			// Bytes that look serialized are turned into an object only for the serialize action,
			// other bytes become a String only for the string action, and in every other case the
			// raw array is returned.
			if(ObjectHelper.isSerializableByte(bytes)){
				if(config.getRespConfig().getAction()==TCPConstants.DEFAULT_ACTION_TOSERIALIZE){
					obj = ObjectHelper.byteArrayToObject(bytes);
				}
			}else{
				if(config.getRespConfig().getAction()==TCPConstants.DEFAULT_ACTION_TOSTRING){
					obj = new String(bytes, encoding);
				}
			}
			if(log.isDebugEnabled()) {
				log.debug("TCPClient has received response message:\n" + LogHelper.logData(null, context));
			}
			return obj;
		}else {
			throw new IOException("Received bytes is null");
		}
	}
	
	public Object send(IBaseContext context) throws IOException 
	{
		if (!isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}
		
		// Each send uses its own new channel, which is what makes this a short connection.
		SocketChannel sc = TCPSourceHandler.createClientSocketChannel(config); //创建一条新的连接通道
		ByteBuffer buffer = bufferPool.get(); //获取空闲的ByteBuffer
		if(buffer != null) {
			PAsynTCPListener listener = null;
			try {
				// The listener is borrowed only to register the channel and goes back to the pool
				// in the finally block, so one listener's selector can watch many pending
				// channels.
				listener = listenerPool.get();					
				if (listener == null) {
					throw new IOException("No PAsynTCPListener available, Send data failed!");
				}
				// The recoverChain value rides on the selection key as its attachment and is
				// copied back into the reply context by the listener.
				listener.registerChannel(sc, context.getDelocalizedValue("recoverChain")); //注册此条通道
				handler.writeAndShutdown(sc, buffer, ContextDataHelper.drawOriginalObject(context)); //发送报文
			}catch (IOException ioe) { //写数据出错(套接字故障)
				sc.close();
				throw ioe;
			}catch (Exception e) { //发送数据出错
				sc.close();
				throw new IOException("Send data error, caused by:\n" + ExceptionHelper.fullPrintException(e));
			}finally {
				if (listener != null) {
					listenerPool.put(listener);
				}
				bufferPool.put(buffer); //归还存放请求报文的缓冲
			}
		} else {
			sc.close();
			throw new IOException("No available byte buffer!");
		}
		// Always null: the response arrives later through the listener and receive.
		return null;
	}
	/**
	 * 
	 * 创建内存缓冲池以及PAsynTCPListener线程池
	 */
	public synchronized void start() 
	{
		if (isStarted()) {
			return;
		}
		int nthreads = config.getCommonConfig().getNThreads();
		// Buffer count is max(DEFAULT_BUFF_POOLSIZE, nThreads), each buffer 8 KB.
		int size = DEFAULT_BUFF_POOLSIZE < nthreads ? nthreads : DEFAULT_BUFF_POOLSIZE;
		bufferPool = BlockingPool.open(size); //创建缓冲池
		for (int i = 0; i < size; i++) {
			bufferPool.put(ByteBuffer.allocate(8*1024));
		}
		// One listener per configured thread, each with its reader thread already running before
		// it is pooled.
		listenerPool = BlockingPool.open(nthreads); //创建监听线程池
		for (int i = 0; i < nthreads; i++) {
			PAsynTCPListener listener = new PAsynTCPListener(connector);
			listener.start(); //启动监听
			listenerPool.put(listener);
		}
		// Set last, so send and receive reject calls until both pools are filled.
		isStarted = true;
	}
	/**
	 * 
	 * 清空缓冲池以及监听线程池
	 */
	public synchronized void stop() 
	{
		if (!isStarted()) {
			return;
		}
		// Pool references stay set after clearing; a later start refills them because isStarted is
		// false again.
		if (bufferPool != null) {
			for (Object bb : bufferPool.clear()) {
				((ByteBuffer )bb).clear();
			}
		}
		if (listenerPool != null) {
			for (Object listener : listenerPool.clear()) {
				((PAsynTCPListener )listener).stop();
			}
		}
		isStarted = false;
	}
	
	public boolean isStarted() {
		return isStarted;
	}
}
