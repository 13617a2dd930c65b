/*
 * Builds one collector per ParamConfig entry, keyed by the entry's name, and starts or stops them
 * as a group. Each entry's properties supply period, format_class and gather_class; both classes
 * are loaded by reflection and given this manager's invoker. The instance is a lazily created
 * singleton, so every collector uses the invoker passed on the first getInstance call.
 */
package com.dc.esb.container.parametermonitor.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.parametermonitor.ParamConfig;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ParamTimingGatherManager {
	private static MyLog log = MyLogHelper.getFactory().getLog(ParamTimingGatherManager.class);
	private static ParamTimingGatherManager gatherManager;
	private Map<String, IParamTimingGather> gatherMap = new HashMap<String, IParamTimingGather>();
	private ICompInvoker gatherInvoker;
    /**
     * param  采集间隔
     */
    private long period = 10000;
	private ParamTimingGatherManager(ICompInvoker gatherInvoker) {
		this.gatherInvoker = gatherInvoker;
		init();
	}

	private void init() {
		HashMap<String, Properties> map = ParamConfig.getInsance().getAllConifgInfo();
		for (Map.Entry<String, Properties> entry : map.entrySet()) {
			String key = entry.getKey();
			Properties properties = entry.getValue();
			String periodStr = properties.getProperty("period");
			try {
				period = Long.valueOf(periodStr);
			} catch (Exception e) {
				log.error("format error!  period is[" + periodStr + "]");
			}
			IParamFormat format = initFormat(properties.getProperty("format_class"));
			// Collectors that fail to load are stored as null; startTimingGather skips them.
			IParamTimingGather gather = initGather(properties.getProperty("gather_class"), period, format, key);
			gatherMap.put(key, gather);
		}
	}

	/**
	 * Later calls ignore their argument and return the instance built by the first call.
	 */
	public static ParamTimingGatherManager getInstance(ICompInvoker gatherInvoker) {
		if (null == gatherManager) {
			gatherManager = new ParamTimingGatherManager(gatherInvoker);
		}
		return gatherManager;
	}

	public void startTimingGather() {
		for (Map.Entry<String, IParamTimingGather> entry : gatherMap.entrySet()) {
			IParamTimingGather gather = entry.getValue();
			if (gather == null) {
				continue;
			}
			gather.setRuning(true);
			// Each collector gets its own thread, named "thread-" followed by its config key.
			new Thread(gather,"thread-"+entry.getKey()).start();
		}
	}

	public void stopTimingGather() {
		for (Map.Entry<String, IParamTimingGather> entry : gatherMap.entrySet()) {
			IParamTimingGather gather = entry.getValue();
			gather.setRuning(false);
		}
	}

	public Map<String, IParamTimingGather> getGatherMap() {
		return gatherMap;
	}
	
	/**
	 * Returns null on any load, cast or init failure, including a missing gather_class whose trim
	 * throws; the caller stores that null in gatherMap.
	 */
	private IParamTimingGather initGather(String property,long period,IParamFormat format ,String type){
		try {
			Class.forName(property.trim());
			IParamTimingGather gather = (IParamTimingGather) Class.forName(property.trim()).newInstance();
			gather.init(gatherInvoker, period, format, type);
			return gather;
		} catch (Throwable e) {
			if(log.isWarnEnabled()){
				log.warn("无法加载["+property+"]->"+e.getMessage(), e);
			}
			return null;
		}
	}
	private IParamFormat initFormat(String property){
		try {
			Class.forName(property.trim());
			IParamFormat format = (IParamFormat) Class.forName(property.trim()).newInstance();
			return format;
		} catch (Throwable e) {
			if(log.isWarnEnabled()){
				log.warn("无法加载["+property+"]->"+e.getMessage(), e);
			}
			return null;
		}
	}
}
