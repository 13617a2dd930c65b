/*
 * Receives request messages from the core router on the provider side and passes each one into the
 * adaptor frame as an outgoing call. It drops router error messages and messages stamped before
 * the container started. It then finds the service cell named in MXSD_TO and picks the protocol
 * mode from the proxy engine setting, the protocol bound to the caller's real system, or the
 * service's own mode. Next it builds a request context with node and cluster identity, flow name
 * and pass-through handling, and calls incomming. An unknown service still reaches the frame, as a
 * context carrying error ESB-E-000007 and an empty SDO.
 */
package com.dc.esb.container.adaptor;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.frame.AdaptorFlowIdentify;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.ProtocolMode;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.launcher.ContainerLauncher;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.container.proxyservice.broker.BrokerFactory;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.proxyservice.explainengine.impl.ProxyEngineFactory;
import com.dc.esb.proxyservice.explainengine.impl.ProxyEngineTypeEnum;
import com.dc.governance.metadata.impls.SDO;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.client.MemoryRouterIServiceHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MemoryRouterProviderListener implements MemoryRouterIServiceHandler {
	private static final MyLog log = MyLogHelper.getFactory().getLog(MemoryRouterProviderListener.class);

	/**
	 * Returns null on every path; the request is passed on only through the adaptor frame.
	 */
	public byte[] dispatch(String serviceName, Object msg, Properties appHeaders) {
		Map delocalized = null;
		if (msg instanceof InnerMessage) {
			InnerMessage innerMsg = (InnerMessage) msg;
			msg = innerMsg.getMsg();
			delocalized = innerMsg.getDelocalized();
		}
		if (appHeaders != null){
		    String sErr = appHeaders.getProperty("MXSD_MSG_TYPE");
		    // Router error messages are dropped without building any context.
		    if(sErr != null && sErr.equals("MXSD_TYPE_ERROR")){
				if (log.isDebugEnabled())
					log.debug("ESB错误消息，不做处理！");
				return null;
		    }
			
			//检查消息时间,如果为累加的消息则放弃不处理
			if (isCumulate(appHeaders)) {
				if (log.isInfoEnabled()) {
					log.info("discard a cumulate message with header " + appHeaders);
				}
				return null;
			}
		}

		IBaseContext context = null;
		IServiceDataObject data = null;
		int mode = 0;
		// 接收请求消息
		// 服务名称，AMSG中的业务服务名称
		String serviceid = appHeaders.getProperty("MXSD_TO");

		// isReply is true only for the exact string "true", and it is copied into the context on
		// both the found-service and unknown-service paths.
		boolean isReply = "true".equals(appHeaders.getProperty("MXSD_isReply"));
		IServiceCell cell = null;
		ServiceType stype = null;
		if (serviceid != null) {
			cell = LscManagerContainer.getInstance().getSrvCell(serviceid);
		}

		if (cell != null) {
			stype = (ServiceType) cell.getServiceProperty("serviceType");

			IClientConnector conn = null;

			// For SimpleProxyService the mode follows the proxy engine setting, with synengine and
			// any unlisted value giving SYNCHRONOUS; every other proxy implementation is
			// ASYNCHRONOUS.
			if (stype == ServiceType.PROXY) {
				String impl = (String) cell.getServiceProperty("impl");
				if(cell!=null&&"com.dc.esb.proxyservice.explainengine.SimpleProxyService".equals(impl)){
					ProxyEngineTypeEnum proxyEngineMode = ProxyEngineFactory.getProxyEngineMode();
					switch (proxyEngineMode) {
						case synengine:
							mode = ProtocolMode.SYNCHRONOUS;
							break;
						case asynengine:
							mode = ProtocolMode.ASYNCHRONOUS;
							break;
						default :
							mode = ProtocolMode.SYNCHRONOUS;
					}
					conn = null;
				}else{
					mode = ProtocolMode.ASYNCHRONOUS;
					conn = BrokerFactory.getProxyConnector();
				}
				conn = BrokerFactory.getProxyConnector();
			} else {
				// delocalized is null when msg was not an InnerMessage, and no realSystem binding
				// is then used.
				PropertyBean bean = delocalized == null ? null : (PropertyBean) delocalized.get("realSystem");
				// With a realSystem binding, the mode comes from the runtime connector of the
				// protocol config chosen for that system. When esb.preCup is true, the first
				// protocol listed for the system is split on '|', for example "cfg1|x" gives
				// {"cfg1","x"}. Otherwise the lookup is by system and service.
				if(bean != null) {
					ProtocolManagerContainer manager = ProtocolManagerContainer.getInstance();
					String sys = bean.getValue();
					String configs[] = null;
					String preCup=ESBConfig.getConfig().getProperty("esb.preCup","false");
					if(preCup.equalsIgnoreCase("false")){
						configs = ProtocolIdentifyManager.getInstance().getProtocol(sys,serviceid);
					}else{
						List<String> protocolsBySys = ProtocolIdentifyManager.getInstance().getProtocolsBySys(sys);
						if(protocolsBySys !=null && protocolsBySys.size()>0){
							configs = protocolsBySys.get(0).split("\\|");
						}						
					}
					
					// A null result or an empty first entry falls back to the protocol configured
					// on the service itself.
					if(configs == null) {
						log.warn("系统名称="+sys+"  服务名称="+serviceid+", 没有找到协议,使用业务服务中配置的协议");
						configs = manager.getConfigOnService(serviceid);
					}else if("".equals(configs[0])){
						log.warn("系统名称="+sys+"  服务名称="+serviceid+", 没有找到系统中服务绑定协议,使用业务服务中配置的协议");
						configs = manager.getConfigOnService(serviceid);
					}
					IConnector runtimeConnector = manager.getRuntimeConnector(configs[0]);
					// If configs[0] has no runtime connector, mode keeps its initial value 0.
					if(runtimeConnector != null) {
						mode = runtimeConnector.getProtocolMode();
					}
				}else {
					mode = ProtocolIdentifyManager.getInstance().getServiceMode(serviceid);
				}
			}

			// 激活适配框架入口
			if (log.isInfoEnabled()) {
				log.info("Start to enter ESB Adaptor OutFrame in " + LogHelper.logMode(mode) + " mode...");
			}

			// 构建ESB消息上下文ESBContext,主要封装了同步、异步和冲正相关的情况
			switch (mode) {
			case ProtocolMode.SYNCHRONOUS:
			case ProtocolMode.ASYNCHRONOUS:
				// 构建ESB消息头对象ESBContext,主要封装callback和callback config信息
				context = AdaptorFactory.getAdaptorFrame().createContext();

				break;
			case ProtocolMode.PSEUDO_ASYNCHRONOUS:
				// 构建ESB消息头对象ESBContext,封装recover chain,recover flag，recover
				// executor等
				context = AdaptorFactory.getAdaptorFrame().createCachedContext();
				break;
			default:
				log.error("Unrecgonized Protocol Mode: " + mode);
				return null;

			}

			// The headers and delocalized values are copied in first, and the node and cluster
			// names are then added as CONSTANT properties.
			ContextBuildHelper.buildReqContext(appHeaders, (ITransferableContext) context, delocalized);
			String nodename = ESBConfig.getConfig().getProperty("identify.node");// 分布式集群下的节点名
			String loopid = ESBConfig.getConfig().getProperty("cluster.identify");// 分布式集群下的集群名
			((ITransferableContext) context).setDelocalizedValue("identify.node", nodename, PropertyType.CONSTANT);
			((ITransferableContext) context).setDelocalizedValue("cluster.identify", loopid, PropertyType.CONSTANT);

			// 出口优先级：MXSD_OUT_FLOWNAME -> 服务名
			String flowId = null;
			flowId = (String) appHeaders.get("MXSD_OUT_FLOWNAME");
			if (flowId == null) {
				flowId = AdaptorFlowIdentify.getInstance().getFlowIdByServiceName(serviceid);
			}
			Object object = delocalized == null ? null : delocalized.get("isThrough");
			PropertyBean through = null;
			if (null != object) {
				through = (PropertyBean) object;
			}
			boolean isThrough = false;
			if (through != null) {
				// Unlike the consumer side this comparison is case-sensitive, so "TRUE" counts as
				// not pass-through.
				isThrough = "true".equals(through.getValue()) ? true : false;
			} else {
				isThrough = AdaptorHelper.checkThrough(flowId) ? true : false;
			}
			if (!isThrough) {
				if (msg instanceof IServiceDataObject) {
					data = (IServiceDataObject) msg;
				} else if (msg == null) {
					String errorMsg = "Current message is null, can't convert it to IServiceDataObject";
					log.error(errorMsg);
					AdaptorHelper.setError(context, "ESB-E-000061", errorMsg);
					data = new SDO(); // 针对消息为空的情况防止空指针，设置为空SDO
				} else {
					// byte[]
					Properties props = new Properties();
					props.setProperty("serviceid", serviceid);
					try {
						data = DataFactory.getSDOHelper().load((byte[]) msg, props);
						if (log.isDebugEnabled()) {
							log.debug("Convert bytes to IServiceDataObject " + data);
						}
					} catch (IOException e) {
						e.printStackTrace();
						log.error("Convert bytes to IServiceDataObject failed! ", e);
						return null;
					}
				}
			} else {
				if (msg instanceof IServiceDataObject) {
					Properties props = new Properties();
					props.setProperty("alternative", "true");
					// An immuneConvertServiceid carried in the context built from the headers
					// overrides the service id used for serialization.
					String convertServiceID = context.getDelocalizedValue("immuneConvertServiceid");
					if (convertServiceID != null) {
						props.setProperty("serviceid", convertServiceID);
					} else {
						props.setProperty("serviceid", serviceid);
					}
					try {
						msg = DataFactory.getSDOHelper().save((IServiceDataObject) msg, props);
						if (log.isDebugEnabled()) {
							log.debug("Convert IServiceDataObject to byte[] " + new String((byte[]) msg, "utf-8"));
						}
					} catch (IOException e) {
						e.printStackTrace();
						log.error("Convert bytes to IServiceDataObject failed! ", e);
						return null;
					}
				}
				// originalData is set for every pass-through message, whether it arrived as bytes
				// or was just serialized; data stays null here.
				context.setLocalizedValue("originalData", msg);
			}

			if (stype != null) {
				context.setLocalizedValue("servicetype", stype);
			}
			context.setLocalizedValue("mode", mode);
			context.setLocalizedValue("connector", conn);
			context.setLocalizedValue("isReply", isReply);
			context.setLocalizedValue("isFromRouter", true);
			context.setDelocalizedValue("flowname", flowId);

			// A failure in the header check is only printed, and the message still enters the
			// frame.
			try {
				AdaptorHelper.checkHeaderAfterRouter(context, data);
			} catch (Exception e) {
				e.printStackTrace();
			}

			AdaptorFactory.getAdaptorFrame().incomming(context, data, mode);
		} else {
			/*
			 * 构建ESB消息头对象脏状态的ESBContext,不做分析
			 */
			String errorMsg = "Can not find service with name: " + serviceid;
			// An unknown service is not returned early. The frame receives a plain context with
			// error ESB-E-000007, an empty SDO and mode 0.
			log.error(errorMsg);

			// 构建ESB消息头对象ESBContext,主要封装callback和callback config信息
			context = AdaptorFactory.getAdaptorFrame().createContext();
			ContextBuildHelper.buildReqContext(appHeaders, (ITransferableContext) context, delocalized);
			String nodename = ESBConfig.getConfig().getProperty("identify.node");// 分布式集群下的节点名
			String loopid = ESBConfig.getConfig().getProperty("cluster.identify");// 分布式集群下的集群名
			((ITransferableContext) context).setDelocalizedValue("identify.node", nodename, PropertyType.CONSTANT);
			((ITransferableContext) context).setDelocalizedValue("cluster.identify", loopid, PropertyType.CONSTANT);

			AdaptorHelper.setError(context, "ESB-E-000007", errorMsg);
			data = new SDO();
			context.setLocalizedValue("mode", mode);
			context.setLocalizedValue("isReply", isReply);
			AdaptorFactory.getAdaptorFrame().incomming(context, data, mode);
		}

		return null;
	}

	/**
	 * This byte[] overload does nothing; Java chooses it at compile time only when the argument's
	 * static type is byte[].
	 */
	public byte[] dispatch(String serviceName, byte[] msg, Properties addHeaders) {
		return null;
	}

	/**
	 * Treats a missing, blank or zero timestamp header as current. A non-numeric value makes
	 * parseLong throw. Otherwise the check blocks, polling once a second, until ContainerLauncher
	 * reports a non-zero start time, and flags messages stamped strictly earlier. For example,
	 * timestamp 1000 with start 1500 is discarded, while 1500 is kept.
	 */
	private boolean isCumulate(Properties appHeaders) {
		boolean isCumulate = false;
		String msg_timestamp = appHeaders.getProperty("timestamp");
		long msg_timestamp_l = 0;
		if (msg_timestamp != null && msg_timestamp.trim().length() > 0) {
			msg_timestamp_l = Long.parseLong(msg_timestamp);
		}
		if (msg_timestamp_l != 0) {
			// 必须等到ContainerLauncher启动后获取该时间
			long containerLauncherTimeStamp = 0;
			do {
				containerLauncherTimeStamp = ContainerLauncher.getStartedTimeStamp();
				if (containerLauncherTimeStamp == 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt is only printed, and the loop keeps waiting for the start
						// time.
						e.printStackTrace();
					}
				}
			} while (containerLauncherTimeStamp == 0);

			// 重启之前发送过来的消息全部舍弃 
			if (msg_timestamp_l < containerLauncherTimeStamp) {
				isCumulate = true;
			}
		}
		return isCumulate;
	}

}
