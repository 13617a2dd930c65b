/*
 * Collects per-loop traffic metrics for a request that passes through four monitoring points,
 * keeping its state in a caller-owned string context map. recordStep1 stamps the start and counts
 * flux and concurrency for the whole loop, the channel and the service. recordStep2 and
 * recordStep3 stamp the request as it goes to and returns from the back-end system, and adjust
 * that system's concurrency. recordStep4 derives ESB and system response times from the four
 * stamps and releases concurrency. It adds those times and any failure to every meter, and builds
 * an error record when an error code is present. All counters live in the current DataUnit of a
 * DataCache, and per-key meters are created on first use.
 */
package com.dc.esb.monitor.sdk;

import com.dc.esb.monitor.sdk.cache.DataCache;
import com.dc.esb.monitorApp.client.MonitorServiceClient;
import com.dc.esb.monitorApp.data.ChannelSystemMeter;
import com.dc.esb.monitorApp.data.ErrorMeter;
import com.dc.esb.monitorApp.data.Meter;
import com.dc.esb.monitorApp.data.MeterValue;
import com.dc.esb.monitorApp.data.ServiceMeter;
import com.dc.esb.monitorApp.data.ServiceSystemMeter;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class MonitorClient {
	private MonitorServiceClient monitorClient;
	private String loopName;
	/**
	 * Holds the meters being updated; every record step reads its maps through it rather than
	 * keeping references.
	 */
	private DataCache monitorCache;

    /**
     * The loop name names the cache's data unit and is also copied into each error record built in
     * recordStep4.
     */
    public MonitorClient(String loopName) {
    	this.loopName = loopName;
    	this.monitorCache = new DataCache(loopName);
    }

    /**
     * Must run before the other steps for the same context, because recordStep4 reads the
     * timestamp stored here and decrements the concurrency counters raised here.
     */
    public void recordStep1(Map<String, String> context){
    	long currTime = System.currentTimeMillis();
    	context.put(ContextConstants.MTIMESTAMP1, currTime+"");
    	monitorCache.getLoopMeter().getValue().getFlux().incrementAndGet(); // 总流量
    	monitorCache.getLoopMeter().getValue().getConurr().incrementAndGet(); // 总并发数

    	String realChannel =  context.get(ContextConstants.REAL_CHANNEL);
    	String serviceid = context.get(ContextConstants.IMMUNE_SERVICEID);
    	
    	// 提前处理 Channel
    	Map<String, Meter> chanelMeterMap = monitorCache.getChanelMeter();
    	if(realChannel != null){
    		Meter meter = chanelMeterMap.get(realChannel);
			if (meter == null) {
				// The second lookup under the map's lock lets two first requests for the same
				// channel share one meter instead of each putting its own.
				synchronized (chanelMeterMap) {
					meter = chanelMeterMap.get(realChannel);
					if (meter == null) {
						meter = new ChannelSystemMeter(realChannel);
						chanelMeterMap.put(realChannel, meter);
					}
				}
			}
			
			meter.getValue().getConurr().incrementAndGet();
			meter.getValue().getFlux().incrementAndGet();
    	}

		// 处理 Service
    	Map<String, Meter> serviceMeterMap = monitorCache.getServiceMeter();
    	// Unlike the channel, the service id is used as a key without a null check.
    	Meter meter = serviceMeterMap.get(serviceid);
		if (meter == null) {
			synchronized (serviceMeterMap) {
				meter = serviceMeterMap.get(serviceid);
				if (meter == null) {
					meter = new ServiceMeter(serviceid);
					serviceMeterMap.put(serviceid, meter);
				}
			}
		}

		meter.getValue().getConurr().incrementAndGet();
		meter.getValue().getFlux().incrementAndGet();
    }
    
    /**
     * Only concurrency is raised for the system here; its flux is counted in recordStep4.
     */
    public void recordStep2(Map<String, String> context){
    	long currTime = System.currentTimeMillis();
    	context.put(ContextConstants.MTIMESTAMP2, currTime+"");
    	
    	String realSys = context.get(ContextConstants.REAL_SYSTEM);
    	
    	// 系统
    	Map<String, Meter> serviceSysMeterMap = monitorCache.getServiceSysMeter();
    	if(realSys != null) {
    		Meter meter = serviceSysMeterMap.get(realSys);
			if (meter == null) {
				synchronized (serviceSysMeterMap) {
					meter = serviceSysMeterMap.get(realSys);
					if (meter == null) {
						meter = new ServiceSystemMeter(realSys);
						serviceSysMeterMap.put(realSys, meter);
					}
				}
			}
			
			meter.getValue().getConurr().incrementAndGet();
    	}
    }
    
    public void recordStep3(Map<String, String> context) {
    	long currTime = System.currentTimeMillis();
    	context.put(ContextConstants.MTIMESTAMP3, currTime+"");
    	String realSys =  context.get(ContextConstants.REAL_SYSTEM);
    	
    	// 系统
    	Map<String, Meter> serviceSysMeterMap = monitorCache.getServiceSysMeter();
    	if(realSys != null){
    		Meter serviceSysMeter = serviceSysMeterMap.get(realSys);
    		if(serviceSysMeter == null) {
    			// A missing meter is only logged, so the decrement is skipped for this request.
    			System.out.println("服务系统: " + realSys + " 没有找到对应的 MeterData，请确认是否执行系统识别！");
    		} else {
    			serviceSysMeter.getValue().getConurr().decrementAndGet();
        		if(serviceSysMeter.getValue().getConurr().get() < 0) {
        			System.out.println("系统 ："+realSys+"并发数是负数！");
        		}
        		// The count left after the decrement travels to recordStep4 under "system.conurr".
        		context.put("system.conurr", serviceSysMeter.getValue().getConurr().get()+"");
    		}
    	}
    }
	
    /**
     * Each missing timestamp is logged and counted as 0 in the arithmetic below.
     */
    public void recordStep4(Map<String, String> context) {
    	long time4 = System.currentTimeMillis();
		long time1 = 0;
    	String currTimeStr1 = context.get(ContextConstants.MTIMESTAMP1);
    	if(currTimeStr1 != null){
    		time1 = Long.valueOf(currTimeStr1);
    	} else {
    		System.out.println("监控第1步时间戳为 null！");
    	}
    	
		long time2 = 0;
    	String currTimeStr2 = context.get(ContextConstants.MTIMESTAMP2);
    	if(currTimeStr2 != null){
    		time2 = Long.valueOf(currTimeStr2);
    	} else {
    		System.out.println("监控第2步时间戳为 null！");
    	}
    	
		long time3 = 0;
    	String currTimeStr3 = context.get(ContextConstants.MTIMESTAMP3);
    	if(currTimeStr3 != null){
    		time3 = Long.valueOf(currTimeStr3);
    	} else {
    		System.out.println("监控第3步时间戳为 null！");
    	}
    	// ESB time is the time spent before and after the system call. For stamps 1000, 1010, 1200
    	// and 1215 it is 10 + 15 = 25 ms, and the system time is 1200 - 1010 = 190 ms.
    	long esbRespTime = (time2 - time1) + (time4 - time3);
    	long sysRespTime = time3 - time2;

		boolean isError = false;
		String errorCode = context.get(ContextConstants.ERROR_CODE);
		// Any non-null error code marks the request failed, whatever its value.
		if(errorCode != null) {
			isError = true; 

			String uniqueFlowNo = context.get(ContextConstants.UNIQUEFLOWNO);
			String channelSys = context.get(ContextConstants.REAL_CHANNEL);
			String serviceSys = context.get(ContextConstants.REAL_SYSTEM);
			String service = context.get(ContextConstants.IMMUNE_SERVICEID);
			String errorMsg = context.get(ContextConstants.MESSAGE);
			ErrorMeter errorMeter = new ErrorMeter(this.loopName, uniqueFlowNo, channelSys, serviceSys, service,  errorCode,  filterErrorMsg(errorMsg));
			try {
				// monitorClient is never assigned in this class, so the error record is only pushed
				// when it is set elsewhere.
				if (this.monitorClient != null) {
					this.monitorClient.pushErrorMessage(errorMeter.toJsonString().getBytes("utf-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
    	
    	//总的
    	MeterValue loopMeterValue = monitorCache.getLoopMeter().getValue();
		// Pairs with the increment in recordStep1, so a skipped step 4 leaves the loop concurrency
		// raised.
		loopMeterValue.getConurr().decrementAndGet();
		loopMeterValue.setMaxOrMinEres(esbRespTime);
		loopMeterValue.setMaxOrMinSres(sysRespTime);
		loopMeterValue.getEres().addAndGet(esbRespTime);
		loopMeterValue.getSres().addAndGet(sysRespTime);
		if (isError) {
			loopMeterValue.getFailure().incrementAndGet();
		}

    	String realChannel =  context.get(ContextConstants.REAL_CHANNEL);
    	String serviceid = context.get(ContextConstants.IMMUNE_SERVICEID);
    	String realSys = context.get(ContextConstants.REAL_SYSTEM);

		//多对多的消息
		//Channel
		Map<String, Meter> chanelMeterMap = monitorCache.getChanelMeter();
		if (realChannel != null) {
			Meter channelSystemMeter = chanelMeterMap.get(realChannel);
			if (channelSystemMeter == null) {
				System.out.println("渠道系统: " + realChannel+ " 没有找到对应的 MeterData，请确认MonitorStep1BService是否执行！");
			} else {
				MeterValue channelValue = channelSystemMeter.getValue();
				// Concurrency is released here because updateData only touches times and failures.
				channelValue.getConurr().decrementAndGet();
				updateData(esbRespTime, sysRespTime, isError, channelSystemMeter);
			}
		}

		//服务
		Map<String, Meter> serviceMeterMap = monitorCache.getServiceMeter();
		Meter serviceMeter = serviceMeterMap.get(serviceid);
		if (serviceMeter == null) {
			System.out.println("业务服务: " + serviceid + " 没有找到对应的 MeterData，请确认MonitorStep1BService是否执行！");
		} else {
			serviceMeter.getValue().getConurr().decrementAndGet();
			updateData(esbRespTime, sysRespTime, isError, serviceMeter);
		}
		
		//服务系统
		if (realSys != null) {
			Map<String, Meter> serviceSysMeterMap = monitorCache.getServiceSysMeter();
			// Records whether this call, not step 1 or 2, created the system meter, which decides
			// below whether to seed its concurrency.
			boolean createdSysMeter = false;
			Meter serviceSysMeter = serviceSysMeterMap.get(realSys);
			if (serviceSysMeter == null) {
				synchronized (serviceSysMeterMap) {
					serviceSysMeter = serviceSysMeterMap.get(realSys);
					if (serviceSysMeter == null) {
						serviceSysMeter = new ServiceSystemMeter(realSys);
						serviceSysMeterMap.put(realSys, serviceSysMeter);
						createdSysMeter = true;
					}
				}
			} 
			// Every request with a known system is counted in that system's flux here, including
			// ones whose meter was just created.
			serviceSysMeter.getValue().getFlux().incrementAndGet();
			String conurrStr = context.get("system.conurr");
			// A meter created at this point starts from zero, so it takes the count saved by
			// recordStep3. For example, "3" in the context sets its concurrency to 3.
			if(createdSysMeter && conurrStr != null){
				int conurr = Integer.valueOf(conurrStr);
				serviceSysMeter.getValue().getConurr().set(conurr);
			}
			updateData(esbRespTime, sysRespTime, isError, serviceSysMeter);
		}
    }

	/**
	 * Adds one request's response times and failure to a meter. Flux and concurrency are left to
	 * the callers.
	 */
	private void updateData(long esbRespTime, long sysRespTime, boolean isError, Meter meter) {
		MeterValue channelValue = meter.getValue();
		channelValue.setMaxOrMinEres(esbRespTime);
		channelValue.setMaxOrMinSres(sysRespTime);
		channelValue.getEres().addAndGet(esbRespTime);
		channelValue.getSres().addAndGet(sysRespTime);
		if (isError) {
			channelValue.getFailure().incrementAndGet();
		}
	} 
	
	private String filterErrorMsg(String emsg) {
		if (emsg == null) {
			return null;
		}
		// Replaces each line break or tab with a space, so the message stays on one line in the
		// JSON record. The "\r\n" alternative comes first, so "a\r\nb" becomes "a b" with one
		// space.
		return emsg.replaceAll("(\r\n|\r|\n|\n\r|\t)", " ");
	}
}
