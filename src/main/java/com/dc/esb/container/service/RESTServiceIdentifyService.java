/*
 * Derives the service id for REST requests from the first segment of the HTTP request's path info
 * and records it through AdaptorHelper.setServiceid. Error ESB-E-000045 is set when no non-empty
 * segment is found. Nothing happens when immuneServiceid is already in the context. Timing is
 * recorded and logged only when info logging is enabled, and the started flag is toggled by start
 * and stop without being consulted by invoke.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;
import com.dc.esb.container.service.serviceIdentify.ServiceIdentifyService;
import com.dc.esb.container.util.common.TimeUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * IBaseService接口的实现类。 用于REST协议的服务识别，但不包含渠道识别。
 */
public class RESTServiceIdentifyService implements IBaseService {
	// 日志
	private final MyLog log = MyLogHelper.getFactory().getLog(
			ServiceIdentifyService.class);
	// 是否启动
	private AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * 进行服务识别。 按照REST协议从url获取服务识别。输入格式为：http://localhost:7001/DemoService/***
	 * 将DemoService识别为serviceid。
	 * 
	 * @param data
	 *            IServiceDataObject data 服务数据对象
	 * @param context
	 *            IBaseContext context 服务调用上下文对象
	 * @return IServiceDataObject
	 * @throws InvokeException
	 */
	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException {

		// 上下文中已有serviceid时无需进行服务识别
		String immuneServiceid = context
				.getDelocalizedValue("immuneServiceid");

		// Only null triggers identification, so an empty immuneServiceid also counts as already
		// identified.
		if (immuneServiceid != null) {
			return data;
		}

		String sid = null;
		// tu is created only when info logging is on, and the closing block checks the same level
		// before using it.
		TimeUtil tu = null;

		if (log.isInfoEnabled()) {
			log.info("开始进行渠道识别及服务识别");
			tu = new TimeUtil();
			tu.startRec();
		}

		// The httpRequest value must be present and must be a BufferServletRequest.
		BufferServletRequest request = (BufferServletRequest) context
				.getLocalizedValue("httpRequest");
		String pathInfo = request.getRequest().getPathInfo();
		if (pathInfo != null) {
			String[] strList = pathInfo.split("/");
			// 取路径的第一段作为serviceid
			if (strList.length > 1) {
				// A leading slash gives an empty first element, so /DemoService/orders splits to
				// "", "DemoService", "orders" and index 1 holds the id.
				sid = strList[1];
			}
		}
		// A path of just / splits to an empty array, and //x gives an empty second element; both
		// end here as identification failures.
		if (sid == null || sid.equals("")) {
			// 服务识别失败，设置服务识别错误
			String message = "对Rest协议进行的服务识别失败";
			AdaptorHelper.setError(context,
					"ESB-E-000045", message);
			log.error(message);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("服务识别成功，serviceid=" + sid);
			}
			AdaptorHelper.setServiceid(context, sid);
		}

		if (log.isInfoEnabled()) {
			tu.endRec();
			log.info(tu.output("服务识别 "));
		}
		return data;
	}
	
	@Override
	public boolean isStarted() {
		return started.get();
	}

	public void start() throws ServiceMaintainException {
		// Returning early when already started makes repeated start calls no-ops, just as stop
		// does when already stopped.
		if (started.get())
			return;
		started.set(true);
	}

	@Override
	public void stop() throws ServiceMaintainException {
		if (!started.get())
			return;
		started.set(false);
	}

}
