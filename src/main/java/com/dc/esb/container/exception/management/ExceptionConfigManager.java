/*
 * Records each project's exception rule beans by project id and passes them to the shared
 * ExceptionConfig; loading a project again first removes its earlier rules one bean at a time.
 */
package com.dc.esb.container.exception.management;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.IExceptionBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExceptionConfigManager {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(ExceptionConfigManager.class);
	private static ExceptionConfigManager exceptionmanager = null;
	/**
	 * Project id to the bean list last added for it.
	 */
	private Map<String, List<IExceptionBean>> map = null;
	private ExceptionConfig config = null;
	
	public static synchronized ExceptionConfigManager getInstance() {
		if (exceptionmanager == null) {
			exceptionmanager = new ExceptionConfigManager();
		}
		return exceptionmanager;
	}

	private ExceptionConfigManager() {
		map = new HashMap<String, List<IExceptionBean>>();
		this.config = config;
		config = ExceptionConfig.getInstance();
	}

	public void addProjectExceptionHander(String projectid,
			List<IExceptionBean> list) {
		if (map.get(projectid) != null) {
			removeProjectExceptionHander(projectid);
		}
		map.put(projectid, list);
		config.addAllProcesses(list);
	}

	public Map<String, List<IExceptionBean>> getMap() {
		return map;
	}

	/**
	 * The return values of removeProcess are ignored, and the map entry stays in place until
	 * addProjectExceptionHander overwrites it.
	 */
	public void removeProjectExceptionHander(String projectid) {
		List<IExceptionBean> list = map.get(projectid);
		if (list != null && list.size() > 0) {
			for (IExceptionBean bean : list) {
				config.removeProcess(bean);
			}
		}
	}

}
