/*
 * A background thread that repeatedly probes a connection and keeps trying to rebuild it after a
 * probe fails. Subclasses supply detect, which throws IOException when the connection is gone, and
 * onException, which reconnects and reports success. run alternates detect with a wait of
 * detectRating. After a failure it calls onException every retryRating until that succeeds or the
 * flag is cleared.
 */
package com.dc.esb.container.protocol.tcp;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;

public abstract class SocketOutputDetector<T> extends Thread {
	private static final MyLog log = MyLogHelper.getFactory().getLog(SocketOutputDetector.class);
	/**
	 * This is the monitor for the timed waits; nothing shown notifies it, so each wait lasts its
	 * full interval unless the thread is interrupted.
	 */
	protected Object lock = new Object();
	// 目标服务器的连接信息
	protected String dAddress = "";
	protected int dPort = -1;
	protected int dReadTimeout = 0;
	// 检测使用的元素
	protected T elem = null;
	// 启动与否
	protected boolean started = true;
	// 间隔detectRating重新检测一次内部SOCKET状态
	protected int detectRating = 2 * 1000;
	// 内部SOCKET状态有误时,间隔retryRating重新尝试一次打开
	protected int retryRating = 3 * 1000;
	// 重建socket连接时使用此超时
	protected int connTimeout = 5000;
	// socket 检测时使用此超时
	protected int detectReadTimeout = 1000;

	
	/**
	 * 构造方法
	 * @param elem 检测使用的元素
	 * @param detectRating 检测频率
	 * @param retryRating 重试频率
	 * @param connTimeout Socket连接超时
	 * @param detectReadTimeout 检测读超时
	 */
	public SocketOutputDetector(T elem, int detectRating, int retryRating, int connTimeout, int detectReadTimeout) {
		this.elem = elem;
		this.connTimeout = connTimeout;
		this.detectRating = detectRating;
		this.retryRating = retryRating;
		this.detectReadTimeout = detectReadTimeout;
	}

	/**
	 * 当tcp连接出现问题时进行调用,应该进行重新创建tcp连接,挂接到elem
	 * @return 重建连接是否成功 true：成功 false：失败
	 */
	protected abstract boolean onException() ;

	/**
	 * 执行探测
	 * 
	 * @throws IOException
	 */
	protected abstract void detect() throws IOException ;

	/**
	 * Only clears the flag, so the loop ends after the current probe or wait returns.
	 */
	public void abort() {
	  started=false;
	}
	
	/**
	 * 启动线程
	 */
	private void startup() {
		while ( started ) {
			try {
				detect();
				synchronized(lock){
					try {
						lock.wait( detectRating );
					} catch ( InterruptedException e ) {
						e.printStackTrace();
						return;
					}	
				}
			} catch ( IOException e ) {
				e.printStackTrace();
				while ( started ) {
					// While started stays true, retries continue with no limit on their number.
					if ( !onException() ) {
						if ( log.isErrorEnabled() )
						log.error( "Reconnect failed. Sleep for " + retryRating + " ms" );
						//如果重建失败 同步此线程
						synchronized(lock){
							try {
								lock.wait( retryRating );
							} catch ( InterruptedException e1 ) {
								// An interrupt here only leaves the retry loop, and probing
								// resumes, whereas an interrupt during the detect wait ends the
								// thread.
								e1.printStackTrace();
								break;
							}
						}
					} else {
						if ( log.isInfoEnabled() )
							log.info( "Reconnect successed! Continue detecting..." );
						break;
					}
				}
			}
		}
	}

	@Override
	public void run() {
		startup();
	}
}
