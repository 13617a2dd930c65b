/*
 * Decides, for each base service call, whether to record a business log entry; if so, it hands the
 * context to the configured interceptor processor and queues the output in the asynchronous
 * buffer. Two static name sets, loaded from semicolon-separated files under conf, gate the work:
 * the business service id must be in the first set, and the current base service must be in the
 * second or match the business id. Every instance shares the sets, and refreshFilter, called by
 * each constructor, reloads them.
 */
package com.dc.esb.log.baseservice;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.AsynBuffer;
import com.dc.esb.log.InterceptorConfigurator;
import com.dc.esb.log.handler.FileUtil;
import com.dc.esb.log.interceptor.InterceptorContext;
import com.renribex.impls.esb.ESBConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 基础服务服务，记录业务日志
 * 流程：
 * 基础服务过滤器，根据过滤器内容，过滤业务服务（名单为业务服务），
 * 					根据过滤器内容，过滤基础服务（名单为基础服务）
 * 记录日志基础内容
 * 核心过滤器调用
 * 将结果添加至异步缓冲区
 * */
public class WriteBussinessLogService implements IBaseService{
	private AtomicBoolean isStarted = new AtomicBoolean();
	private static MyLog log = MyLogHelper.getFactory().getLog(WriteBussinessLogService.class);
	/**
	 * Static, so all instances read the same set and a refresh replaces it for all of them;
	 * lookups are exact and case-sensitive.
	 */
	private static Set<String> bussunessServiceList = new HashSet<String>();
	private static Set<String> baseServiceList = new HashSet<String>();

    public WriteBussinessLogService() {
         refreshFilter();
    }
	
	@Override
	public IServiceDataObject invoke(IServiceDataObject sdo, IBaseContext context) throws InvokeException {
		// Without a context there is nothing to filter on, so the data object passes through
		// unchanged.
		if(null == context) return sdo;
		
		boolean on = InterceptorConfigurator.getInstance().getDefinition().isOn();
		if(on){
			String bussunessService = context.getDelocalizedValue("immuneServiceid");
			if (bussunessServiceList.contains(bussunessService)) {
				String baseService = (String)context.getLocalizedValue("currentid");
				// The base service passes if it is listed, or if its id equals the localized
				// immuneServiceid ignoring case; for example, currentid "ABC" with immuneServiceid
				// "abc" passes even when baseServiceList is empty.
				if (baseServiceList.contains(baseService) || baseService.equalsIgnoreCase((String)context.getLocalizedValue("immuneServiceid"))) {
					/* 首先获取容器信息 */
					int nodeType = ESBConfig.getConfig().getNodeType();
					// containertype and sdo_name are written into the context object itself before
					// setIn, so the same object handed to the processor already holds them.
					context.setLocalizedValue("containertype", String.valueOf(nodeType));
					InterceptorContext interceptorContext = new InterceptorContext();
					if(null != sdo) context.setLocalizedValue("sdo_name", sdo.toString());
					if(log.isDebugEnabled()) log.debug("the context is :"+context);
					interceptorContext.setIn((ITransferableContext)context);
					/* 过滤处理 */
					InterceptorConfigurator.getInstance().getDefinition().createProcessor().process(interceptorContext);
					/* 缓存 */
					AsynBuffer.getInstance().add(interceptorContext.getOut());
				}
			}
		}
		return sdo;
	}

	@Override
	public boolean isStarted() {
		return this.isStarted.get();
	}

	@Override
	public void start() throws ServiceMaintainException {
	}

	@Override
	public void stop() throws ServiceMaintainException {
	}

	/**
	 * The base list loads before the business list; a missing file leaves its set as it was, while
	 * an existing empty file empties it.
	 */
	public void refreshFilter(){
		initBaseServiceFilter();
		initBussunessServiceFilter();
	}
	
	private void initBussunessServiceFilter() {
		String path = ESBConfig.getConfig().getInstallRoot() + File.separator + "conf" + File.separator;
		File file = new File(path + "bussunessServicesFilter");
		FileReader reader = null;
		StringBuilder builder = null;
		BufferedReader buffer = null;
		if (file.exists()) {
			try {
				builder = new StringBuilder();
				reader = new FileReader(file);
				buffer = new BufferedReader(reader);
				String line = null;
				// Lines are joined with no separator, so names must be split by ';': "A;\nB" gives
				// {A, B}, but "A\nB" gives the single name "AB".
				while ((line = buffer.readLine()) != null) {
					builder.append(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtil.close(reader);
				FileUtil.close(buffer);
			}
			
			bussunessServiceList.clear();
			String content = builder.toString();
			if (content.length() > 0) {
				String[] baseService = content.split(";");
				for (String string : baseService) {
					bussunessServiceList.add(string);
				}
			}
		}

	}

	private void initBaseServiceFilter() {
		String path = ESBConfig.getConfig().getInstallRoot() + File.separator + "conf" + File.separator;
		File file = new File(path + "baseServicesFilter");
		FileReader reader = null;
		StringBuilder builder = null;
		BufferedReader buffer = null;
		if (file.exists()) {
			try {
				builder = new StringBuilder();
				reader = new FileReader(file);
				buffer = new BufferedReader(reader);
				String line = null;
				while ((line = buffer.readLine()) != null) {
					builder.append(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtil.close(reader);
				FileUtil.close(buffer);
			}
			
			// Earlier entries are dropped on each load, and a trailing ';' adds no empty name
			// because String.split discards trailing empty strings.
			baseServiceList.clear();
			String content = builder.toString();
			if (content.length() > 0) {
				String[] baseService = content.split(";");
				for (String string : baseService) {
					baseServiceList.add(string);
				}
			}
		}
	}

	/**
	 * Returns the static set itself, so changes made through it affect filtering in every
	 * instance.
	 */
	public Set<String> getBaseServiceList() {
		return baseServiceList;
	}

	public Set<String> getBussunessServiceList() {
		return bussunessServiceList;
	}
	
	
}
