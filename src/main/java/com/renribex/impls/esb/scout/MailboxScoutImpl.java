/*
 * Tracks whether each mailbox's JMS provider is reachable, caching a status per provider URL: 1
 * means reachable and 0 means not. scout returns the cached status. On the first call for a URL it
 * runs firstScout, which checks once inline and starts a Schedulework task that rechecks in a loop
 * and rewrites the cache. A check looks up the connection factory and the queue through JNDI. A
 * JMS connection exception listener reconnects and marks the URL reachable again. Setting
 * outbox.scout.switch to false turns scouting off, and every mailbox then counts as reachable.
 */
package com.renribex.impls.esb.scout;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.scout.IMailboxScout;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * 用于检测IMBO地址是否可达
 * @see IAddress
 *
 */
public class MailboxScoutImpl implements IMailboxScout{
	private static MyLog log=MyLogHelper.getFactory().getLog(MailboxScoutImpl.class);
	/**
	 * Static and keyed only by provider URL, so addresses that differ only in queue name share one
	 * status.
	 */
	private static ConcurrentHashMap<String, Integer>mailboxs=new ConcurrentHashMap<String, Integer>();
	private static final int DEFAULTSIZE=20;
	/**
	 * Set by the sized constructor. While it is null, firstScout starts a plain thread for each
	 * task.
	 */
	private static Executor pool;
	class Schedulework implements Runnable,ExceptionListener{
		private IAddress address;
		/**
		 * compareAndSet in run lets only the first run of a task enter the polling loop.
		 */
		private AtomicBoolean isStarted=new AtomicBoolean();
		/**
		 * Milliseconds between checks. It stays 1000 when scout.interval is missing or not an
		 * integer, because the parse failure is swallowed.
		 */
		private int interval=1000;
		private boolean flag=true;
		private Schedulework(IAddress address) {
			String intervalDesc=ESBConfig.getConfig().getProperty("scout.interval");
			try{
				interval=Integer.parseInt(intervalDesc);
			}catch (Exception e) {
			}
			this.address=address;
		}

		public boolean getFlag(){
			return flag;
		}
		/**
		 * Kept across rounds, so each check repeats only the queue lookup. A failed check clears
		 * the context and onException clears both, so the next check rebuilds them.
		 */
		Context initialContext=null;QueueConnection conn=null;
		/**
		 * Sets flag true only when the queue lookup returns non-null. Any throwable from context
		 * creation, factory lookup, connection start or queue lookup sets it false.
		 */
		private void checkQueue(){
			try{
				if(initialContext==null){
					initialContext=initialContext();
				}
				if(conn==null){
					QueueConnectionFactory connectionFactory = (QueueConnectionFactory)initialContext.lookup(address.getQueueConnectionFactory());
					conn=connectionFactory.createQueueConnection();
					// Registers this task so that a broken connection calls onException.
					conn.setExceptionListener(this);
					conn.start();
				}
				Queue queue=(Queue)initialContext.lookup(address.getQueueName());
				if(queue==null){
					log.error("Queue is  null!!");
					flag=false;
				}else{
					flag=true;
				}
			}catch(Throwable namee){
				// Only the context is dropped here; an open connection is kept for the next round.
				initialContext=null;
				log.error("Queue isnot working!!:"+address.getProviderURL());
				flag=false;
			}
		}
		/**
		 * Builds a JNDI context from the address's provider URL and its context factory class
		 * name.
		 */
		private  Context initialContext() throws NamingException {
			Context context=null;
			Hashtable env=new Hashtable();
			env.put(Context.PROVIDER_URL, address.getProviderURL());
			env.put(Context.INITIAL_CONTEXT_FACTORY, address.getJNDIContextFactory());
			context=new InitialContext(env);
			return context;
		}
		
