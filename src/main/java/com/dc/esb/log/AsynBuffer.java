/*
 * Queues log context maps and writes them to file away from the caller's thread. add appends a map
 * to a shared list and notifies a background thread, which is started when the eagerly built
 * singleton is constructed. That thread drains the whole list under its lock and then, outside the
 * lock, filters each map and hands it to a fixed pool. The pool's tasks encode each map with
 * ContentTransfer and write it through FileHandler. The optional filter class is named by the
 * esb.bussinessLog.filter property.
 */
package com.dc.esb.log;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.concurrent.DirectlyRunExecutionHandler;
import com.dc.esb.log.handler.FileHandler;
import com.dc.esb.log.interfaces.ILogSafeInfoFilter;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

public class AsynBuffer {
	private static MyLog log =MyLogHelper.getFactory().getLog(AsynBuffer.class);
	private static String FILTER_IMPL = "esb.bussinessLog.filter";
	private LinkedList<Map> buffer = new LinkedList<Map>();
	private static AsynBuffer instance = new AsynBuffer();
	private ILogSafeInfoFilter filter = null;
	private Executor threadPool = null;
	
	public static AsynBuffer getInstance(){
		return instance;
	}
	
	@SuppressWarnings("unchecked")
	private AsynBuffer(){
		try{
			creatThreadPool();
			initFilter();
			Thread asynWriteFileThread = new Thread(new Runnable(){
				public  void run(){
					while(true){
						LinkedList<Map> temp = new LinkedList<Map>();
						synchronized(buffer){
							// When the wait returns with the list still empty, the drain loop does
							// nothing and the outer loop waits again.
							if(buffer.size() == 0){
								try{
									buffer.wait();
								}catch(InterruptedException e){
									e.printStackTrace();
								}
							}
							while(buffer.size() > 0){
								temp.add(buffer.remove());
							}
						}
						_process(temp);
					}
				}
			});
			asynWriteFileThread.start();
		}catch(Throwable e){
			log.error(e.getMessage(), e);
		}
	}

	private void initFilter() {
		String filterImpl = ESBConfig.getConfig().getProperty(FILTER_IMPL);
		if(StringUtils.isNotEmpty(filterImpl)){
			filter = getFilterImpl(filterImpl);
		}
	}
	private void creatThreadPool(){
		// Thirty fixed threads share a queue bounded at 20000 tasks; a task that arrives when the
		// queue is full goes to DirectlyRunExecutionHandler.
		threadPool = new ThreadPoolExecutor(30, 30, 0, TimeUnit.MILLISECONDS,
		        new LinkedBlockingQueue<Runnable>(20000), 
		        new ThreadFactory() {

		        final AtomicInteger threadNumber = new AtomicInteger(1);
		        ThreadGroup tg = new ThreadGroup("pool-AsynBuffer_threadPool");
		        public Thread newThread(Runnable r) {
		            return new Thread(tg, r, "pool-AsynBuffer_threadPool-" + threadNumber.getAndIncrement());
		        }
		    },
			new DirectlyRunExecutionHandler(0));
	}
	
	/**
	 * Empties the list passed in, whose name shadows the buffer field. The filter's return value
	 * is ignored, so it acts only through changes to the map. With thirty concurrent writers, maps
	 * can reach the file in a different order than they were added.
	 */
	public void _process(LinkedList<Map> buffer){
		while(buffer.size() > 0){
			final Map context = buffer.remove();
			if(filter != null){
				filter.filter(context);
			}
			threadPool.execute(new Runnable(){
				public void run() {
					_write(context);
				}
			});
		}
	}
	/**
	 * An IOException is logged with the map and dropped; the map is not queued again.
	 */
	private void _write(Map context){
		byte[] encode = ContentTransfer.encode(context);
		try {
			FileHandler.getInstance().write(encode);
		} catch (IOException e) {
			e.printStackTrace();
			log.error("write context [" + context + "] to file error.", e);
		}
	}
	@SuppressWarnings("unchecked")
	public void add(Map context){
		synchronized(buffer){
			buffer.add(context);
			buffer.notify();
		}
	}
	
	/**
	 * Uses the class's no-argument constructor; any failure logs a warning and returns null, which
	 * leaves maps unfiltered.
	 */
	private ILogSafeInfoFilter getFilterImpl(final String property) {
		ILogSafeInfoFilter filter = null;
		if(StringUtils.isNotEmpty(property)){
			try{
				if(log.isDebugEnabled()){
					log.debug("value of [" + FILTER_IMPL + "] is " + property);
				}
				filter = (ILogSafeInfoFilter)Class.forName(property).newInstance();
			}catch(Exception e){
				String errorDetail = "Config attribute [esb.bussinessLog.filter] in mxsd_process.properties error";
				log.warn(errorDetail, e);
			}
		}
		return filter;
	}
}
