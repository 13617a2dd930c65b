/*
 * Keeps one sender-side messaging connection for an address and hands out pooled Sender objects on
 * it. reset stops any earlier state and runs a MOMRetryTrigger. The trigger's callback receives
 * the connection, installs a transport exception listener, checks that the address's queue exists,
 * and only then builds a session and a SenderPool and marks the instance valid. Callers borrow
 * with getSender and return with releaseSender, and both do nothing useful until the pool exists.
 * On an asynchronous transport error the listener closes everything and passes the error, as a
 * JMSException, to the registered Observer.
 */
package com.renribex.impls.esb.communication.mom;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.SenderPool;
import com.dc.messageclient.impl.jms.JMSExceptionSupport;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.renribex.impls.esb.communication.CallBack;
import com.renribex.interfaces.esb.IAddress;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import javax.jms.JMSException;

public class MomSenderConnection extends Observable{
	private static MyLog log = MyLogHelper.getFactory().getLog(MomSenderConnection.class);

	public Connection connection = null;
	
	private SenderPool senderPool;
	private Session session;
	/**
	 * Gates the exception listener: it starts true and is set false after the first notification,
	 * and nothing shown sets it back.
	 */
	boolean flag = true;
	public String queueName = null;
	public IAddress address;
	String serviceName;
	private static final int DEFAULT_SLEEPTIME = 10000;
	private int sleepTime = DEFAULT_SLEEPTIME;
	private String conKey;
	private Observer observer;
	/**
	 * Volatile so isValid callers see the value written by the retry callback or by close without
	 * taking a lock.
	 */
	private volatile boolean isvalid;//通道的有效性
	private MOMRetryTrigger mt;
	public MomSenderConnection(IAddress address, String serviceName) throws IOException
	{
		this.address=address;
		this.serviceName=serviceName;
		reset();
	}
	
	public MomSenderConnection(IAddress address, String serviceName, Observer observer){		
		this.address=address;
		this.serviceName = serviceName;
		this.observer = observer;
		reset();
	}
	
	public boolean isValid(){
		return isvalid;
	}
	
	
	/**
	 * close runs first so the previous session, connection and retry trigger are stopped before a
	 * new trigger is built; the new connection arrives only through the callback below.
	 */
	void reset(){
		close();
		mt = new MOMRetryTrigger(address);
		
		CallBack<Connection> cb = new CallBack<Connection>() {
			@Override
			public void callback(Connection _conn) {
				// The listener is installed before the queue check, so even a connection whose
				// queue is missing still reports transport errors to observers.
				changeConnection(_conn);
				connection = _conn;
				queueName = address.getQueueName();
				try {
					// A missing queue is only logged; senderPool stays null and isvalid stays
					// false, so getSender returns null.
					if (connection.existsQueue(queueName) == false) {
						log.error("SenderConnection look up queue [" + queueName+ "] failed.");
					}else{
						createPool();
						isvalid = true;						
					}
				} catch (IOException e) {
					// An IOException from the queue check is printed and likewise leaves the
					// instance invalid.
					e.printStackTrace();
				}
			}

			
		};
		
		mt.setCallBack(cb);
		mt.setIntervalTime(sleepTime);
		mt.run();
		
	}
	
	/**
	 * Does nothing while no connection has arrived; the pool size is the address's session count
	 * and the pool is given this single session.
	 */
	void createPool(){
		if(this.connection!=null){
			session = this.connection.createSession();
			senderPool = new SenderPool(this.address.getQueueName(),session,this.address.getSessionCount());
		}
	
	}
	
	public Sender getSender(){
		if(this.senderPool!=null){
			return this.senderPool.getSender();
		}
		return null;
	}
	
	/**
	 * Steps run in order (pool, session, connection, retry trigger); any Throwable is logged
	 * rather than thrown, so close never fails to its caller.
	 */
	public void close(){
		isvalid = false;
		try
		{
			if (this.senderPool != null) {	
				this.senderPool = null;
			}	
			
			if (this.session != null) {	
				try {
					this.session.stop();
					this.session = null;
				} catch (ServerException e) {		
					e.printStackTrace();
				}
			}			
			if (this.connection != null) {
				this.connection.stop();
			}
			
			if(this.mt!=null){
				mt.stop();
			}

		} catch (Throwable e)
		{
			if (log.isErrorEnabled()) {
				log.error("close connection error", e);
			}
		}
	}


	public void setKey(String conKey) {
		this.conKey = conKey;
	}

	public String getKey() {
		return conKey;
	}

	
	private void changeConnection(Connection conn){
		conn.getTransport().setTransportExceptionListener(new TransportExceptionListener(){

			byte[] synObj = new byte[0]; // 同步用对象

			@Override
			public void onAsyncException(Throwable error) {
				// Non-JMS errors are wrapped with JMSExceptionSupport.create so observers always
				// receive a JMSException.
				if (!(error instanceof JMSException)) {
					error = JMSExceptionSupport.create(error);
				}

				final JMSException jmse = (JMSException)error;
				
				log.error("SenderConntion ExcetpionListener onException becalled.");
				if (flag) {
					synchronized (synObj) {
						// The re-check under synObj keeps a second concurrent error from calling
						// close again once flag has been cleared.
						if (flag) {							
							try {
								close();
							} catch (Throwable e) {
								if (log.isErrorEnabled()) {
									log.error("Recreate client connection ");
								}
							}
						}

						setChanged();
						notifyObservers(jmse);
						flag = false;
					}
				}
			}
			
		});
		// Runs on every callback; java.util.Observable ignores an observer that is already
		// registered, so repeated resets do not notify it twice.
		if(observer != null){
			addObserver(observer);
		}
	}
	
	/**
	 * After close has dropped the pool, a returned sender is simply discarded.
	 */
	public void releaseSender(Sender sender){
		if(senderPool!=null){
			this.senderPool.releaseSender(sender);
		}
	}
	
	
	
}
