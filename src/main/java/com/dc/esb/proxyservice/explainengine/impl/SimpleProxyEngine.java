/*
 * Interprets a tree of proxy nodes to run one proxy service: invoke starts at the root, and
 * doProxy dispatches each node by its numeric type to sequential, conditional, loop,
 * break/continue, multicast or service-call handling. The data object flows from node to node,
 * each handler returning the object the next one receives. The context carries the shared state:
 * loop break/continue flags, the loop call count and parameter, and the error code and message
 * left by called services. Service nodes resolve a service name, call it synchronously or on a new
 * thread, turn an error code in the context into an exception, and merge the reply into the
 * request. Multicast nodes run each child on a pooled thread with its own cloned context and data,
 * then hand the futures to an aggregation class named on the node.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import bsh.Interpreter;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.frame.ProcessHelper;
import com.dc.esb.container.adaptor.frame.TracerResourcePool;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.frame.IInterceptResult;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.proxyservice.TransformToSDO;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.PoolableBaseContext;
import com.dc.esb.container.sclite.ScliteFactory;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.proxyservice.explainengine.interfaces.IMulticastAggregation;
import com.dc.esb.proxyservice.explainengine.interfaces.IProxyConditionNode;
import com.dc.esb.proxyservice.explainengine.interfaces.IProxyNode;
import com.dc.esb.proxyservice.explainengine.interfaces.ISDOMerge;
import com.dc.esb.proxyservice.explainengine.interfaces.ISimpleProxyEngine;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.renribex.impls.esb.ESBConfig;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class SimpleProxyEngine implements ISimpleProxyEngine {

	ThreadLocal<Interpreter> thread = new ThreadLocal<Interpreter>();

	private static MyLog log = MyLogHelper.getFactory().getLog(
			SimpleProxyEngine.class);

	// 代理服务的根节点
	private IProxyNode rootNode = null;

	/**
	 * Read once when the engine is built, with a default of "true". Any other value (compared
	 * case-insensitively) turns off merging of service replies in doService.
	 */
	private String mergeSdo = ESBConfig.getConfig().getProperty(
			"proxyservice.mergesdo", "true");

	private IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();

	public SimpleProxyEngine(IProxyNode proxyNode) {
		this.rootNode = proxyNode;
	}

	/**
	 * Looks the tree up by proxy name through the helper and, only at debug level, prints it.
	 */
	public SimpleProxyEngine(String proxyName) throws ProxyException {
		this.rootNode = SimpleProxyServiceHelper.getInstance().getProxyNode(
				proxyName);
		if (log.isDebugEnabled()) {
			log.debug("打印代理服务执行逻辑");
			SimpleProxyServiceHelper.getInstance().printProxyNode(rootNode);
		}
	}

	/**
	 * Returns whatever handling of the root node returns, so the result may be the incoming object
	 * itself when no node replaces it.
	 */
	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws ProxyException {
		IServiceDataObject ret = data;
		log.info("简单解释代理服务引擎开始运行");
		ret = doProxy(data, context, rootNode);
		log.info("简单解释代理服务引擎运行结束");
		return ret;
	}

	private IServiceDataObject doProxy(IServiceDataObject data,
			IBaseContext context, IProxyNode proxyNode) throws ProxyException {
		IServiceDataObject ret = data;

		// 如果平台出错了，需要检验是否需要进入错误拦截器
		if (!ESBCodes.isSuccessful(context)) {

			// When the context already carries a failure, the error interceptor decides whether to
			// go on. If it does not pass, the node is skipped and the incoming data is returned
			// unchanged.
			ProxyServiceInterceptorFactory factory = ProxyServiceInterceptorFactory
					.getInstance();

			IInterceptResult iresult = factory.getProxyServiceErrorInterceptor()
					.exam(data, context);
			if (!iresult.isPassed()) {
				return ret;
			}
		}
		// 遇到break或continue时跳过当前节点
		if (isBreak(context) || isContinue(context))
			return ret;

		// A break or continue flag left in the context makes every later doProxy call return at
		// once, so the remaining nodes are skipped until the enclosing loop clears the flag. Node
		// types other than the seven listed return the data unchanged.
		switch (proxyNode.getNodeType()) {
		case 1: // 普通节点
			ret = doContiner(data, context, proxyNode);
			break;
		case 4:// 判断节点
			ret = doWhen(data, context, proxyNode);
			break;
		case 16:// 循环节点
			ret = doWhile(data, context, proxyNode);
			break;
		case 2: // 执行节点
			ret = doService(data, context, proxyNode);
			break;
		case 11: // 持续节点
			ret = doContinue(data, context, proxyNode);
			break;
		case 10: // 中断节点
			ret = doBreak(data, context, proxyNode);
			break;
		case 13: // 多播节点
			ret = doMulticast(data, context, proxyNode);
			break;
		}
		return ret;
	}

	/**
	 * Each child is one branch. The request data is recorded in the context only after all
	 * branches have finished.
	 */
	private IServiceDataObject doMulticast(IServiceDataObject data,
			IBaseContext context, IProxyNode proxyNode) {
		String impl = proxyNode.getProperty("aggregationImpl");
		IMulticastAggregation aggregationImpl = loadAggregationImpl(impl);
		List<IProxyNode> children = proxyNode.getChildren();
		// Null or empty children give no tasks, and invokeAll then returns an empty list.
		int size = children == null ? 0 : children.size();
		List<ServiceUnit> tasks = new LinkedList<ServiceUnit>();
		for (int i = 0; i < size; i++) {
			// The branch context id is a random UUID with every '-' replaced by '0', so it keeps
			// its 36 characters.
			ITransferableContext newContext = new PoolableBaseContext(UUID
					.randomUUID().toString().replace('-', '0'));
			try {
				// 多播节点的每个分支使用各自复制的上下文和数据，不影响主分支
				ContextBuildHelper.cloneContext(context, newContext);
				// If cloneContext throws, this copy of "mode" is skipped too. The failure is only
				// printed, and the branch still runs with whatever the new context holds.
				newContext.setLocalizedValue("mode", context
						.getLocalizedValue("mode"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// 复制sdo
			IServiceDataObject newData = null;
			// A null request or a failed clone leaves the branch with null data.
			if (data != null) {
				try {
					newData = data.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
			tasks.add(new ServiceUnit(newData, newContext, children.get(i)));
		}
		// 多播同步结果
		List<Future<ServiceUnitData>> resultList = null;
		try {
			// invokeAll blocks until every branch has finished. Each future holds either the
			// branch's result or the exception its doProxy threw. If the wait is interrupted,
			// resultList stays null and is still handed to the aggregation.
			resultList = executor.invokeAll(tasks);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// 记录多播服务请求报文
		context.setLocalizedValue("multicast.request.sdo", data);
		// 执行聚合
		IServiceDataObject ret = aggregationImpl.aggregation(resultList,
				context);
		// The aggregated object becomes the data for the following nodes. The branch contexts are
		// not copied back into context here.
		return ret;
	}

	/**
	 * 多播聚合实现类加载
	 * 
	 * @param impl 聚合实现类名
	 * @return 聚合实现实例，加载失败时为null
	 */
	private IMulticastAggregation loadAggregationImpl(String impl) {
		IMulticastAggregation aggregation = null;
		try {
			// The class must have an accessible no-argument constructor for newInstance. Any
			// listed failure is printed and leads to a null return.
			Class clazz = JavaCompiler.loadClass(impl);
			aggregation = (IMulticastAggregation) clazz.newInstance();
		} catch (JavaCompilerException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return aggregation;
	}

	private IServiceDataObject doBreak(IServiceDataObject data,
			IBaseContext context, IProxyNode proxyNode) {
		// Only the flag is set. The nearest enclosing doWhile notices it after its body returns,
		// clears it and leaves the loop.
		context.setLocalizedValue("Proxy_Loop_Break", "true");
		return data;
	}

	private IServiceDataObject doContinue(IServiceDataObject data,
			IBaseContext context, IProxyNode proxyNode) {
		// isContinue matches only the exact string "true", which this sets. The enclosing loop
		// clears it and goes on to its next pass.
		context.setLocalizedValue("Proxy_Loop_continue", "true");
		return data;
	}

	private IServiceDataObject doWhile(IServiceDataObject data,
			IBaseContext context, IProxyNode proxyNode) throws ProxyException {
		// 初始化循环计数，上下文中已有计数时沿用
		int count = 0;
		// The count lives in the context as a global variable. An existing value is reused, so a
		// loop picks up its count from whatever is already stored there.
		String callcount = context.getDelocalizedValue("proxy.loop.callcount");
		if (callcount == null) {
			((ITransferableContext) context).setDelocalizedValue(
					"proxy.loop.callcount", count + "",
					PropertyType.PGLOBALVAR);
		} else {
			count = Integer.valueOf(callcount);
		}
		IServiceDataObject ret = data;
		List<IProxyNode> children = proxyNode.getChildren();

		// The first child is the condition header and the second is the loop body, so a loop node
		// needs at least two children.
		IProxyNode myHeader = children.get(0);
		log.info("判断循环条件：" + myHeader.getProperty("paramsIndexes") + " 表达式："
				+ myHeader.getProperty("express"));

		if (myHeader.getProperty("express") == null) {
			ProxyException.setErrorCodeAndThrow("ESB-E-000004",
					"参数:[" + myHeader.getProperty("paramsIndexes")
							+ "] 的表达式不能为空", null, log);
		} else if (myHeader.getProperty("express").equalsIgnoreCase("iterator")) {
			// Example: paramsIndexes "p=/sdoroot/list[*]/name" gives key "/sdoroot/list[*]/name".
			// The list field read is "/sdoroot/list", and the pass with count 0 uses path
			// "/sdoroot/list[0]/name".
			String key = myHeader.getProperty("paramsIndexes").split("=")[1];
			Object array = data.get(key.split("\\[")[0]);
			int size = 0;
			if (array == null) {
				log.warn(key.split("\\[")[0] + "字段在SDO中不存在");
				return ret;
			}
			// Only a LinkedList is iterated. A missing field or any other type is logged as a
			// warning, and the data is returned unchanged.
			if (array instanceof LinkedList) {
				@SuppressWarnings("unchecked")
				LinkedList<IServiceDataObject> list = (LinkedList<IServiceDataObject>) array;
				size = list.size();
				// Iteration starts at the stored count. For example, a stored "2" with five
				// elements runs the body for indices 2, 3 and 4.
				while (count < size) {
					String path = key.replace("*", count + "");
					IProxyNode child = children.get(1);
					// The count is raised before it is stored, so after the pass over element 0
					// the context holds callcount "1".
					count++;
					((ITransferableContext) context).setDelocalizedValue(
							"proxy.loop.params", data.get(path).toString(),
							PropertyType.PGLOBALVAR);
					((ITransferableContext) context).setDelocalizedValue(
							"proxy.loop.callcount", count + "",
							PropertyType.PGLOBALVAR);
					if (log.isDebugEnabled()) {
						log.debug("循环节点 " + child.getNodeName() + ": "
								+ child.getProxyID() + " 开始执行第   [" + count
								+ "]   次");
					}
					// The body receives the result of the previous pass. The loop parameter above,
					// however, is always read from the original data.
					ret = doProxy(ret, context, child);

					// A break clears its flag and ends the loop with the current result. A
					// continue only clears its flag, so the next pass's doProxy is not skipped.
					if (isBreak(context)) {
						context.removeLocalizedValue("Proxy_Loop_Break");
						return ret;
					} else if (isContinue(context)) {
						context.removeLocalizedValue("Proxy_Loop_continue");
					}
				}
			} else {
				log.warn(key.split("\\[")[0] + "不是数组，不能进行迭代");
				return ret;
			}

		} else {

			// In expression mode the header must be an IProxyConditionNode. Its getValuesMap
			// supplies the variables the expression is evaluated against.
			IProxyConditionNode cNode = (IProxyConditionNode) myHeader;
			Map<String, Object> values = cNode.getValuesMap(data, context);
			String express = getEvalHeader(myHeader.getProperty("express"));
			Object result = SimpleEvalTool.eval(values, express);

			// A first result of false means the body never runs. A non-Boolean result is reported
			// as error ESB-E-000004.
			if (result instanceof Boolean) {

				boolean flag = Boolean.parseBoolean(result.toString());
				while (flag) {
					IProxyNode child = children.get(1);
					count++;
					((ITransferableContext) context).setDelocalizedValue(
							"proxy.loop.callcount", count + "",
							PropertyType.PGLOBALVAR);
					if (log.isDebugEnabled()) {
						log.debug("循环节点 " + child.getNodeName() + ": "
								+ child.getProxyID() + " 开始执行第   [" + count
								+ "]   次");
					}
					ret = doProxy(ret, context, child);

					if (isBreak(context)) {
						context.removeLocalizedValue("Proxy_Loop_Break");
						return ret;
					} else if (isContinue(context)) {
						context.removeLocalizedValue("Proxy_Loop_continue");
					}
					// The condition is re-evaluated against the body's output after each pass.
					// This output decides when the loop ends, unless a break ends it first.
					values = cNode.getValuesMap(ret, context);
					result = SimpleEvalTool.eval(values, express);
					if (!(result instanceof Boolean)) {
						ProxyException.setErrorCodeAndThrow(
								"ESB-E-000004", "表达式：[" + express
										+ "] 返回结果类型不是布尔类型.", null, log);
						break;
					}
					flag = Boolean.parseBoolean(result.toString());
				}

			} else {
				ProxyException.setErrorCodeAndThrow("ESB-E-000004",
						"表达式：[" + express + "] 返回结果类型不是布尔类型.", null, log);
			}
		}

		return ret;
	}

	/**
	 * Only the exact string "true" counts, while isBreak accepts any value whose text is "true" in
	 * any letter case.
	 */
	private boolean isContinue(IBaseContext context) {
		Object iscontinue = context.getLocalizedValue("Proxy_Loop_continue");
		return iscontinue == null ? false : "true".equals(iscontinue);
	}

	private boolean isBreak(IBaseContext context) {
		Object isBreak = context.getLocalizedValue("Proxy_Loop_Break");
		return isBreak == null ? false : Boolean.valueOf(isBreak.toString());
	}

	/**
	 * 顺序执行容器节点下的所有子节点
	 */
	private IServiceDataObject doContiner(IServiceDataObject data,
			IBaseContext context, IProxyNode proxyNode) throws ProxyException {
		IServiceDataObject ret = data;
		// Children run in order, each receiving the previous child's result. Null or empty
		// children return the data unchanged.
		List<IProxyNode> children = proxyNode.getChildren();
		int size = children == null ? 0 : children.size();
		for (int i = 0; i < size; i++) {
			ret = doProxy(ret, context, children.get(i));
		}
		return ret;
	}

	/**
	 * There is no else branch. When the condition is false, the data is returned unchanged.
	 */
	private IServiceDataObject doWhen(IServiceDataObject data,
			IBaseContext context, IProxyNode proxyNode) throws ProxyException {
		IServiceDataObject ret = data;
		List<IProxyNode> children = proxyNode.getChildren();

		IProxyNode myHeader = children.get(0);
		log.info("判断分支条件：" + myHeader.getProperty("paramsIndexes") + " 表达式："
				+ myHeader.getProperty("express"));

		IProxyConditionNode cNode = (IProxyConditionNode) myHeader;
		// The values are gathered before the expression is checked for null.
		Map<String, Object> values = cNode.getValuesMap(data, context);

		if (myHeader.getProperty("express") == null) {
			ProxyException.setErrorCodeAndThrow("ESB-E-000004",
					"参数:" + myHeader.getProperty("paramsIndexes") + " 的表达式不能为空",
					null, log);
		} else {
			String express = getEvalHeader(myHeader.getProperty("express"));
			Object result = SimpleEvalTool.eval(values, express);
			if (result instanceof Boolean) {

				boolean flag = Boolean.parseBoolean(result.toString());
				if (flag)
					ret = doProxy(ret, context, children.get(1));

			} else {
				ProxyException.setErrorCodeAndThrow("ESB-E-000004",
						"表达式：" + express + " 返回结果类型不是布尔类型.", null, log);
			}
		}
		return ret;
	}

	private String getEvalHeader(String myheader) {
		// Every '$', '{' and '}' is removed. For example, "${amount} > 100" becomes "amount >
		// 100".
		return myheader.replaceAll("[${]", "").replaceAll("[}]", "");
	}

	/**
	 * Instance-wide and never reset. After the first time a called service leaves a "code" in the
	 * context, later service nodes run by this engine no longer turn that code into an exception.
	 */
	private boolean hasException = false;

	/**
	 * 单一运行时多态MXSD解析，所有流程经由此处再调用，最终到达底层服务
	 */
	private IServiceDataObject doService(IServiceDataObject data,
			final IBaseContext context, final IProxyNode proxyNode)
			throws ProxyException {
		IServiceDataObject ret = data;
		String proxyId = proxyNode.getProxyID();
		// A non-empty service name stored in the data under "/sdoroot/" plus the prefix and the
		// node's proxy id overrides the node's own service id.
		String runName = data != null ? (String) data.get("/sdoroot/"
				+ ProxyNode.SERVICE_PREFIX_IN_SDO + proxyId) : null;
		if (runName == null || runName.length() == 0) {
			runName = proxyNode.getServiceID();
			log
					.debug("代理服务引擎调用节点[" + proxyId
							+ "]的运行时多态性继承服务[" + proxyNode.getServiceID()
							+ "].");
		}
		final String serviceName = runName;
		try {

			log.info("代理服务开始调用 <<" + serviceName + ">>");
			final IService impl = ServiceContainer.getInstance().getService(
					serviceName);
			IServiceCell cell = LscManagerContainer.getInstance().getSrvCell(
					serviceName);
			// A service without a cell is treated as BUSINESS.
			final ServiceType st = cell == null ? ServiceType.BUSINESS
					: (ServiceType) cell.getServiceProperty("serviceType");
			if ("true".equalsIgnoreCase(proxyNode.getProperty("threadCall"))) {
				log.info("代理服务异步调用 <<" + serviceName + ">>");
				// The background thread works on a full copy of the context and a clone of the
				// data. ret stays the incoming data, so the merge step below is skipped for
				// asynchronous calls.
				final IBaseContext targetContext = ScliteFactory.getContextPool()
						.create();
				ContextBuildHelper.fullCopyContext(context, targetContext);
				final IServiceDataObject sdo = data != null ? data.clone()
						: null;
				// The thread is named from the caller's thread name, "_ThreadCall_" and the
				// service name.
				Thread t = new Thread(new Runnable() {

					public void run() {
						TracerResourcePool.getInstance().save(targetContext,
								sdo);
						try {
							switch (st) {
							case BUSINESS:
							case PROXY:
								new ProcessHelper().newProcess(sdo,
										serviceName, targetContext, true);
								break;
							case BASE:
								if (impl == null) {
									ProxyException.setErrorCodeAndThrow(
											"ESB-E-000004", "服务: <"
													+ serviceName + "> 没有注册!",
											null, log);
								}
								if (!impl.isStarted()) {
									ProxyException.setErrorCodeAndThrow(
											"ESB-E-000004", "服务："
													+ "<" + serviceName
													+ "> 没有启动!", null, log);

								}
								impl.invoke(sdo, targetContext);
								break;
							}

						} catch (Exception e) {
							String msg = "调用服务：" + serviceName
									+ "　出现异常";
							ProxyException ex = new ProxyException(msg, e);
							ex.setErrorCode("ESB-E-000004");
							ex.setErrorMsg(msg);
							log.error(ex.getErrorMsg(), ex);
							// A failure on the background thread is logged, and the node's
							// force-execute nodes run against the copied context. Nothing reaches
							// the caller.
							doForceService(sdo, targetContext, proxyNode);
						}
					}
				}, Thread.currentThread().getName() + "_ThreadCall_"
						+ serviceName);

				t.start();
			} else {
				switch (st) {
				case BUSINESS:
				case PROXY:
					// BUSINESS and PROXY services go through SynProcessHelper with the node, while
					// BASE services are invoked directly below once they are known to be
					// registered and started.
					ret=SynProcessHelper.getInstance().send(proxyNode, data, context);
					break;
				case BASE:
					if (impl == null) {
						ProxyException.setErrorCodeAndThrow(
								"ESB-E-000004", "服务: <"
										+ serviceName + "> 没有注册!", null, log);
					}
					if (!impl.isStarted()) {
						ProxyException.setErrorCodeAndThrow(
								"ESB-E-000004", "服务：" + "<"
										+ serviceName + "> 没有启动!", null, log);
					}

					ret = impl.invoke(data, context);
					break;
				}
			}
			if (!hasException
					&& context.getDelocalizedValue("code") != null) {
				hasException = true;
				// Codes that isPlatformException accepts raise a ProxyException, and all others
				// raise a RuntimeException. Both are thrown inside this try, so one of the catch
				// blocks below handles them.
				if(isPlatformException(context)){
					throw new ProxyException("服务:" + serviceName + "调用异常:ErrorCode["+context.getDelocalizedValue("code")+"] " +
							"ErrorMessage["+context.getDelocalizedValue("message")+"]");
				}else{
					throw new RuntimeException("服务:" + serviceName + "调用异常:ErrorCode["+context.getDelocalizedValue("code")+"] " +
							"ErrorMessage["+context.getDelocalizedValue("message")+"]");
				}
			}
			// A reply is merged only when both objects exist, they differ, the global switch is on
			// and the node's MERGESDO property is absent or "true". The node's own merge class
			// wins over TransformToSDO.
			if (data != null && ret != null && ret != data
					&& "true".equalsIgnoreCase(mergeSdo)) {
				String merge = proxyNode.getProperty(ProxyNode.MERGESDO);
				boolean toMerge = merge == null ? true : Boolean
						.valueOf(merge);
				if (toMerge) {
					ISDOMerge mergeImpl = getMergeImpl(proxyNode);
					if (mergeImpl != null) {
						ret = mergeImpl.mergeSDO(data, ret);
					} else {
						ret = TransformToSDO.margeSDO(null, data, ret);
					}
				}
			}
			log.debug("代理服务调用 <<" + serviceName + ">>结束");
		} catch (RuntimeException e) {
			// The error code and message come from the context when present, otherwise from
			// ESB-E-000004 and a generic message.
			String error = context.getDelocalizedValue("code");
			if (error == null || error.trim().length() < 1) {
				error = "ESB-E-000004";
			}
			String message = context.getDelocalizedValue("message");
			if (message == null || message.length() < 1) {
				message = "调用服务：" + serviceName + "　出现异常";
			}
			ProxyException ex = new ProxyException(error, e);
			ex.setErrorCode(error);
			ex.setErrorMsg(message);
			log.error(ex.getErrorMsg(), ex);
			// Force-execute nodes always run. Their result is returned in place of the exception
			// only when br.ignoreException is set.
			ret = doForceService(data, context, proxyNode);
			if (!ignoreException(context)) {
				throw ex;
			}
		} catch (Exception e) {
			// Checked exceptions always use ESB-E-000004 and a generic message, then follow the
			// same force-execute and rethrow rules.
			String msg = "调用服务：" + serviceName + "　出现异常";
			ProxyException ex = new ProxyException(msg, e);
			ex.setErrorCode("ESB-E-000004");
			ex.setErrorMsg(msg);
			log.error(ex.getErrorMsg(), ex);
			ret = doForceService(data, context, proxyNode);
			if (!ignoreException(context)) {
				throw ex;
			}
		}

		return ret;
	}

	private ISDOMerge getMergeImpl(IProxyNode proxyNode) {
		// A class named on the node is loaded through the thread's context class loader. A missing
		// name or a failed load gives null.
		String mergeClassName = proxyNode.getProperty(ProxyNode.SDOMERGE_IMPL);
		ISDOMerge mergeImpl = null;
		if (mergeClassName != null) {
			try {
				Class clazz = Thread.currentThread().getContextClassLoader()
						.loadClass(mergeClassName);

				mergeImpl = (ISDOMerge) clazz.newInstance();

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return mergeImpl;
		}
		return null;
	}

	private boolean ignoreException(IBaseContext context) {
		// A missing value becomes the string "null", which parses as false.
		if (context != null
				&& Boolean.parseBoolean(context.getLocalizedValue(
						"br.ignoreException") + "")) {
			return true;
		}
		return false;
	}

	private boolean isPlatformException(IBaseContext context) {
		String code = context.getDelocalizedValue("code");
		// When checking is on (the default), the code must start with one of the configured
		// comma-separated prefixes. For example, condition "E1,E2" accepts code "E2-001". Without
		// a condition, the prefixes "BR" and "79" are used. When checking is off, any non-null
		// code counts.
		if(Boolean.parseBoolean(ESBConfig.getConfig().getProperty("Context.checkCode.enabled", "true"))){
			if(ESBConfig.getConfig().getProperty("Context.checkCode.condition") != null){
				String s = ESBConfig.getConfig().getProperty("Context.checkCode.condition");
				String[] ss = s.split(",");
				for (String i : ss){
					if(code.startsWith(i)){
						return true;
					}
				}
			}else{
				if(code.startsWith("BR") || code.startsWith("79")){
					return true;
				}
			}
			
		}else{
			return code == null ? false : true;
		}
		return false;
	}

	/**
	 * Each force-execute node runs on the original data rather than on the previous one's result.
	 * The result returned comes from the last node that ran without an exception, or is the data
	 * itself if none did.
	 */
	private IServiceDataObject doForceService(IServiceDataObject data,
			IBaseContext context, IProxyNode proxyNode) {
		IServiceDataObject ret = data;
		// 强制执行的节点
		List<IProxyNode> forceExeList = proxyNode.getForceExcecuteNode();
		int size = forceExeList == null ? 0 : forceExeList.size();
		for (int i = 0; i < size; i++) {
			try {
				// The flag is set again before every node, so each one sees it even if an earlier
				// node removed it.
				context.setDelocalizedValue(
						"MXSD_BR_FORCE_EXECUTE", "true");
				ret = doProxy(data, context, forceExeList.get(i));
			} catch (Exception e1) {
				e1.printStackTrace();
				log.error("强制服务：" + forceExeList.get(i).getServiceID()
						+ " 调用失败", e1);
			}
		}
		return ret;
	}
	/**
	 * 多播任务单元
	 *
	 */
	class ServiceUnit implements Callable<ServiceUnitData>{
		private IServiceDataObject data;
		private IBaseContext context;
		private IProxyNode node;
		/**
		 * Holds one multicast branch's own data, context and child node.
		 */
		public ServiceUnit(IServiceDataObject data,IBaseContext context,IProxyNode node){
			this.data = data;
			this.context = context;
			this.node = node;
		}
		@Override
		public ServiceUnitData call() throws Exception {
			// The branch context is returned along with the result, so the aggregation can read
			// what the branch left in it.
			IServiceDataObject sdo = doProxy(data, context, node);
			return new ServiceUnitData(sdo, context);
		}
	}
	
	/**
	 * 代理服务多播节点服务执行线程池
	 */
    private ExecutorService executor=Executors.newCachedThreadPool(new ThreadFactory(){
    	// Counter used only in thread names. The cached pool belongs to this engine instance,
    	// creating threads as needed and reusing idle ones.
    	int i=0;
        @Override
        public Thread newThread(Runnable r) {                
            // Threads are named "simpleProxyEngine-doMulticast-pool0",
            // "simpleProxyEngine-doMulticast-pool1" and so on.
            return new Thread(r,"simpleProxyEngine-doMulticast-pool" +i++);
        }
        
    });
}
