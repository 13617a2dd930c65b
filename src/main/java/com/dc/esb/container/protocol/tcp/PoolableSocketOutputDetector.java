/*
 * Watches a pool of sockets that lead to one server port, and rebuilds all of them when a probe
 * fails. The constructor drains the pool and refills it to count the sockets on the target port
 * and to pick the probe socket. It also copies the probe's remote address, port and read timeout
 * into the inherited fields. The inherited loop calls detect on that probe socket. On failure,
 * onException takes every matching socket out of the pool, closes it, and opens the same number of
 * new ones.
 */
package com.dc.esb.container.protocol.tcp;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.BlockingPool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 基于SOCKET池的输出连接检测器
 */

public class PoolableSocketOutputDetector extends  SocketOutputDetector<BlockingPool<Socket>>{
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(PoolableSocketOutputDetector.class);
	//SOCKET池的大小
	private int size = 0;
	//检测使用的SOCKET
	private Socket dsocket = null;
	
	/**
	 * 构造方法
	 * @param socketPool SOCKET池
	 * @param host HOST
	 * @param port PORT
	 * @param detectRating 检测频率
	 * @param retryRating 重试频率
	 * @param connTimeout Socket连接超时
	 * @param readTimeout Socket读超时
	 */
	public PoolableSocketOutputDetector(BlockingPool<Socket> socketPool,	String host, int port, 
			int detectRating, int retryRating,int connTimeout,int readTimeout ) {
		super(socketPool, detectRating, retryRating, connTimeout, readTimeout);
		
		// clear empties the pool and returns its contents, so every socket must be put back below;
		// sockets on other ports go back unchanged and are not counted.
		Object[] allElem=socketPool.clear();
		for(Object elem :allElem){
			Socket s=(Socket)elem;
			if(s.getPort()==port){
				//样本SOCKET 仅使用第一个
				if(dsocket==null)
					dsocket=s;
				// With 5 sockets on the target port and 2 on others, size becomes 5, and
				// onException later reopens exactly 5.
				++size;
			}
			socketPool.put(s);
		}
		dPort = dsocket.getPort();
		dAddress = ( (InetSocketAddress) dsocket.getRemoteSocketAddress()).getAddress().getHostAddress();
		try {
			// The probe's SO timeout bounds each probe read and is reused for the reconnected
			// sockets.
			dReadTimeout=dsocket.getSoTimeout();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void abort() {
	  // Closing the probe socket as well as clearing the flag makes a read blocked on it end with
	  // an exception.
	  super.abort();
		if ( dsocket != null ) {
			if ( !dsocket.isClosed() ) {
				try {
					dsocket.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	
	/**
	 * 尝试重建连接池,如遇到SOCKET关闭则对所有SOCKET逐一重试
	 * @return 重建连接是否成功 true：成功 false：失败
	 */
	@Override
	protected boolean onException() {
		boolean successed = false;
		// count is the number of target-port sockets still to remove; other sockets are put back
		// and taking continues until all matching ones are closed.
		int count=size;
		//有未获知的异常,关闭所有连接
		if ( dsocket != null ) {
			while(count>0){
				Socket s=elem.get();
				if(s==null){
					continue;
				}
				if(s.getPort() != dPort) {
					elem.put(s);
				}	else {
					--count;
					try {
						s.close();
					} catch ( IOException e ) {
					}
				}
			}
			dsocket = null;
		}
		
		// Every new socket is opened before any is pooled, so a failure partway leaves none of
		// them in the pool.
		Socket[] temp=new Socket[size];
		try {
			for ( int i = 0; i < size; ++i ) {
			  temp[i]=TCPSourceHandler.createClientSocket( dAddress, dPort, dReadTimeout, connTimeout  );
			}
			successed = true;
			for(Socket s:temp){
			  // The last new socket becomes the next probe socket.
			  dsocket=s;
			  elem.put(s);
			}
		}	catch ( IOException e ) {
			log.error("Reconnect to [" + dAddress + "/" + dPort + "] failed!", e);
		} finally {
			//有错误,关闭所有已打开的连接
			if ( !successed ) {
				for(Socket s:temp){
					if ( s != null && !s.isClosed() )
					try {
						s.close();
					} catch ( IOException e ) {
						
					}
				}
			}
		}
		return successed;
	}

	/** 执行探测
	 * @throws IOException
	 */
	@Override
	protected void detect() throws IOException {
		if ( log.isDebugEnabled() )
			log.debug("Detecting output connectivity of " + dsocket);
		
		int read = -1;
		try {
			// A read timeout counts as alive, while end of stream becomes an IOException that
			// makes the base loop call onException.
			read = dsocket.getInputStream().read();
			if(read == -1)	throw new IOException("Reach the end of InputStream of socket " + dsocket);
		} catch(SocketTimeoutException e){
			// 读超时说明连接仍然可用
		}
	}
	
	/**
	 * Opens five sockets to a local port, pools them, and starts a detector with 3000 as both
	 * detect and retry intervals.
	 */
	public static void main(String[] args) throws Exception {
		//		测试用代码
		BlockingPool<Socket> socketPool = null;
		Socket clientSocket = null;
		int threadCount = 5;
		String host = "localhost";
		int port = 1999;
		int readTimeout = 1000;
		int connTimeout = 5000;
		socketPool = BlockingPool.open( threadCount );
		for ( int i = 0; i < threadCount; i++ ) {
			clientSocket = TCPSourceHandler.createClientSocket( host, port, readTimeout, connTimeout );
			socketPool.put( clientSocket );
		}
		if ( log.isDebugEnabled() ) {
			log.debug( "Established long socket connection with remote server [" + host + "/" + port
			          + "], connection number is [" + threadCount + "]" );
		}
		PoolableSocketOutputDetector detector = new PoolableSocketOutputDetector(socketPool, host,port,3000,3000,connTimeout,readTimeout);
		DateFormat df = new SimpleDateFormat("yyyy-MM-DD HH:mm:ss SSS");
		final Date date = new Date();
		date.setTime(System.currentTimeMillis());
	  detector.setName("Detection-" + host + "-" + port+"-"+df.format(date));
		detector.start();
		
		if(log.isDebugEnabled())	log.debug("Start detection thread!");		
	}
}
