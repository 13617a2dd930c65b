/*
 * Tracks the health of channel/service pairs by running one SingleLoopDetect per composite listed
 * in DetectionConfig, and answers validity queries from those detectors. start launches a thread
 * that creates and registers a detector for each composite; stop halts every registered detector
 * and empties the registry. While not started, every query reports valid. A pair with no
 * registered detector also reports valid.
 */
package com.renribex.consumer.detection;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class HealthDetectImpl implements IHealthDetect {
	
	private static IHealthDetect detect;
	private static MyLog log = MyLogHelper.getFactory().getLog(HealthDetectImpl.class);
	private HealthDetectImpl() {
		
	}
	
	public static IHealthDetect getInstance() {
		// Creates the single instance on the first call and checks again under the class lock, so
		// concurrent first calls build only one instance.
		if(detect == null) {
			synchronized (HealthDetectImpl.class) {
				if(detect == null) {
					detect = new HealthDetectImpl();
				}
			}
		}
		return detect;
	}
	
	private Hashtable<Composite, SingleLoopDetect> detects = new Hashtable<Composite, SingleLoopDetect>();
	private AtomicBoolean isStarted = new AtomicBoolean();
	
	public boolean isValid(String fromSvn, String toSvn) {
		if(isStarted.get()) {
			Composite composite = new Composite(fromSvn, toSvn);
			return isValid(composite);
		}
		return true;
	}
	
	public boolean isValid(String toSvn) {
		// The channel is null, so this matches only a composite configured without a channel,
		// because Composite.equals compares both fields.
		return isValid(null, toSvn);
	}
	
	private boolean isValid(Composite composite) {
		if(isStarted.get()) {
			// The lookup relies on Composite equals/hashCode over channel and service. A pair
			// absent from the configuration has no detector and counts as valid.
			SingleLoopDetect singleLoopDetect = detects.get(composite);
			if(singleLoopDetect != null) {
				if(!singleLoopDetect.isValid())
					return false;
			}
		}
		return true;
	}

	public void start() {
		// compareAndSet makes a second start while running do nothing.
		if(isStarted.compareAndSet(false, true)) {
			Thread detectThread = new Thread(new Runnable() {
				public void run() {
					// Registration happens on this thread, so until a composite is put, queries
					// for it return true. If loading the config fails, the error is printed, no
					// detectors exist, and isStarted stays true.
					try {
						//-- get all detect composites
						DetectionConfig instance = DetectionConfig.getInstance();
						Vector<Composite> composites = instance.getComposites();
						for (int i = 0; i < composites.size(); i++) {
							Composite composite = composites.get(i);
							//-- for each composite, needs to start an independent
							//-- detection thread
							SingleLoopDetect singDetect = new SingleLoopDetect(composite);
							singDetect.start();
							//-- register the detect
							detects.put(composite, singDetect);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}, "health detect thread");
			detectThread.start();
			if(log.isInfoEnabled()) {
				log.info("start health detect finished...");
			}
		}
	}
	
	public void stop() {
		// Acts only when running; afterwards start may be called again to rebuild the detectors.
		if(isStarted.compareAndSet(true, false)) {
			Enumeration<SingleLoopDetect> values = detects.elements();
			while(values.hasMoreElements()) {
				SingleLoopDetect detect = values.nextElement();
				detect.stop();
			}
			detects.clear();
		}
		if(log.isInfoEnabled()) {
			log.info("stop health detect finished...");
		}
	}

	public HashMap<IComposite, Boolean> getAllStatus() {
		HashMap<IComposite, Boolean> status = new HashMap<IComposite, Boolean>();
		try {
			Vector composites = DetectionConfig.getInstance().getComposites();
			for(Object object : composites) {
				Composite composite = (Composite)object;
				// When not started, every configured composite maps to true.
				status.put(composite, isValid(composite));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (HashMap<IComposite, Boolean>)status.clone();
	}
}
