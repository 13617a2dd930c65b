/*
 * Forwards a message to the system named by the delocalized value "respSystem".
 * `ProtocolIdentifyManager` lists the protocols registered for that system, and the load balancer
 * picks one entry. The connector for that entry's protocol sends the context, and then the frame
 * is terminated. The balancer is created only in `start`, from a configured `ILoadBalance` class
 * or `DefaultProtocolLoadBalance`, so `invoke` needs `start` to have run.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.container.protocol.balance.DefaultProtocolLoadBalance;
import com.dc.esb.container.protocol.balance.ILoadBalance;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.List;

public class RespBridageBaseService implements IBaseService {

	private static final MyLog log = MyLogHelper.getFactory().getLog(RespBridageBaseService.class);
	private boolean isStarted = false;
	private final static String RESPSYSTEM = "respSystem";
	private ILoadBalance balance;
	private final static String loadBalanceImpl = "esb.protocol.loadbalance";

	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		String sys = context.getDelocalizedValue(RESPSYSTEM);
		List<String> protocols = ProtocolIdentifyManager.getInstance().getProtocolsBySys(sys);
		// The pipe is escaped because split takes a regex; only the first field is used, so "A|B"
		// selects protocol "A".
		String[] protocol = balance.loadBalance(protocols).split("\\|");
		if (log.isDebugEnabled()) {
			log.debug("使用协议:" + protocol[0] + "转发消息到系统:" + sys);
		}
		IConnector connector = ProtocolManagerContainer.getInstance().getRuntimeConnector(protocol[0]);
		try {
			// A send IOException is propagated, so the frame is not terminated and data is not
			// returned as if the send succeeded.
			connector.send(context);
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("转发消息到系统:" + sys + "出现异常");
			}
			// invoke declares only InvokeException, so the IOException is rethrown wrapped in an
			// unchecked exception.
			throw new RuntimeException(e);
		}
		AdaptorHelper.terminateFrame((ITransferableContext) context);
		return data;
	}

	@Override
	public boolean isStarted() {
		return this.isStarted;
	}

	@Override
	public void start() throws ServiceMaintainException {
		String impl = ESBConfig.getConfig().getProperty(loadBalanceImpl);
		if (impl != null && impl.trim().length() > 0) {
			try {
				// The configured class needs a public no-argument constructor, and init runs
				// before it is used.
				balance = (ILoadBalance) Class.forName(impl).newInstance();
				balance.init();
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("加载" + impl + "出现异常");
				}
				// Any failure to load or initialise the configured class falls back to the default
				// balancer instead of failing start.
				balance = new DefaultProtocolLoadBalance();
			}
		} else {
			balance = new DefaultProtocolLoadBalance();
		}
		this.isStarted = true;
	}

	@Override
	public void stop() throws ServiceMaintainException {
		this.isStarted = false;
	}

}