		public void run() {
			if(isStarted.compareAndSet(false, true)){
				// Each round stores the latest flag as 0 or 1 under the provider URL, then sleeps
				// for interval ms. An interrupt during the sleep is swallowed and the loop goes
				// on.
				while(isStarted.get()){
					checkQueue();
					if(!getFlag()){
						mailboxs.put(address.getProviderURL(), 0);
					}else{
						mailboxs.put(address.getProviderURL(), 1);
					}
					try{
						Thread.sleep(interval);
					}catch(InterruptedException e){
						
					}
				}
			}
		}
		
		/**
		 * Marks the URL 0, then tries a new context every interval ms until one is created. The
		 * URL is set back to 1 as soon as the context exists, before checkQueue rebuilds the
		 * connection and sets flag.
		 */
		public void onException(JMSException e) {
			initialContext=null;
			conn=null;
			mailboxs.put(address.getProviderURL(), 0);
			do{
				try{
					initialContext=initialContext();
					mailboxs.put(address.getProviderURL(), 1);
				}catch(Throwable e1){
					log.error("Cannot connect"+address);
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e2) {
					}
					continue;
				}
				checkQueue();
				break;
			}while(true);
			
		}
	}
	
	/**
	 * The pool keeps size core threads. Because a SynchronousQueue holds no tasks, it adds a
	 * thread for each extra task with no upper limit, and idle extra threads end after 60 seconds.
	 * Threads share one group and are named pool-MailboxScoutImpl0, pool-MailboxScoutImpl1 and so
	 * on. pool is static, so each sized construction replaces it for all instances.
	 */
	public  MailboxScoutImpl(int size){
		pool=new ThreadPoolExecutor(size, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
	         ThreadGroup tg=new ThreadGroup("pool-MailboxScoutImpl");
	         int count=0;
			public Thread newThread(Runnable r) {
				return new Thread(tg, r, "pool-MailboxScoutImpl"+count++);
			}
		});
	}
	public  MailboxScoutImpl(){
		
	}
	/**
	 * Checks once inline first. If the URL is still uncached, it starts a poller under the class
	 * lock, then stores and returns the inline result. If the URL was already cached at the first
	 * test, it returns the cached value: 0 gives false, and anything else gives true.
	 */
	private boolean firstScout(IAddress mailbox){
		Schedulework work=new Schedulework(mailbox);
		work.checkQueue();
		if(!mailboxs.containsKey(mailbox.getProviderURL())){
			// The second containsKey inside the lock stops two first callers from both starting a
			// poller. The caller that doesn't start one still returns its own inline result.
			synchronized (MailboxScoutImpl.class) {
				if(!mailboxs.containsKey(mailbox.getProviderURL())){
					if(pool!=null){
						pool.execute(work);
					}else{
						new Thread(work).start();
					}
				}
				if(log.isInfoEnabled())log.info("begin to scout mailbox "+mailbox);
			}
			if(work.getFlag()){
				mailboxs.put(mailbox.getProviderURL(), 1);
			}else{
				mailboxs.put(mailbox.getProviderURL(), 0);
			}
			return work.getFlag();
		}
		Integer state=mailboxs.get(mailbox.getProviderURL());
		if(state==0){
			return false;
		}else{
			return true;
		}
	}

	public boolean scout(IAddress mailbox){
		String switchKey="outbox.scout.switch";
		String switchValue = ESBConfig.getConfig().getProperty(switchKey);
		// Only the text false, in any case and with surrounding spaces trimmed, disables scouting.
		// A missing or different value keeps it on.
		if(switchValue!=null&&switchValue.trim().equalsIgnoreCase("false"))
			return true;
		Integer integer = mailboxs.get(mailbox.getProviderURL());
		// A URL with no entry becomes -1 and falls to the default branch, which runs firstScout.
		int switchInteger =integer == null ? -1 : integer;
		switch (switchInteger) {
			case 0:return false;
			case 1:return true;
			default:return firstScout(mailbox);
		}
	}
	

}
