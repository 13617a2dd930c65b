package com.renribex.consumer.detection;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.scout.MailboxControllerImpl;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;
import com.renribex.interfaces.esb.scout.IMailboxController;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * for each composite, we must start an independent
 * detection thread to detect the invalid utility
 */
public class SingleLoopDetect {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(SingleLoopDetect.class);
	/**
	 * validated service
	 */
	private Composite composite;
	
	/**
	 * if or not start
	 */
	private AtomicBoolean isStarted = new AtomicBoolean();
	
	/**
	 * generate the fault number
	 * if it reaches the fault limit, the mailbox is stopped
	 */
	private Hashtable<String, AtomicInteger> faults = new Hashtable<String, AtomicInteger>();

	/**
	 * generate the success number
	 */
	private Hashtable<String, AtomicInteger> success = new Hashtable<String, AtomicInteger>();
	
	/**
	 * is there a suitable mailbox to send the message
	 */
	private AtomicBoolean noSuitAbleOutbox = new AtomicBoolean();
	
	public SingleLoopDetect(Composite composite) {
		this.composite = composite;
	}
	
	private void send(Properties appHeaders) throws JMSException,
			UnknowServiceException, NamingException,
			IllegalAppHeaderException, IOException, SAXException,
			ParserConfigurationException {
		ConsumerClient client = ConsumerClient.getInstance();
		client.setConfig(ClientConfig.getInstance());
		// The server fills appHeaders with mailbox_string_value, so the caller must pass a fresh
		// Properties and read it afterwards.
		appHeaders.put("MXSD_DETECTION_MSG", "true");
		byte[] msg = new byte[0];
		String channelName = composite.getChannel();
		if (channelName == null || channelName.length() == 0)
			channelName = null;
		String timeoutDesc = ESBConfig.getConfig().getProperty(
				IHealthDetect.HEALTH_DETECT_TIMEOUT);
		// An empty or missing setting falls back to 60000; a non-numeric value throws
		// NumberFormatException from parseInt.
		timeoutDesc = (timeoutDesc == null || timeoutDesc.equals("")) ? "60000"
				: timeoutDesc;
		byte[] res = client.send(channelName, composite.getService(), msg, Integer.parseInt(timeoutDesc), appHeaders);
		if(res == null)
			throw new JMSException("Time out error");
	}
	
	public void start() {
		// A second start() while running does nothing; the debug log below is written either way.
		if(isStarted.compareAndSet(false, true)) {
			Thread detect = new Thread(new Runnable() { 
				//-- the fault left used to judge the service whether or not 
				//-- should be stopped
				private static final int FAULT_TIMES_LIMIT = 5;
				//-- the success left used to judge whether or not the service 
				//-- should be started
				private static final int SUCCESS_TIMES_LIMIT = 3;

				public void run() {
					while(isStarted.get()) {
						//store the send message returning information
						Properties appHeaders = new Properties();
						IMailboxController instance = MailboxControllerImpl.getInstance();
						try {
							send(appHeaders);
							noSuitAbleOutbox.compareAndSet(true, false);
							// The key is the composite's toString() text joined to the mailbox
							// value, so each mailbox is counted separately for each composite.
							String mailboxStringValue = composite + appHeaders.getProperty(
									"mailbox_string_value");
							//-- clear the faults information
							faults.put(mailboxStringValue, new AtomicInteger(0));
							//-- record the send message successful times
							AtomicInteger successTimes = success.get(mailboxStringValue);
							if(successTimes == null) {
								successTimes = new AtomicInteger(0);
								success.put(mailboxStringValue, successTimes);
							}
							// The check uses ==, so the mailbox restarts only on exactly the Nth
							// consecutive success. With the default of 3, a stopped mailbox
							// restarts on the third one.
							if(successTimes.incrementAndGet() == getSuccessLimit()) {
								if(instance.beStopped(mailboxStringValue)) {
									//-- if the success send message number reaches the limit 
									//-- and the mailbox has been stopped
									instance.start(mailboxStringValue);
								}
							}
							//-- wait
							try {
								Thread.sleep(getNormalInterval());
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							// When the send fails before the server names a mailbox, no counter
							// changes and only the fault interval wait applies.
							String mailbox = appHeaders.getProperty("mailbox_string_value");
							if(mailbox != null) {
								String mailboxStringValue = composite + mailbox;
								// String concatenation never yields null, so this branch is never
								// taken.
								if(mailboxStringValue == null) {
									noSuitAbleOutbox.compareAndSet(false, true);
								} else {
									//-- clear the success information
									success.put(mailboxStringValue, new AtomicInteger(0));
									//-- record the fault information
									AtomicInteger faultTimes = faults.get(mailboxStringValue);
									if(faultTimes == null) {
										faultTimes = new AtomicInteger(0);
										faults.put(mailboxStringValue, faultTimes);
									}
									// With the default of 5, five failures in a row stop the
									// mailbox; further failures find it already stopped.
									if(faultTimes.incrementAndGet() >= getFaultLimit()) {
										//-- fault times reaches the limit, stop this
										if(!instance.beStopped(mailboxStringValue)) {
											instance.stop(mailboxStringValue);
										}
									}
								}
							}
							//-- wait
							try {
								Thread.sleep(getFaultInterval());
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
				
				private int getFaultLimit() {
					return getIntPropertyValue(IHealthDetect.HEALTH_DETECT_FAULT_TIMES, FAULT_TIMES_LIMIT);
				}
				
				private int getSuccessLimit() {
					return getIntPropertyValue(IHealthDetect.HEALTH_DETECT_SUCCESS_TIMES, SUCCESS_TIMES_LIMIT);
				}
				
				private int getFaultInterval() {
					return getIntPropertyValue(IHealthDetect.HEALTH_DETECT_INVALID_INTERVAL, 60 * 1000);
				}
				
				private int getNormalInterval() {
					// Like the fault interval, this default is in milliseconds, as Thread.sleep
					// reads it.
					return getIntPropertyValue(IHealthDetect.HEALTH_DETECT_NORMAL_INTERVAL, 5 * 60 * 1000);
				}
				
				private int getIntPropertyValue(String property, int defaultValue) {
					int intValue = defaultValue;
					String propertyValue = ESBConfig.getConfig().getProperty(property);
					try {
						if(propertyValue != null && propertyValue.length() > 0) {
							intValue = Integer.parseInt(propertyValue);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return intValue;
				}
				
			});
			detect.start();
		}
		if(log.isDebugEnabled()) {
			log.debug("health detect on loop " + composite.getChannel() 
					+ " " + composite.getService() + " started...");
		}
	}
	
	public void stop() {
		// The loop exits only after its current send and sleep have finished.
		isStarted.compareAndSet(true, false);
	}
	
	/**
	 * if or not there has a mailbox which is running normally?
	 * @return
	 */
	public boolean isValid() {
		// Only mailboxes that have had at least one result are in faults, so the composite counts
		// as invalid until a probe has recorded a mailbox.
		if(noSuitAbleOutbox.get()) 
			return false;
		Set<Map.Entry<String, AtomicInteger>> entrySet = faults.entrySet();
		for(Map.Entry<String, AtomicInteger> entry : entrySet) {
			String key = entry.getKey();
			if(!MailboxControllerImpl.getInstance().beStopped(key)) {
				return true;
			}
		}
		return false;
	}
}
