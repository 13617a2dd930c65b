/*
 * Runs one service call on a worker thread in three phases. prepare() checks the headers, runs the
 * protocol-in flow, reads the payload and applies the before-interceptor. invoke() calls each
 * service of the resolved flow in order. ending() applies the after-interceptor, then answers
 * through a protocol flow on the in node or sends the result onward on the out node. The moveOn
 * flag and the context's error code carry the outcome from phase to phase, and the data field is
 * replaced by each service and interceptor result. ending() closes the context; when it is
 * skipped, run() closes only a terminus context.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.protocoladaptor.ProtocolFlowAdaptor;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.frame.IInterceptResult;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.protocol.ProtocolType;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.log4j.extended.UniqueFlowNoGetter;
import com.dc.esb.container.protocol.health.impl.PHealthDetector;
import com.dc.esb.container.protocol.tcp.server.BufferedSocket;
import com.dc.esb.container.router.noroutermode.ConsumerClientFactory;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.container.util.common.ObjectHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

/**
 * This class is the real adaptor framework which is in charge of service invoking.
 */
class SynFrameRunnable extends AbstractFrameRunnable implements Runnable {

    private static MyLog log = MyLogHelper.getFactory().getLog(SynFrameRunnable.class);


    /**
     * Current payload, replaced by the result of each interceptor and service in turn.
     */
    private IServiceDataObject data;
    private ITransferableContext context;
    private IAdaptorFrame frame;
    /**
     * Set from the before-interceptor and flowname checks; false skips only the invoke phase,
     * since run() sets it back to true before ending.
     */
    private boolean moveOn = true;

    private String flowname = "";
    /**
     * Chooses the in-node or out-node branch in each phase; any other value is only logged as an
     * error.
     */
    private int nodeType;
    /**
     * Service id for which ending() on the out node sends nothing.
     */
    private String reversalsvc;

    SynFrameRunnable(IServiceDataObject data, IBaseContext context) {
        this.data = data;
        this.context = (ITransferableContext) context;
        this.frame = AdaptorFactory.getAdaptorFrame();
        nodeType = ESBConfig.getConfig().getNodeType();

        reversalsvc = ESBConfig.getConfig().getProperty("esb.container.reversalsvc");

    }


