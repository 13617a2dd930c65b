package com.renribex.consumer.detection;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * it's a singleton class
 * the class will create a single thread to monitor all outstanding signal
 * when some signal occur, it'll call the interface implement of IStatusListener
 * 
 */
public class Detection {
	private static MyLog log = MyLogHelper.getFactory().getLog(Detection.class);
	private IClientConfig conf;
	private DetectionConfig detectionConf;
	private IStatusListener listener;
	private Map<Composite, Integer> status = new HashMap<Composite, Integer>();
	private volatile boolean forceStop = false;
	//it's a singleton class
	private static Detection monitor;
	
	private Detection() throws IOException, SAXException, ParserConfigurationException, 
							DetectionConfingException, InstantiationException, 
								IllegalAccessException, ClassNotFoundException {
		init();
	}
	
	/**
	 * get all singleton object
	 * @return
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws DetectionConfingException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	public static Detection getInstance() throws IOException, SAXException, 
						ParserConfigurationException, DetectionConfingException, 
						InstantiationException, IllegalAccessException, ClassNotFoundException {
		// Creation is unsynchronized, so two threads calling this at the same moment can each
		// build a separate instance.
		if(monitor == null) {
			monitor = new Detection();
		}
		return monitor;
	}
	
	/**
	 * initial monitor client
	 * including connecting factory and listener instances
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws DetectionConfingException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	private void init() throws IOException, SAXException, ParserConfigurationException, 
							DetectionConfingException, InstantiationException, 
								IllegalAccessException, ClassNotFoundException {
		conf = ClientConfig.getInstance();
		detectionConf = DetectionConfig.getInstance();
		listener = detectionConf.getListener();
	}

	/**
	 * send the monitor message to ESB
	 * @param fromServiceName
	 * @param serviceName
	 * @throws JMSException
	 * @throws UnknowServiceException
	 * @throws NamingException
	 * @throws IllegalAppHeaderException
	 */
	private void send(String fromServiceName, String serviceName) 
							throws JMSException, 
									UnknowServiceException,
								    NamingException,
								    IllegalAppHeaderException {
		ConsumerClient client = ConsumerClient.getInstance();
		client.setConfig(conf);
		Properties appHeaders = new Properties();
		appHeaders.put("MXSD_DETECTION_MSG", "true");
		// The probe carries an empty body; the MXSD_DETECTION_MSG header marks it as a detection
		// message.
		byte[] msg = new byte[0];
		// An empty channel is sent as null so the client treats it the same as no channel.
		if(fromServiceName == null || fromServiceName.length() == 0)
			fromServiceName = null;
		byte[] res = client.send(fromServiceName, serviceName, msg, detectionConf.getTimeout(), 
							appHeaders);
		// A null reply counts as a timeout and is thrown, so the caller records it as a failure.
		if(res == null) 
			throw new JMSException("Time out error");
	}
	
	/**
	 * start intervening the signal
	 */
	public void start() {
		new Thread(new Runnable() {
			public void run() {
				Composite composite;
				String channelName;
				String serviceName;
				// All counters start at zero before the first probe, so status.get never unboxes a
				// null for a configured composite.
				Vector composites = detectionConf.getComposites();
				for(Enumeration en = composites.elements(); en.hasMoreElements();) {
					composite = (Composite) en.nextElement();
					status.put(composite, 0);
				}
				while(!forceStop) {
					try {
						// The loop sleeps before each round, so the first probe fires one interval
						// after start.
						Thread.sleep(detectionConf.getInterval());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					for(Enumeration em = composites.elements(); em.hasMoreElements();) {
						composite = (Composite) em.nextElement();
						channelName = composite.getChannel();
						serviceName = composite.getService();
					    try {
							send(channelName, serviceName);
							// One success resets the counter, so the value is the number of
							// consecutive failures.
							status.put(composite, 0);
						} catch (Throwable e) {
							e.printStackTrace();
							int count = status.get(composite);
							count ++;
							status.put(composite, count);
						}
					}
					// The listener gets a copy, so it can keep or iterate the map while the next
					// round updates it.
					listener.notify((Map)((HashMap)status).clone());
				}
			}
		}).start();
	}

	
	/**
	 * stop intervening the signal
	 */
	public void stop() {
		// The flag is volatile, so the loop sees it, but it only exits after the current sleep and
		// probe round.
		forceStop = true;
	}
}
