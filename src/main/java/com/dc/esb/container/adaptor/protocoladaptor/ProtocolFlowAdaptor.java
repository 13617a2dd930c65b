/*
 * Runs a configured chain of services over one request and then logs the resulting message.
 * incomming looks up the flow for a config id, resets the step counter in the context and hands
 * the flow's service names to processFlow, which invokes them in order, feeding each service's
 * output data to the next. Progress and outcome are shared only through localized context values
 * such as currentStep, currentid, the timing stamps and the error state read by ESBCodes. Once the
 * context already holds an error, or the error interceptor does not pass one, later steps run only
 * if the flow marks them as forced. A terminus or a timed-out suspended task ends the chain early.
 */
package com.dc.esb.container.adaptor.protocoladaptor;

import com.dc.esb.container.adaptor.frame.AbstractFrameRunnable;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.frame.AdaptorFlow;
import com.dc.esb.container.adaptor.frame.PseudoAsynFrameRunnable;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.frame.IInterceptResult;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolUtil;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.service.ServiceType;
import com.renribex.impls.esb.ESBConfig;

public class ProtocolFlowAdaptor extends AbstractFrameRunnable {
    private static MyLog log = MyLogHelper.getFactory().getLog(ProtocolFlowAdaptor.class);

    /**
     * Built eagerly at class load; the constructor captures the adaptor frame and the node type
     * once for all later calls.
     */
    private static ProtocolFlowAdaptor instance = new ProtocolFlowAdaptor();

    private IAdaptorFrame frame;
    private int nodeType;

    private ProtocolFlowAdaptor() {
        frame = AdaptorFactory.getAdaptorFrame();
        nodeType = ESBConfig.getConfig().getNodeType();
    }

    public static ProtocolFlowAdaptor getInstance() {
        return instance;
    }

    /**
     * Does nothing here; the flow is driven through incomming instead.
     */
    @Override
    protected void _protocolIn(ITransferableContext context) {
    }

    /**
     * 传送给下一级相关组件处理收到的信息<br>
     * 处理相关的组件是具备关联关系的组件<br>
     * 而配置文件在这里被使用了。
     *
     * @param context  运行时数据，注意这里，我们可得到context和input,而且context是存有数据的
     * @param data     从别的地方传导过来的要向哪里去输出的数据
     * @param configid 配置id，根据该id，我们可以拿到配置的流向服务
     */
    public void incomming(ITransferableContext context, IServiceDataObject data, String configid) {


        // When "flowobj" is absent the task is null, and processFlow then checks only for the
        // terminus, not for a timeout.
        PseudoAsynFrameRunnable task = (PseudoAsynFrameRunnable) context.getLocalizedValue("flowobj");

        if (log.isDebugEnabled())
            log.debug(">>> START PROTOCOL_FLOW <<<");


        int currentStep = 0;
        String[] services;

        // If no flow is registered for the config id, or the flow has no node services, no service
        // runs and only the logging below happens.
        IAdaptorFlow flow = frame.getAdaptorFlow().get(configid);

        services = flow == null ? null : flow.getNodeServices();
        // Reset to 0 before any service runs, so readers of the context see step 0 even when the
        // flow is empty.
        context.setLocalizedValue("currentStep", currentStep);
        if (services != null) {
            processFlow(services, flow, context, data, currentStep, task);
        }
        // Logs the originalData context value, which the error interceptor may have replaced
        // during the flow. Strings are logged as they are, byte arrays as hex through
        // ProtocolUtil, anything else through toString, and a missing value as "null".
        if (log.isInfoEnabled()) {
            Object respObj = context.getLocalizedValue("originalData");

            String str = null;
            if (respObj instanceof String) {
                str = (String) respObj;
            } else if (respObj instanceof byte[]) {
                byte[] reqBytes = (byte[]) respObj;
                str = ProtocolUtil.printToHex(reqBytes);
            } else {
                str = respObj == null ? "null" : respObj.toString();
            }


            log.info("报文:" + str);
        }

        if (log.isDebugEnabled())
            log.debug(">>> PROTOCOL_FLOW  END<<<");
    }

