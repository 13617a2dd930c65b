/*
 * Closes out a monitored request. It reads the three earlier timestamps from the context and
 * splits the elapsed time into ESB time and service-system time. It then lowers the concurrency
 * raised by step 1 and adds times and failures to the loop, channel-system, service and
 * service-system meters in DataCache. The measured values go to alarm, which, when
 * monitor.strategy is on, compares them with the thresholds set for the request's dimensions and
 * pushes any breaches as JSON through the shared MonitorServiceClient. start and stop also start
 * and stop that client.
 */
package com.dc.esb.monitorApp.client.baseservice;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.launcher.preload.impl.MonitorDimensionPreLoader;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.client.monitor.MonitorTargetBean;
import com.dc.esb.monitor.impls.client.monitor.MonitorTargetContainer;
import com.dc.esb.monitorApp.client.MonitorServiceClient;
import com.dc.esb.monitorApp.client.cache.DataCache;
import com.dc.esb.monitorApp.data.ErrorMeter;
import com.dc.esb.monitorApp.data.Meter;
import com.dc.esb.monitorApp.data.MeterValue;
import com.dc.esb.monitorApp.data.ServiceSystemMeter;
import com.renribex.impls.esb.ESBConfig;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MonitorStep4BService implements IBaseService {
	private static final MyLog log = MyLogHelper.getFactory().getLog(MonitorStep4BService.class);

	/**
	 * Only isStarted reads this flag; invoke and alarm run regardless.
	 */
	private boolean started = true;
	/**
	 * One client instance is taken when the service is built, and start, stop and alarm all use
	 * this reference.
	 */
	private MonitorServiceClient monitorClient = MonitorServiceClient.instance();

	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		String nodeName= ESBConfig.getConfig().getProperty("identify.node");
		String ip= ESBConfig.getConfig().getProperty("cluster.identify");
		// This name identifies the node in threshold lookups and in every ErrorMeter, joined as
		// node-identity; e.g. nodeA and hostB give nodeA-hostB.
		String loopName = nodeName + "-" + ip;

		DataCache monitorCache = DataCache.instance();
		
		String uniqueFlowNo = context.getDelocalizedValue("UniqueFlowNo");
		String channel = context.getDelocalizedValue("immuneChannelid");
		String channelSys = context.getDelocalizedValue("realChannel");
		String serviceSys = context.getDelocalizedValue("realSystem");
		String service = context.getDelocalizedValue("immuneServiceid");

		// 算出各种时间
		long time4 = System.currentTimeMillis();

		String currTimeStr1 = context.getDelocalizedValue("MTimeStamp1");
		// A missing stamp stays 0, so any difference that uses it yields the other stamp's raw
		// epoch milliseconds rather than a duration. A non-numeric stamp makes Long.valueOf throw
		// NumberFormatException out of invoke.
		long time1 = 0;
		if(currTimeStr1 != null) {
			time1 = Long.valueOf(currTimeStr1);
		} else {
			log.warn("监控第1步时间戳为 null！");
		}
		
		String currTimeStr2 = context.getDelocalizedValue("MTimeStamp2");
		long time2 = 0;
		if(currTimeStr2 != null) {
			time2 = Long.valueOf(currTimeStr2);
		} else {
			log.warn("监控第2步时间戳为 null！");
		}
		
		String currTimeStr3 = context.getDelocalizedValue("MTimeStamp3");
		long time3 = 0;
		if(currTimeStr3 != null) {
			time3 = Long.valueOf(currTimeStr3);
		} else {
			log.warn("监控第3步时间戳为 null！");
		}
		
		// ESB time is the part before the hand-off plus the part after the return. E.g. stamps
		// 1000, 1200 and 1700 with now at 1750 give (1200-1000)+(1750-1700)=250 ms of ESB time and
		// 1700-1200=500 ms of system time.
		long esbRespTime = (time2 - time1) + (time4 - time3);
		long sysRespTime = time3 - time2;

		// 获取错误 返回码
		boolean isError = false;
		String errorCode = context.getDelocalizedValue("code");
		String errorMsg = context.getDelocalizedValue("message");
		// Any non-null code, even an empty one, counts as a failure; a message without a code does
		// not.
		if(errorCode != null) {
			isError = true;
		}

		// 监控回路
		MeterValue loopMeterValue = monitorCache.getLoopMeter().getValue();
		// This balances the increment made by MonitorStep1BService for the same request.
		loopMeterValue.getConurr().decrementAndGet();
		
		loopMeterValue.setMaxOrMinEres(esbRespTime);
		loopMeterValue.setMaxOrMinSres(sysRespTime);

		loopMeterValue.getEres().addAndGet(esbRespTime);
		loopMeterValue.getSres().addAndGet(sysRespTime);
		if(isError){

			loopMeterValue.getFailure().incrementAndGet();
		}

		// 监控渠道系统、服务系统、业务服务
		String realChannel = context.getDelocalizedValue("realChannel");
		String serviceid = context.getDelocalizedValue("immuneServiceid");
		String realSys = context.getDelocalizedValue("realSystem");
		Map<String, Meter> chanelMeterMap = monitorCache.getChanelMeter();
		// Channel and service meters are never created here. If step 1 left none, the request is
		// logged and its times are dropped for that dimension.
		if(realChannel != null) {
			Meter channelSystemMeter = chanelMeterMap.get(realChannel);
			if(channelSystemMeter == null) {
				log.error("渠道系统: " + realChannel + " 没有找到对应的 MeterData，请确认MonitorStep1BService是否执行！");
			} else {
				channelSystemMeter.getValue().getConurr().decrementAndGet();
				updateData(esbRespTime, sysRespTime, isError, channelSystemMeter);
			}
		}
		
		if(null != serviceid) {
			Map<String, Meter> serviceMeterMap = monitorCache.getServiceMeter();
			Meter serviceMeter = serviceMeterMap.get(serviceid);
			if(serviceMeter == null) {
				log.error("业务服务: " + serviceid + " 没有找到对应的 MeterData，请确认MonitorStep1BService是否执行！");
			} else {
				serviceMeter.getValue().getConurr().decrementAndGet();
				updateData(esbRespTime, sysRespTime, isError, serviceMeter);
			}
		}
		
		if(realSys != null) {
			Map<String, Meter> serviceSysMeterMap = monitorCache.getServiceSysMeter();
			boolean createdSysMeter = false;
			// Unlike the channel and service meters, the service-system meter is created here if
			// missing. Its flux is counted only in this step, once per completed request, while
			// steps 2 and 3 move its concurrency.
			Meter serviceSysMeter = serviceSysMeterMap.get(realSys);
			
			// As in steps 1 and 2, the inner check reads the map again under the lock, so a meter
			// that another thread added meanwhile is kept rather than replaced.
			if(serviceSysMeter == null) {
				synchronized (serviceSysMeterMap) {
					serviceSysMeter = serviceSysMeterMap.get(realSys);
					if(serviceSysMeter == null) {
						serviceSysMeter = new ServiceSystemMeter(realSys);
						serviceSysMeterMap.put(realSys, serviceSysMeter);
						createdSysMeter = true;
					}
				}
			}
			
			//服务系统流量+1
			serviceSysMeter.getValue().getFlux().incrementAndGet();
			
			//  同步第3步 并发值
			String conurrStr = context.getDelocalizedValue("system_conurr");
			// Only a meter made here (the data unit was switched after step 3) takes the value step
			// 3 computed; a meter still in use keeps the other requests' changes.
			if(createdSysMeter && conurrStr != null) {
				// The string was written by step 3 from an int count, so it parses back to the
				// same value.
				int conurr = Integer.valueOf(conurrStr);
				serviceSysMeter.getValue().getConurr().set(conurr);
			}
			
			updateData(esbRespTime, sysRespTime, isError, serviceSysMeter);
		}
		// 报警
		Map<String, String> meter = new HashMap<String, String>();
		meter.put("esb_rt", Long.toString(esbRespTime));
		meter.put("sys_rt", Long.toString(sysRespTime));
		meter.put("errorcode", errorCode);
		// A null message becomes empty so the trim below cannot fail.
		if(errorMsg == null) {
			errorMsg = "";
		}
		meter.put("errorMsg", errorMsg.trim());
		
		alarm(meter, loopName, uniqueFlowNo, channel, channelSys, service, serviceSys);
		return data;
	}

	private String filterErrorMsg(String emsg) {
		// A CR LF pair becomes one space, and each other CR, LF or tab also becomes a space, so
		// "a\r\nb\tc" gives "a b c".
		return emsg.replaceAll("(\r\n|\r|\n|\n\r|\t)", " ");
	}
	
	/**
	 * The channel-system, service and service-system meters share this update, and the loop meter
	 * gets the same steps inline in invoke. Concurrency is left to each caller.
	 */
	private void updateData(long esbRespTime, long sysRespTime, boolean isError, Meter meter) {
		MeterValue channelValue = meter.getValue();
		channelValue.setMaxOrMinEres(esbRespTime);
		channelValue.setMaxOrMinSres(sysRespTime);
		channelValue.getEres().addAndGet(esbRespTime);
		channelValue.getSres().addAndGet(sysRespTime);

		if(isError){

			channelValue.getFailure().incrementAndGet();
		}
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() throws ServiceMaintainException {
		started = true;
		// Starting this service also starts the shared monitor client that alarm pushes to.
		monitorClient.start();
	}

	@Override
	public void stop() throws ServiceMaintainException {
		started = false;
		monitorClient.stopConn();
	}

	/**
	 * Does nothing unless the monitor.strategy property is "true" in any letter case; its default
	 * is "false". Thresholds come from MonitorTargetContainer for this request's channel, systems,
	 * service and node.
	 */
	public void alarm(Map<String, String> meter, String loopName, String uniqueFlowNo,
			String channel, String channelSys, String service, String serviceSys) {
		// 获取监控策略
		String monitorStrategy = ESBConfig.getConfig().getProperty("monitor.strategy", "false");
		//设置开关
		if("true".equalsIgnoreCase(monitorStrategy)) {
			// 获取当前维度对应的监控指标
			List<MonitorTargetBean> bList = MonitorTargetContainer.getInstance().getDimensionTarget(channel, 
					channelSys, service,  serviceSys, loopName);

			List<ErrorMeter> emList = new LinkedList<ErrorMeter>();
			// 比较指标，超出阈值则报警
			String errorCode = meter.get("errorcode");
			// Without an error code, every target other than errorcode is a time limit. esb_rt is
			// checked against ESB time and any other target name against system time, and an alarm
			// is raised only when the measured value is strictly greater: limit 500 with 800
			// alarms, 500 with 500 does not.
			if(null == errorCode) {
				for(MonitorTargetBean b : bList){
					String target = b.getTarget();
					if(target.equalsIgnoreCase("errorcode")) {
						continue;
					}
					String valStr = b.getValue();
					String esb_rt = meter.get("esb_rt");
					String sys_rt = meter.get("sys_rt");
					// 响应时间不同，比较方式不同
					if(target.equalsIgnoreCase("esb_rt")) {
						// Long.parseLong throws NumberFormatException if a configured limit is not
						// a whole number, which ends both alarm and invoke.
						if(Long.parseLong(valStr) < Long.parseLong(esb_rt)){ 
							// 将对应的ErrorMeter放到队列中
							ErrorMeter em = getNormalErrorMeter(b.getName(), loopName, uniqueFlowNo, 
									channel, channelSys, service, serviceSys, 
									target, valStr, esb_rt);
							emList.add(em);
						}
					// 系统响应时间除ESB与渠道之间的响应时间，此处把业务服务时间也算在 sys_rt
					} else {
						if(Long.parseLong(valStr) < Long.parseLong(sys_rt)) {
							// 将对应的ErrorMeter放到队列中
							ErrorMeter em = getNormalErrorMeter(b.getName(), loopName, uniqueFlowNo, 
									channel, channelSys, service, serviceSys, 
									target, valStr, sys_rt);
							emList.add(em);
						}
					}
				}
			} else {
				// With an error code, exactly one error-type ErrorMeter is sent. It is flagged and
				// named only if an errorcode target's value matches the code ignoring case, and a
				// later match overwrites an earlier name.
				ErrorMeter em = getErrorErrorMeter(loopName, uniqueFlowNo, 
						channel, channelSys, service, serviceSys, 
						errorCode, (meter.get("errorMsg") == null ? "" : meter.get("errorMsg").trim()));
				for(MonitorTargetBean b : bList){
					String target = b.getTarget();
					if(target.equalsIgnoreCase("errorcode") && errorCode.equalsIgnoreCase(b.getValue())) {
						em.setFlag(true);
						em.setName(b.getName());
					}
				}
				// 将对应的ErrorMeter放到队列中
				emList.add(em);
			}
			
			// Nothing is sent when no limit was passed; otherwise all records go out together as
			// one JSON array.
			if(emList.size() > 0) {
				Gson gson = new Gson();
				String json = gson.toJson(emList).trim();
				try {
					// UTF-8 is a charset every Java platform must support, so the catch is not
					// expected to run.
					monitorClient.pushErrorMessage(json.getBytes("utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds a threshold-breach record of type normal, always flagged, holding the target name,
	 * limit and measured value with the request's dimensions and the current time.
	 */
	private ErrorMeter getNormalErrorMeter(String name, String loopName, String uniqueFlowNo,
			String channel, String channelSys, String service, String serviceSys, 
			String target, String valStr, String realValue) {
		ErrorMeter em = new ErrorMeter();
		em.setName(name);
		em.setLoopName(loopName);
		em.setUniqueFlowNo(uniqueFlowNo);
		em.setChannel(channel);
		em.setChannelSys(channelSys);
		em.setService(service);
		em.setServiceSys(serviceSys);
		em.setTime(System.currentTimeMillis());
		em.setType("normal");
		em.setFlag(true);
		em.setMeter(target);
		em.setMeterValue(valStr);
		em.setMeterRealValue(realValue);
		return em;
	}
	
	/**
	 * Builds a record of type error with the code and message; alarm sets its name and flag when a
	 * configured errorcode target matches.
	 */
	private ErrorMeter getErrorErrorMeter(String loopName, String uniqueFlowNo,
			String channel, String channelSys, String service, String serviceSys, 
			String errorCode, String errorMsg) {
		ErrorMeter em = new ErrorMeter();
		em.setLoopName(loopName);
		em.setUniqueFlowNo(uniqueFlowNo);
		em.setChannel(channel);
		em.setChannelSys(channelSys);
		em.setService(service);
		em.setServiceSys(serviceSys);
		em.setTime(System.currentTimeMillis());
		em.setErrorCode(errorCode);
		em.setErrorMsg(errorMsg);
		em.setType("error");
		return em;
	}
	
	/**
	 * Runs invoke once from the command line. It loads configuration, preloads monitoring
	 * dimensions, starts the adaptor frame and fills a context with fixed flow values and
	 * timestamps, then spins forever.
	 */
	public static void main(String[] args) {
		ESBConfig.setRoot("D:/0000/SmartESB/configs/in_conf");
		ESBConfig.getConfig().reload();
		MonitorStep4BService bSer = new MonitorStep4BService();
		MonitorDimensionPreLoader p = new MonitorDimensionPreLoader();
		try {
			p.preload();
		} catch (ConfigException e1) {
			e1.printStackTrace();
		}
		AdaptorFactory.getAdaptorFrame().startFrame();
		IBaseContext context = AdaptorFactory.getAdaptorFrame().createContext();
		
		context.setDelocalizedValue("UniqueFlowNo", "ufn001");
		context.setDelocalizedValue("immuneChannelid", "channel001");
		context.setDelocalizedValue("realChannel", "channelSys001");
		context.setDelocalizedValue("realSystem", "serviceSys001");
		context.setDelocalizedValue("immuneServiceid", "service001");
		context.setDelocalizedValue("MTimeStamp1", "1466216671671");
		context.setDelocalizedValue("MTimeStamp2", "1466216681671");
		context.setDelocalizedValue("MTimeStamp3", "1466216691671");
		context.setDelocalizedValue("MTimeStamp4", "1466216771671");
		
		try {
			bSer.invoke(null, context);
		} catch (InvokeException e) {
			e.printStackTrace();
		}
		
		while(true){}
		
	}
	
}
