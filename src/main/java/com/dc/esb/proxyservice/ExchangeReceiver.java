package com.dc.esb.proxyservice;

import com.dc.esb.proxyservice.message.ExchangeMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @ClassName: ExchangeReceiver.java
 * @Description: 调用服务结果接收启动类
 */
public class ExchangeReceiver {
	
	private AtomicBoolean isStarted = new AtomicBoolean(false);
	
	private volatile Thread receiveThread;
	
	private LinkedBlockingQueue<ExchangeMessage> queue = new LinkedBlockingQueue<ExchangeMessage>();
	
	private final ThreadFactory threadFactory = new ThreadFactory() {  
		ThreadGroup tg= new ThreadGroup("pool-ExchangeReceiver");
		int count=0;
		@Override  
		public Thread newThread(Runnable r) { 
			// The count is unsynchronized, and names get their numbers in creation order.
			return new Thread(tg,r,"pool-ExchangeReceiver"+count++);  
		};  
	};  
	
	/**
	 * The fixed pool of 50 threads is shared by all messages from this receiver's queue.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(50, threadFactory);
	
	public LinkedBlockingQueue<ExchangeMessage> getQueue() {
		return queue;
	}
	
	public ExchangeReceiver(){
	}

	public void start() {
		if (threadPool.isShutdown()) {
			threadPool = Executors.newFixedThreadPool(50, threadFactory);
		}
		ReceiveTask rt = new ReceiveTask(queue);
		Thread t = new Thread(rt);
		// the receive loop checks the flag, so it must be set before the thread runs
		isStarted.set(true);
		receiveThread = t;
		t.start();
	}
	public void stop() {
		// The loop only sees the flag after take returns, so the receive thread is interrupted
		// to wake it from a wait on an empty queue.
		isStarted.set(false);
		Thread t = receiveThread;
		if (t != null) {
			t.interrupt();
		}
		threadPool.shutdown();
	}
	public class ReceiveTask implements Runnable{
		
		LinkedBlockingQueue<ExchangeMessage> queue=null;
		
		public ReceiveTask(LinkedBlockingQueue<ExchangeMessage> queue){
			this.queue = queue;
		}
		
		@Override
		public void run() {
			while(isStarted.get()){
				try {
					// Blocks until a message arrives; an interrupt is printed and the loop goes
					// round again.
					ExchangeMessage exchangeMessage = queue.take();
					threadPool.execute(new ExecutorTask(exchangeMessage));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	public void setThreadPool(ExecutorService threadPool) {
		this.threadPool = threadPool;
	}
}