    // 依次调用流程中的service，使用数据data和context以及流程flow，并用currentStep记录当前执行到的步骤。
    private void processFlow(String[] services, IAdaptorFlow flow, ITransferableContext context, IServiceDataObject data, int currentStep, PseudoAsynFrameRunnable task) {
        // Starts in error mode if the context already reports a failure, so from the first service
        // on only forced steps run.
        boolean errfound = !ESBCodes.isSuccessful(context);
        if (services != null) {
            // Example: with services A, B and C, if B fails and the interceptor does not pass the
            // error, errfound becomes true in B's finally at step 1, and C at step 2 runs only if
            // forcedExec(2) is true.
            for (String service : services) {
                // Set before the skip test, so currentid names each service in turn, even one that
                // is skipped.
                context.setLocalizedValue("currentid", service);
                try {
                    // 出错后只执行被标记为强制执行的步骤
                    if (flow != null && errfound && !((AdaptorFlow) flow).forcedExec(currentStep)) {
                        // continue still goes through finally, so a skipped step advances
                        // currentStep and repeats the terminus, timeout and error checks.
                        continue;
                    }

                    if (log.isDebugEnabled())
                        log.debug("ProtocolFlowFrame is now invoking service <" + service + ">");

                    IService impl = ServiceContainer.getInstance().getService(service);                    // <<<<< IService接口的实现 >>>>>

                    // An unregistered or stopped service only records an error and moves on; the
                    // interceptor in finally then decides whether later steps are skipped.
                    if (impl == null) {
                        AdaptorHelper.setError(
                                context,
                                "ESB-E-000007",
                                "Service <" + service + "> is not registered correctly!");
                        continue;
                    } else if (!impl.isStarted()) {
                        AdaptorHelper.setError(
                                context,
                                "ESB-E-000006",
                                "Service <" + service + "> is not started!");                        // Not in status of start status
                        continue;
                    }

                    // The begin stamps are taken just before invoke and the end stamp only on a
                    // normal return, so after a throw timestamp_end keeps whatever value was
                    // stored earlier.
                    context.setLocalizedValue("timestamp_begin", System.currentTimeMillis());
                    context.setLocalizedValue("nano_time",System.nanoTime());
                    context.setLocalizedValue("adaptor_nodename", service);
                    // The returned data replaces the input for the next service and for the
                    // interceptor; a null result becomes the next service's input.
                    data = impl.invoke(data, context);
                    context.setLocalizedValue("timestamp_end", System.currentTimeMillis());
                    processService(logService, data, context);
                } catch (Throwable e) {
                    // The error code is chosen from the service's serviceType: BUSINESS, BASE and
                    // PROXY each map to their own code, and any other type leaves the code empty.
                    // The full stack trace goes into the message.
                    IServiceCell cell = null;
                    String code = "";
                    cell = LscManagerContainer.getInstance().getSrvCell(service);
                    ServiceType st = (ServiceType) cell.getServiceProperty("serviceType");

                    switch (st){
                        case BUSINESS :
                            code = "ESB-E-000002";
                            break;
                        case BASE:
                            code = "ESB-E-000003";
                            break;
                        case PROXY:
                            code = "ESB-E-000004";
                            break;
                        default:
                            break;
                    }

                    String message = "ESB encounters an error when invoking service <" + service + ">; caused by: \n" + ExceptionHelper.fullPrintException(e);
                    AdaptorHelper.setError(context,code,message);

                } finally {
                    // A return inside finally ends the whole loop before the step counter moves,
                    // and it also discards any exception raised in the catch block.
                    if (isTerminus(context) || (task != null && task.isCtxTimeOut())) {            // 如果到终点的话，或者ctx 挂起的时间TIMEOUT了，返回，ctx 不会再继续了
                        return;
                    }


                    // Because this sits in finally, it runs after executed, failed and skipped
                    // steps alike, whenever the context is not successful.
                    if (!ESBCodes.isSuccessful(context)) {                // 如果有异常的话
                        IInterceptResult iresult = frame.getErrorInterceptor().exam(data, context);

                        // A passed result never clears errfound once it is set; it only avoids
                        // setting it.
                        if (!iresult.isPassed()) {
                            errfound = true;
                        }
                        // The interceptor may substitute the output data, and a null substitute
                        // keeps the current data. originalData is overwritten with getFlowoutObj()
                        // even when that value is null.
                        data = iresult.getFlowoutSDO() == null ? data : iresult.getFlowoutSDO();
                        AdaptorHelper.setOriginalData(context, iresult.getFlowoutObj());
                    }

                    // Counts every entry in services, skipped ones included, so the counter
                    // matches the index that forcedExec expects.
                    ++currentStep;
                    context.setLocalizedValue("currentStep", currentStep);
                }
            }
        }
    }

}
