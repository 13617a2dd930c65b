/*
 * Holds the registry of named adaptor flows and hands each incoming request to a thread pool,
 * choosing a Runnable by protocol mode. The default pool is built once in the constructor, and its
 * source depends on node type. Outbound nodes share the consumer client's executor, while inbound
 * nodes get their own fixed pool. Context pools are attached only between startFrame and
 * stopFrame, and interceptors are plain fields set from outside.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.frame.IInterceptor;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.ProtocolMode;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolHelper;
import com.dc.esb.container.router.noroutermode.ConsumerClientFactory;
import com.dc.esb.container.sclite.ContextPool;
import com.dc.esb.container.sclite.ScliteFactory;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.client.ServicePriorityConfig;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

class AdaptorFrame implements IAdaptorFrame {
	/**
	 * Used only as the inbound pool size when ContainerConfig gives no positive size;
	 * setThreadCount later does not resize the pool already built.
	 */
	private int threadCount = 200;// 默认初始值
	protected Executor executor = null;

	protected ContextPool contextPool = null;

	protected PseudoContextCache pcc = null;

	protected IInterceptor before;

	protected IInterceptor after;

	protected IInterceptor error;

	protected boolean bStopped = true;

	/**
	 * Returned directly by getAdaptorFlow, so callers such as AdaptorFlowConfig read and test the
	 * same map the frame changes.
	 */
	protected HashMap<String, IAdaptorFlow> flows = null;

	private boolean bOutContainer = false; //true:出容器 false:入容器

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			AdaptorFrame.class);

	AdaptorFrame() {
		synchronized (this) {
			flows = new HashMap<String, IAdaptorFlow>();
			bOutContainer = ESBConfig.getConfig().getNodeType() == ContainerConstants.ESB_OUT_NODE;
			if(bOutContainer){
				executor = ConsumerClientFactory.getConsumerClient()
						.getExecutor();
				// With no executor from the consumer client, a fixed pool sized by
				// thread_pool_size is created and handed back to ConsumerClient so both use the
				// same pool.
				if (executor == null) {
					executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(
							Integer.parseInt(ESBConfig.getConfig().
									getProperty("thread_pool_size")),
									new ThreadFactory(){
										ThreadGroup tg = new ThreadGroup(
												"pool-FrameExecutor-out");
										// Numbers threads in creation order, giving names such as
										// pool-FrameExecutor-out0 and pool-FrameExecutor-out1.
										int count = 0;
										@Override
										public Thread newThread(Runnable r) {
											return new Thread(tg 
													, r, "pool-FrameExecutor-out"
													+ count ++);
										}
					                   	
				                    });
					ConsumerClient.getInstance().setExecutor(executor);
				}
				
			}else{

				int size = ContainerConfig.getInstance().getThreadSize();

				// A size of 0 or below keeps the default of 200.
				if (size > 0)
					threadCount = size;
				executor = (ThreadPoolExecutor) 
						Executors.newFixedThreadPool(threadCount
				                , new ThreadFactory() {
				                	ThreadGroup tg = new ThreadGroup(
											"pool-FrameExecutor-in");
				                	int count = 0;
				                	@Override
				                    public Thread newThread(Runnable r) {
				                      return new Thread(tg
				                    		  , r, "pool-FrameExecutor-in"
				                    		  + count ++);
				                    }});
			}	
		}
	}

	@Override
	public void setAdaptorFlow(String name, IAdaptorFlow flow) {
		// A null flow removes the entry; this is how deleteFlow drops a flow.
		if (flow == null)
			flows.remove(name);
		else
			flows.put(name, flow);
	}

	@Override
	public void setThreadCount(int count) {
		threadCount = count;
	}
	
	@Override
	public int getThreadCount() { return threadCount;}

	@Override
	public IBaseContext createContext() {
		// Works only after startFrame, which sets contextPool.
		return contextPool.create();
	}

	@Override
	public IBaseContext createCachedContext() {
		return pcc.create();
	}

	@Override
	public IBaseContext recoverContext(String serial) {
		return pcc.release(serial);
	}

	@Override
	public void setAfterInterceptor(IInterceptor examer) {
				after = examer;
	};

	@Override
	public void setBeforeInterceptor(IInterceptor examer) {
				before = examer;
	};

	@Override
	public void setErrorInterceptor(IInterceptor examer) {
				error = examer;
	};

	@Override
	public void startFrame() {
				bStopped = false;
				// Contexts come from these only while the frame is started; stopFrame clears them
				// again.
				contextPool = ScliteFactory.getContextPool();
				pcc = PseudoContextCache.getInstance();
	}

	@Override
	public void stopFrame() {
				bStopped = true;
				contextPool = null;
				pcc = null;
	}

	@Override
	public IInterceptor getAfterInterceptor() {
		return after;
	}

	@Override
	public IInterceptor getBeforeInterceptor() {
		return before;
	}

	@Override
	public IInterceptor getErrorInterceptor() {
		return error;
	}

	@Override
	public HashMap<String, IAdaptorFlow> getAdaptorFlow() {
		return flows;
	}

	@Override
	public boolean incomming(IBaseContext context, IServiceDataObject data,
			int mode) {
		// The mode is stored on the context before any executor is chosen, including for modes
		// rejected below.
		context.setLocalizedValue("mode", mode);
		Executor executor =null;
		if(bOutContainer){  //出容器
			//设置发送模式为出容器发送
			((ITransferableContext) context).setDelocalizedValue("OutProtocolMode", ""+mode, PropertyType.CONSTANT);
			//获取被免疫的服务,免疫到指定的groupName
			String serviceName = context.getDelocalizedValue("immuneServiceid");
			// On an outbound node, a service named by immuneServiceid runs on its group's pool
			// from ServicePriorityConfig, if it has a group with a non-empty name.
			if(serviceName != null){
				ServicePriorityConfig priorityConfig=ServicePriorityConfig.getInstance();
				String groupName=priorityConfig.getServiceGroupName(serviceName);
				if(groupName != null && groupName.length()>0)
					executor =  priorityConfig.getExecutor(groupName);
			}
		}else{ //入容器
			((ITransferableContext) context).setDelocalizedValue("InProtocolMode", ""+mode, PropertyType.CONSTANT);
			IConnector connector = (IConnector) context
				.getLocalizedValue("connector");
			// Inbound requests run on the pool that belongs to the request's connector.
			executor = 	ProtocolHelper.getThreadPool(connector);
		}
		// Falls back to the frame's own pool when no group pool or connector pool applies.
		if(executor==null)
			executor = this.executor;
		
		// The runnable chosen by mode does the work; true only means the task was submitted, not
		// that the flow succeeded.
		switch (mode) {
		case ProtocolMode.SYNCHRONOUS:
			executor.execute(new SynFrameRunnable(data, context));
			break;
		case ProtocolMode.ASYNCHRONOUS:
			executor.execute(new AsynFrameRunnable(data, context));
			break;
		case ProtocolMode.PSEUDO_ASYNCHRONOUS:
			executor.execute(new PseudoAsynFrameRunnable(data, context));
			break;
		default:
			if(log.isErrorEnabled())
			   log.error("Unsupported protocol mode: " + mode);
			// Unknown modes are logged and nothing is submitted.
			return false;
		}
		return true;
	}

}
