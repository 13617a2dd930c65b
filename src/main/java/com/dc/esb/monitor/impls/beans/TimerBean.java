/*
 * Turns a timer service's configuration into a TimerData record and back. The Properties
 * constructor validates the timer type, parses dates and numbers from the properties and builds
 * the TimerData. The TimerData constructor does the reverse, writing each TimerData value into a
 * fresh Properties under the same keys. Both constructors set the service type to BASE. isPrepared
 * reads a status property that the caller must have put into the properties.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.techservice.timer.data.TimerData;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

@SuppressWarnings("serial")
public class TimerBean extends BaseServiceBean{
	private static final MyLog log;
	static{
		log = MyLogHelper.getFactory().getLog(TimerBean.class);
	}
	private TimerData td;
	private Properties props;
	
	/**
	 * A null timerType passes the check; only a non-null value other than corn or simple, in any
	 * case, is rejected. A missing or non-numeric interval or repeatTimes makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public TimerBean(String svcid, Properties prop) throws IllegalArgumentException{
		super(svcid, prop);
		props = prop;
		this.setServiceType("BASE");
		String serviceid = props.getProperty("serviceId");
		String timerType = props.getProperty("timerType");
		if(timerType != null && !"corn".equalsIgnoreCase(timerType) && !"simple".equalsIgnoreCase(timerType)){
			throw new IllegalArgumentException("无效的timer类型(corn/simple):"+props.getProperty("timerType"));
		}
		Date startTime = null;
		// Dates are parsed with the default locale's date-time format. A missing or unparseable
		// value leaves the date null, and the failure is only logged.
		try {
			if(props.getProperty("startTime") != null)
				startTime = DateFormat.getDateTimeInstance().parse(props.getProperty("startTime"));
		} catch (ParseException e) {
			if(log.isErrorEnabled())log.error(e, e);
		}
		Date endTime = null;
		try {
			if(props.getProperty("endTime") != null)
				endTime = DateFormat.getDateTimeInstance().parse(props.getProperty("endTime"));
		} catch (ParseException e) {
			if(log.isErrorEnabled())log.error(e, e);
		}
		String scheduler = props.getProperty("scheduler");
		int interval = Integer.parseInt(props.getProperty("interval"));
		int repeatTimes = Integer.parseInt(props.getProperty("repeatTimes"));
		String className = props.getProperty("className");
		
		TimerData td = new TimerData(svcid, serviceid, timerType, startTime, endTime, scheduler, interval, repeatTimes, className);
		this.td =td;
	}
	public TimerBean(TimerData td){
		this(td, new Properties());
	}
	private TimerBean(TimerData td, Properties prop){
		super(td.getName(), prop);
		props = prop;
		this.td = td;
		props.setProperty("service", td.getServiceId());
		props.setProperty("serviceId", td.getServiceId());
		props.setProperty("timerType", td.getTimerType());
		
		// String.valueOf writes the Date.toString text, or the text null when the date is null.
		props.setProperty("startTime", String.valueOf(td.getStartTime()));
		props.setProperty("endTime", String.valueOf(td.getEndTime()));
		props.setProperty("scheduler", String.valueOf(td.getScheduler()));
		props.setProperty("interval", String.valueOf(td.getInterval()));
		props.setProperty("repeatTimes", String.valueOf(td.getRepeatTimes()));
		props.setProperty("className", td.getClassName());
		this.setServiceType("BASE");
	}
	@Override
	public boolean isPrepared(){
		return this.props.getProperty("status").equalsIgnoreCase("stop");
	}
	public TimerData getTd() {
		return td;
	}
	
}
