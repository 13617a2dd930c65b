/*
 * Runs a blocking TCP accept loop on the configured port and backlog, and hands each accepted
 * connection to a SocketHandler on a pool thread, or on a new thread when the pool is null. Each
 * handler reads length-prefixed, serialized Properties frames. A request carrying an "ip" key
 * registers the peer in a static host-to-socket map, is answered through the shared SfResponse,
 * and keeps the connection open for more frames. Any other request goes to the injected
 * ITokenManageDispatch and is answered once. On a read, decode, dispatch or write failure, the
 * peer's map and SfResponse entries are removed before the socket is closed. setManageDispatch
 * must be called before execute.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.dc.esb.flowcontrol.interfaces.ITokenManageDispatch;
import com.dc.esb.flowcontrol.interfaces.ITokenSocketServer;
import com.renribex.impls.esb.ESBConfig;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class TokenSocketServerImp implements ITokenSocketServer{

	private static MyLog log = MyLogHelper.getFactory()
			 .getLog(TokenSocketServerImp.class);
	/**
	 * Static, so every server instance and handler shares it; keyed by peer host address, so a
	 * second registering connection from the same host replaces the first one's entry.
	 */
	private static ConcurrentHashMap<String, Socket> socketMap = new ConcurrentHashMap<String, Socket>();
	// 注入处理类, 获取token, 回收token...
	private ITokenManageDispatch manageDispatch;
	private Executor executor;
	private boolean isRuning = false;
	private ServerSocket serverSocket = null;
	/**
	 * One instance is shared by every handler thread of this server.
	 */
	private SfResponse respone = new SfResponse();

	public void setManageDispatch(ITokenManageDispatch manageDispatch) {
		this.manageDispatch = manageDispatch;
	}
	
	@Override
	public void execute() throws IOException {
		if(log.isDebugEnabled()){
			log.debug("SocketServer init ...");
		}
		serverSocket = new ServerSocket(TokenServerConfig.getConfig()
				.getLocalPort(), TokenServerConfig.getConfig().getSocketNum());
		isRuning = true;
		if(log.isDebugEnabled()){
			log.debug("SocketServer recevie start ");
		}
		// A new pool is created on each execute call.
		this.executor= ESBConfig.createThreadPool("pool-TokenSocketServerImp");
		
		
		while (isRuning) {
			// accept blocks until a client connects; after close() shuts the server socket, accept
			// throws and execute ends with that IOException.
			Socket socket = serverSocket.accept();
			// Set before hand-off so that blocking reads in the handler end with
			// SocketTimeoutException, an IOException, and take the read-failure path.
			socket.setSoTimeout(TokenServerConfig.getConfig().getSocketReadTimeout());
			if(this.executor != null){
				this.executor.execute(new SocketHandler(socket,socketMap));
			} else {
				new Thread(new SocketHandler(socket, socketMap)).start();
			}
			
		}
	}

	@Override
	protected void finalize() {
		this.isRuning = false;
		if (serverSocket != null && serverSocket.isBound()
				&& !serverSocket.isClosed()) {
			try {
				serverSocket.close();
				if(log.isDebugEnabled()){
					log.debug("-----------------------------------serverSocket关闭！----------------------------");
				}
				// Nulling the field makes a repeated close() a no-op.
				serverSocket = null;
			} catch (IOException e) {
				if(log.isErrorEnabled()){
					log.error("关闭ServerSocket失败！");
				}
			}
		}
	}

	@Override
	public void close() {
		this.finalize();
	}

	class SocketHandler implements Runnable {
		private Socket socket = null;
		private Map<String, Socket> maps;

		public SocketHandler(Socket socket, Map<String, Socket> maps) {
			this.socket = socket;
			this.maps = maps;
		}

		@Override
		public void run() {
			if(log.isDebugEnabled()){
			    log.debug("SocketHandler run");
			}
			InputStream in = null;
			OutputStream out = null;
			boolean isReadTimeout = false;
			boolean isKeepAlive = false;// socket是否长连接
			try {
				in = this.socket.getInputStream();
				out = this.socket.getOutputStream();
			} catch (IOException e1) {
				try {
					this.socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				e1.printStackTrace();
				return;
			}
            // Counts frames on this connection, so only the first "ip" frame puts the socket into
            // the shared map.
            int flag = 0;
			// socket读取写入
			while (true) {
				// 接收report
				int len = 0;// 数据内容大小
				byte[] response = null;
				Properties resquest = null;
				try {
					len = TokenTools.getLength(in); // byte长度
					// A negative length from the prefix is treated like a closed stream; a zero
					// length gives an empty payload.
					if (len < 0) {
						throw new IOException("end of stream");
					}
					response = new byte[len];
					// DataInputStream does not buffer, so a fresh wrapper per frame consumes
					// exactly len bytes; readFully throws EOFException if the peer closes early.
					new DataInputStream(in).readFully(response);
				} catch (IOException e1) {
					// 获取长度失败,信息不完整,调整指针失败
					if (log.isErrorEnabled()) {
						log.error("server socket read timeout");
					}
					callbackSocekt(this.socket);
					break;
				}
				try {
					resquest = (Properties) TokenTools.convert2Object(response); // 反序列化
				} catch (Throwable t) {
					// Only a StreamCorruptedException is reported; any other decoding failure goes
					// straight to cleanup.
					if (t instanceof StreamCorruptedException) {
						if (log.isWarnEnabled()) {
							log.warn("Server has received contents with invalid headers, terminating process is preffered.");
						} else {
							t.printStackTrace();
						}
					}
					callbackSocekt(this.socket);
					break;
				}
				// 组装要返回的字节
				byte[] responseBytes = null;
				Properties responseProperties = null;
				responseProperties = new Properties();
				try {
					if(resquest != null && resquest.containsKey("ip")){
						isKeepAlive = true;
						if(flag++ == 0){
							maps.put(socket.getInetAddress().getHostAddress(), socket);
						}
						// True marks this host as admin, and the reply then also carries the
						// "node-loop" mapping as a string.
						boolean flags = respone.response(resquest, maps, socket.getInetAddress().getHostAddress());
						if(flags){
							responseProperties.put("isAdmin", "true");
							responseProperties.put("node-loop", respone.getMap(resquest.getProperty("node-loop")).toString());
						}else{
							responseProperties.put("isAdmin", "fasle");
						}
					} else{
						responseProperties = manageDispatch.process(resquest);
					}
				} catch (Throwable e) {
					if(log.isErrorEnabled()){
						log.error("manageDispatch exception",e);
					}
					callbackSocekt(this.socket);
					break;
				}
				try {
					responseBytes = TokenTools.toBytes(responseProperties);
					out.write(responseBytes);
					out.flush();
					// Registered connections loop for the next frame; every other request falls
					// through to the break after a single reply.
					if(isKeepAlive){
						continue;
					}
				} catch (IOException e) {
					callbackSocekt(this.socket);
					e.printStackTrace();
					break;
				}
				break;
			}
			// socket释放
			try {
				// Drains the input until the peer closes its side, so the reply is read before our
				// close; the read timeout bounds this wait.
				if (!isReadTimeout) {
					this.socket.getOutputStream().flush();
					while (this.socket.getInputStream().read() != -1)
						;
				}
			} catch (SocketTimeoutException e) {
				if (log.isErrorEnabled()) {
					log.error("server socket read timeout");
				}
				callbackSocekt(this.socket);
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("the socket close fault" + e.getCause());
				}
				callbackSocekt(this.socket);
			} finally {
				if (!this.socket.isClosed()) {
					try {
						this.socket.close();
						if (log.isDebugEnabled()) {
							log.debug("server release resource");
						}
					} catch (IOException e) {
						if (log.isErrorEnabled()) {
							log.error("关闭 server socket fault. " + e);
						}
					}
				}
			}
			if(log.isDebugEnabled()){
			    log.debug("SocketHandler run end!");
			}
		}

		private void callbackSocekt(Socket socket2) {
			// Acts only for hosts in the map: drops the entry, clears SfResponse state for that
			// host, then notifies the remaining sockets.
			if (this.maps.containsKey(socket2.getInetAddress().getHostAddress())) {
				this.maps.remove(socket2.getInetAddress().getHostAddress());
				respone.deleteSockeMap(socket2.getInetAddress().getHostAddress());
				respone.removeMap(socket2.getInetAddress().getHostAddress());
				respone.senMessage(this.maps,socket2.getInetAddress().getHostAddress());
			}

		}
		
		/**
		 * Writes to at most one socket, the first the iterator yields: that host gets
		 * responseProperties if it matches hostAddress, otherwise an empty Properties; write
		 * errors are ignored.
		 */
		private void send(Map<String, Socket> sockets,Properties responseProperties , String hostAddress){
			Map.Entry<String, Socket> entry = null;
			byte[] responseBytes = null;
			if(sockets != null && sockets.size()>0){
				 Iterator iterator = sockets.entrySet().iterator();
				 if(iterator.hasNext()) {
					 entry = (Map.Entry) iterator.next();
					 try {
						OutputStream out = entry.getValue().getOutputStream();
						if( entry.getKey().equals(hostAddress)){
						    responseBytes = TokenTools.toBytes(responseProperties);
						}else{
							Properties responseProperty = new Properties();
							responseBytes = TokenTools.toBytes(responseProperty);
						}
						out.write(responseBytes);
						out.flush();
					} catch (IOException e) {
						
					}
				 }
			}
		}

	}
}