    /**
     * This method deals with the entire lifecycle of a service invoking. a complete service invoking can be divide into three stages: pre-pick-up, invoking and after-delivery.
     */
    public void run() {
        // On the out node the flow number from "uuid" is bound to this thread for logging.
        if (nodeType == ContainerConstants.ESB_OUT_NODE) {
            String flowNo = context.getDelocalizedValue("uuid");
            UniqueFlowNoGetter.setUniqueFlowNo(flowNo);
        }

        Object protocolType = context.getLocalizedValue("protocolType");
        // When a protocol type is present, the socket is wrapped in a BufferedSocket and put back,
        // so later reads use the wrapper; if detection returns true, no phase runs and the context
        // is not closed here.
        if (protocolType != null) {
            ProtocolType type = (ProtocolType)protocolType;

            Socket socket = (Socket) context.getLocalizedValue("socket");
            // wrap socket
            socket = new  BufferedSocket(socket);
            context.setLocalizedValue("socket", socket);
            if (PHealthDetector.dectect(socket, socket, type)) {
                return;
            }
        }

        //prepare, protocol-in
        try {
            if (log.isDebugEnabled()) {
                log.debug(">>> START PREPARING <<<");
            }
            // A failure here only records ESB-E-000000 on the context; invoke may still run if
            // moveOn stayed true.
            prepare();
        } catch (Throwable t) {
            String message = "ESB container has encountered a fatal error during prepare-phase, caused by:  \n" + ExceptionHelper.fullPrintException(t);
            AdaptorHelper.setError(context, "ESB-E-000000", message);
            log.error(message);
        }
        //invoke
        if (moveOn && (!isTerminus(context)) && (!skipInvoke(context))) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(">>> START INVOKING <<<");
                }
                invoke();
            } catch (Throwable t) {
                String message = "ESB container has encountered a fatal error during invoke-phase, caused by:  \n" + ExceptionHelper.fullPrintException(t);
                AdaptorHelper.setError(context, "ESB-E-000000", message);
                log.error(message);
                // Setting moveOn again makes sure ending still runs and can answer with the
                // recorded error.
                moveOn = true;
            }
        } else {
            // Whether invoke was skipped for moveOn, a terminus context or skipInvoke, moveOn is
            // reset so a non-terminus context still reaches ending, e.g. a request the
            // before-interceptor rejected.
            moveOn = true;
        }
        if (log.isDebugEnabled()) {
            log.debug(context.toString());
        }
        //ending, such as in-out integrated, response.
        if (moveOn && (!isTerminus(context))) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(">>> START ENDING <<<");
                }
                ending();
            } catch (Throwable t) {
                log.error("ESB container has encountered a fatal error during ending-phase :(", t);
            }
        } else if (context != null) {
            if (log.isDebugEnabled()) {
                log.debug("End the current thread and Release context  " + context.getSerial() + "  :D");
            }
            if (isTerminus(context)) {
                context.close();
            }
        }
    }

    /**
     * The checks and protocol-in run first; the finally block applies the before-interceptor even
     * when they throw.
     */
    protected void prepare() {
        try {
            //header check, UUID, loop check
            AdaptorHelper.checkUUID(context);
            AdaptorHelper.checkLoop(context);
            switch (nodeType) {
                case ContainerConstants.ESB_IN_NODE:
                case ContainerConstants.ESB_OUT_NODE:
                    // An in_timestamp set upstream is kept; only a missing one is stamped with the
                    // current time.
                    String in_timestamp = context.getDelocalizedValue("in_timestamp");
                    if (in_timestamp == null) {
                        context.setDelocalizedValue("in_timestamp", "" + System.currentTimeMillis(), PropertyType.CONSTANT);
                    }
                    _protocolIn(context);
                    break;
                default:
                    log.error("Unrecognized node type: " + nodeType);
                    break;
            }
        } finally {
            //before-interceptor
            IInterceptResult iresult = null;
            try {
                iresult = frame.getBeforeInterceptor().exam(data, context);
            } catch (Exception e) {
                e.printStackTrace();
                AdaptorHelper.setError(context, "ESB-E-000025", "Before interceptor exam failed!");
                // When exam itself throws, ESB-E-000025 is recorded and moveOn keeps its earlier
                // value.
                return;
            }
            // A null flow-out SDO keeps the current data.
            data = iresult.getFlowoutSDO() == null ? data : iresult.getFlowoutSDO();
            AdaptorHelper.setOriginalData(context, iresult.getFlowoutObj());
            // moveOn takes the interceptor's pass result, and only a passed request also goes
            // through the flowname check.
            if (moveOn = iresult.isPassed()) {
                moveOn = AdaptorHelper.checkFlowname(context);
            }
        }
    }

          /**
           * Protocol-in is skipped entirely when skipProtocolIn says so; otherwise the connector's
           * config id picks the mapped protocol flows.
           */
          protected   void _protocolIn(ITransferableContext context){
        if(skipProtocolIn(context)){
            return;
        }
        IConnector connector = (IConnector) context.getLocalizedValue("connector");

        String configid = null;
        if(connector != null ) {
            ProtocolConfig config = connector.getConfig();
            configid = config == null?null:config.getID();
        }

        if (configid != null) {
            String[] protocolFlow = ProtocolManagerContainer.getInstance().getFlowMapping(configid);
            if (protocolFlow != null)
            {
                // Element 0 of the mapping is run here on the way in; ending() runs element 1 for
                // the response.
                ProtocolFlowAdaptor.getInstance().incomming(context, data, protocolFlow[0]);
            }
        }

        try {
            data = AdaptorHelper.readData(data, context);
        } catch (IOException e) {
            // A read failure is recorded as ESB-E-000042 unless the context already carries
            // ESB-E-000062.
            if (!"ESB-E-000062".equalsIgnoreCase(context.getDelocalizedValue("code"))) {
                e.printStackTrace();
                String message = "Read data failed, caused by:  \n" + ExceptionHelper.fullPrintException(e);
                AdaptorHelper.setError(context, "ESB-E-000042", message);
            }
        }
    }

    /**
     * This method is in charge with invoking service or flow that context required.
     */
    protected void invoke() {
        //retrieve all nodes in the flow.
        flowname = context.getDelocalizedValue("flowname");
        // On the out node only the flow's nodes for immuneServiceid are used; other nodes take all
        // nodes of the flow.
        IAdaptorFlow flow = frame.getAdaptorFlow().get(flowname);
        String[] services = null;
        switch (nodeType) {
            case ContainerConstants.ESB_OUT_NODE:
                String serviceId = context.getDelocalizedValue("immuneServiceid");
                services = flow == null ? null : ((AdaptorFlow) flow).getNodeServices(serviceId);
                break;
            default:
                services = flow == null ? null : flow.getNodeServices();
                break;
        }
        int currentStep = 0;
        context.setLocalizedValue("currentStep", currentStep);
        if (services != null) {
            // Starting with errfound set when the context already holds an error means only
            // forced-exec steps run.
            processFlow(services, flow, !ESBCodes.isSuccessful(context), 0);
        } else {
            // With no flow, the in node replies with ESB-E-000008, while the out node treats the
            // flowname itself as a single service name.
            switch (nodeType) {
                case ContainerConstants.ESB_IN_NODE:
                    String msg = "No appropriate flow is found for " + flowname;
                    if (log.isErrorEnabled()) {
                        log.error(msg);
                    }
                    AdaptorHelper.setError(context, "ESB-E-000008", msg);
                    context.setLocalizedValue("isReply", true);
                    moveOn = true;
                    break;
                case ContainerConstants.ESB_OUT_NODE:
                    if (log.isDebugEnabled()) {
                        log.debug("No flow found for " + flowname + "; Invoke service <" + flowname + "> directly......");
                    }
                    processFlow(new String[]{flowname}, null, false, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The last step of service invoking.
     */
    protected void ending() {
        // Every return below still passes through the finally block, so the context is closed on
        // each path out of ending.
        try {
            //after-interceptor exam.
            IInterceptResult iresult = frame.getAfterInterceptor().exam(data, context);
            // A rejected response ends here with nothing sent.
            if (!iresult.isPassed()) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed in after-interceptor, abort journey now!");
                }
                return;
            }
            data = iresult.getFlowoutSDO() == null ? data : iresult.getFlowoutSDO();

            AdaptorHelper.setOriginalData(context, iresult.getFlowoutObj());
            switch (nodeType) {
                case ContainerConstants.ESB_IN_NODE:
                    String flow = (String) context.getLocalizedValue("protocolRespFlow");
                    // A response flow stored on the context takes precedence over the connector's
                    // mapped response flow.
                    if (flow != null && flow.trim().length() > 0) {
                        ProtocolFlowAdaptor.getInstance().incomming(context, data, flow);
                        return;
                    }

                    IConnector connector = (IConnector) context.getLocalizedValue("connector");

                    String configid = null;
                    if(connector != null ) {
                        ProtocolConfig config = connector.getConfig();
                        configid = config == null?null:config.getID();
                    }
                    if (configid != null) {
                        String[] protocolFlow = ProtocolManagerContainer.getInstance().getFlowMapping(configid);
                        if (protocolFlow != null)
                                ProtocolFlowAdaptor.getInstance().incomming(context, data, protocolFlow[1]);
                    }

                    return;
                case ContainerConstants.ESB_OUT_NODE:
                    String serviceId = context.getDelocalizedValue("immuneServiceid");

                    // The reversal service ends without sending a reply.
                    if (serviceId.equals(reversalsvc)) {
                        return;
                    }

                    try {
                        // When Proxy_finish is set, the reply goes back through the proxy client
                        // connector, with the payload stored under "proxy_sdo" if present.
                        if (context.getLocalizedValue("Proxy_finish") != null) {
                            IClientConnector proxyConn = (IClientConnector) context.getLocalizedValue("connector");
                            if (proxyConn == null) {
                                log.error("Can not find any proxy connector for " + flowname);
                                return;
                            }
                            if (data != null)
                                context.setLocalizedValue("proxy_sdo", data);
                            proxyConn.send(context);
                            return;
                        } else {
                            // A "noReturn" of "true" means one-way, so nothing is sent back.
                            boolean oneway = "true".equals(context.getDelocalizedValue("noReturn"));
                            if (!oneway) {
                                ConsumerClient client = ConsumerClientFactory.getConsumerClient();
                                String fromid = context.getDelocalizedValue("immuneServiceid");
                                String flowId = context.getDelocalizedValue("flowname");
                                String toid = context.getDelocalizedValue("respDestination");
                                Properties props = new Properties();
                                boolean integrated = "true".equals(System.getProperty("com.dc.inout.integrated"));

                                AdaptorHelper.checkHeaderBeforeRouter(context, data);
                                byte[] bytes = null;
                                String through = context.getDelocalizedValue("isThrough");
                                // An explicit isThrough on the context wins; only when it is
                                // absent is the flow configuration checked.
                                boolean isThrough = through != null ? "true".equals(through) : AdaptorHelper.checkThrough(flowId);
                                // Through mode sends the serialised original data, or an empty
                                // array when there is none; otherwise, when not integrated, the
                                // SDO is saved with a header built from the context; when
                                // integrated and not through, bytes stays null.
                                if (isThrough) {
                                    Object originalData = context.getLocalizedValue("originalData");
                                    bytes = originalData == null ? new byte[0] : ObjectHelper.objectToByteArray(originalData);
                                } else if (!integrated) {
                                    bytes = data == null ? new byte[0] :
                                            DataFactory.getSDOHelper().save(data, AdaptorHelper.makeSDOConvertHeader(context));
                                }
                                AdaptorHelper.sendByDeployMode(data, context, fromid, toid, isThrough, integrated, bytes, props, client, true);
                            }
                            return;
                        }

                    } catch (Exception e) {
                        log.error("Error found when sending data!", e);
                    }
                    return;
                default:
                    log.error("Unrecognized node type: " + nodeType);
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (context != null) {
                if (log.isDebugEnabled()) {
                    log.debug("End the current thread and Release context  " + context.getSerial() + "  :D");
                }
                context.close();
            }
        }
    }

    /**
     * Calls each service in order, passing the data from one to the next; currentStep counts every
     * position, skipped ones included, so forcedExec is asked about the service's place in the
     * flow.
     */
    private void processFlow(String[] services, IAdaptorFlow flow, boolean errfound, int currentStep) {
        if (services != null) {
            for (String service : services) {
                context.setLocalizedValue("currentid", service);
                try {
                    // After an error, a step runs only if the flow marks it forced, e.g. with
                    // services [a,b,c] and a rejected error after a, b runs only if forcedExec(1)
                    // is true.
                    if ((flow != null) && errfound && !((AdaptorFlow) flow).forcedExec(currentStep)) {
                        continue;
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Frame is now invoking service <" + service + ">");
                    }
                    IService impl = ServiceContainer.getInstance().getService(service);
                    // A missing or stopped service records an error and moves to the next service;
                    // the finally block still runs for it.
                    if (impl == null) {
                        AdaptorHelper.setError(context, "ESB-E-000007", "Service <" + service + "> is not registered correctly!");
                        continue;
                    }
                    if (!impl.isStarted()) {
                        AdaptorHelper.setError(context, "ESB-E-000006", "Service <" + service + "> is not started!");
                        continue;
                    }

                    context.setLocalizedValue("timestamp_begin", System.currentTimeMillis());
                    context.setLocalizedValue("nano_time", System.nanoTime());
                    context.setLocalizedValue("adaptor_nodename", service);
                    data = impl.invoke(data,  context);
                    context.setLocalizedValue("timestamp_end", System.currentTimeMillis());
                    processService(logService, data, context);
                } catch (Throwable e) {
                    // The code follows the service type: BUSINESS, BASE or PROXY; for any other
                    // type it stays empty.
                    String code = "";
                    IServiceCell cell = LscManagerContainer.getInstance().getSrvCell(service);
                    Object property = cell.getServiceProperty("serviceType");
                    ServiceType st = (ServiceType) property;

                    switch (st) {
                        case BUSINESS:
                            code = "ESB-E-000002";
                            break;
                        case BASE:
                            code = "ESB-E-000003";
                            break;
                        case PROXY:
                            code = "ESB-E-000004";
                            break;
                    }

                    String message = "ESB encounters an error when invoking service <" + service + ">; caused by: \n"
                            + ExceptionHelper.fullPrintException(e);
                    AdaptorHelper.setError(context, code, message);
                } finally {
                    // The error interceptor runs after any step that leaves the context
                    // unsuccessful, including errors carried from earlier steps; a rejection sets
                    // errfound, so from then on only forced steps run.
                    if (!ESBCodes.isSuccessful(context)) {
                        IInterceptResult iresult = frame.getErrorInterceptor().exam(data, context);
                        if (!iresult.isPassed()) {
                            errfound = true;
                            moveOn = true;
                        }
                        data = iresult.getFlowoutSDO() == null ? data : iresult.getFlowoutSDO();
                        AdaptorHelper.setOriginalData(context, iresult.getFlowoutObj());
                    }
                    context.setLocalizedValue("currentStep", ++currentStep);
                }
            }
        }
    }

}
