/*
 * Bridges messages between systems through in-memory queues. For each message that the judge does
 * not classify as 2, invoke copies routing values from the connector's advanced configuration into
 * the context. It then queues an InnerMessage one way, holding the original data and a deep copy
 * of the delocalized beans, and terminates the frame. If esb.preCup is exactly "false" (any case)
 * at start, one QueueListener thread is launched per shared bridge queue. Each listener rebuilds a
 * context from a queued message and forwards it through send, using the connector of the protocol
 * registered for respSystem. invoke treats an unset esb.preCup as false, while start and stop
 * treat it as true, so the listeners run only when it is set to false explicitly.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.MemoryQSender;
import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.container.protocol.bridge.impl.ReqOrResJudgeFactory;
import com.dc.esb.container.protocol.bridge.interfaces.IMessageReqOrResJudge;
import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CupBridageBaseService implements IBaseService {
    private static final MyLog log = MyLogHelper.getFactory().getLog(CupBridageBaseService.class);
    private boolean isStarted = false;
    /**
     * Taken from the shared queue manager when the service is constructed; it can be null, and
     * start then launches nothing.
     */
    private CircleLinked<BlockingQueueAgent<InnerMessage>> respMQ = SharedQueueManager.getInstance().getBridage();
    /**
     * Remains null until startMemoryQueueListener runs; stop checks for that.
     */
    private QueueListener[] listenerThreads;
    private static final String CHANNEL = "channel";
    private static final String REQSYSTEM = "reqSystem";
    private static final String RESPSYSTEM = "respSystem";
    private static final String REQSERVICE = "reqService";
    
    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {

        IMessageReqOrResJudge judge = ReqOrResJudgeFactory.getInstance().getJudge();
        ITransferableContext context1 = (ITransferableContext) context;
        // A judge result of 2 returns the data without queuing anything or terminating the frame;
        // every other result is forwarded.
        switch (judge.judge(context)) {
            case 2:
                return data;
            default:
                // Requires a localized "connector" that is an IClientConnector whose configuration
                // is an AdvancedConfig.
                IClientConnector connector = (IClientConnector) context.getLocalizedValue("connector");
                AdvancedConfig config = (AdvancedConfig) connector.getConfig();
                
                // The channel and response system are stored as global variables, so they travel
                // with the copied beans and send can resolve the protocol from respSystem.
                context1.setDelocalizedValue("immuneChannelid", config.getAdvancedParam(CHANNEL), PropertyType.RGLOBALVAR);
                context1.setDelocalizedValue(RESPSYSTEM, config.getAdvancedParam(RESPSYSTEM), PropertyType.RGLOBALVAR);
                
                String property = ESBConfig.getConfig().getProperty("esb.preCup", "false");
                // Only when esb.preCup is "true" are the request service and system also set, with
                // "*" as the service wildcard.
                if (property.equalsIgnoreCase("true")) {
                    context1.setDelocalizedValue("immuneServiceid", config.getAdvancedParam(REQSERVICE), PropertyType.RGLOBALVAR);
                    context1.setDelocalizedValue("realSystem", config.getAdvancedParam(REQSYSTEM), PropertyType.RGLOBALVAR);
                    context1.setDelocalizedValue("SERVICEWILDCARD", "*", PropertyType.RGLOBALVAR);
                }
                context1.setDelocalizedValue("publicServiceType", "bridage", PropertyType.CONSTANT);
                
                // The beans are deep-copied so the queued message holds its own PropertyBean
                // objects, separate from this context, which is terminated just below.
                InnerMessage msg = new InnerMessage("", ContextDataHelper.drawOriginalObject(context), null, deepCopy(context1.getDelocalizedBeans()));
                MemoryQSender.getInstance().sendOnway(msg);

                // The frame is ended here because delivery continues asynchronously through the
                // queue, not through this flow.
                AdaptorHelper.terminateFrame(context1);
        }
        return data;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void start() throws ServiceMaintainException {
        String preCup = ESBConfig.getConfig().getProperty("esb.preCup", "true");
        // Guarded by the flag, so calling start twice does not launch a second set of listener
        // threads.
        if (!isStarted) {
            if (preCup.equalsIgnoreCase("false")) {
                startMemoryQueueListener();
            }
            isStarted = true;
        }
    }

    @Override
    public void stop() throws ServiceMaintainException {
        String preCup = ESBConfig.getConfig().getProperty("esb.preCup", "true");
        if (isStarted) {
            // Listeners are stopped only in the mode in which they were started and only if any
            // were created.
            if (preCup.equalsIgnoreCase("false") && 
                    (listenerThreads != null && listenerThreads.length > 0)) {
                for (QueueListener queueListener : listenerThreads) {
                    // stop only clears each listener's flag; a listener notices it at the top of
                    // its next loop pass.
                    queueListener.stop();
                }
            }
            isStarted = false;
        }
    }

    private void startMemoryQueueListener() {
        // One listener is created for each next() call, and the loop makes respMQ.getSize() calls;
        // with no queues, nothing starts.
        if (respMQ != null && respMQ.getSize() > 0) {
            int qCount = respMQ.getSize();
            listenerThreads = new QueueListener[qCount];
            for (int i = 0; i < qCount; i++) {
                BlockingQueueAgent<InnerMessage> queue = respMQ.next();
                listenerThreads[i] = new QueueListener(queue);
                new Thread(listenerThreads[i]).start();
            }
        }
    }

    /**
     * Polls a single bridge queue and hands every message to the outer service's send; it runs
     * until its stop method is called.
     */
    class QueueListener implements Runnable {
        private boolean started = true;
        private BlockingQueueAgent<InnerMessage> queue;

        public QueueListener(BlockingQueueAgent<InnerMessage> queue) {
            this.queue = queue;
        }

        @Override
        public void run() {
            while (started) {
                try {
                    // Any exception, including one from send, is printed and the loop continues,
                    // so one failed message does not end the thread.
                    InnerMessage innerMsg = (InnerMessage) queue.getQueue().remove();
                    Map<String, PropertyBean> delocalized = innerMsg.getDelocalized();
                    IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
                    // A fresh context gets the copied beans first and then the original message,
                    // so send can read respSystem from the beans.
                    ITransferableContext context = (ITransferableContext) frame.createContext();
                    context.setDelocalizedBeans(delocalized);
                    Object msg = innerMsg.getMsg();
                    ContextDataHelper.injectOriginalData(context, msg);
                    send(null, context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        public void stop(){
            started = false;
        }
    }
    
    /**
     * Resolves the protocol registered for the context's respSystem and uses the first entry as
     * the runtime connector. The data argument is unused. An IOException from the connector is
     * printed, and the frame is terminated in either case.
     */
    public void send(IServiceDataObject data, IBaseContext context) throws InvokeException {
        String sys = context.getDelocalizedValue(RESPSYSTEM);
        String[] protocol = ProtocolIdentifyManager.getInstance().getProtocol(sys);

        if (log.isDebugEnabled()) {
            log.debug("使用协议:" + protocol[0] + "转发消息到系统:" + sys);
        }

        IConnector connector = ProtocolManagerContainer.getInstance().getRuntimeConnector(protocol[0]);
        try {
            connector.send(context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The frame is terminated even when connector.send failed, because the IOException was
        // already handled above.
        AdaptorHelper.terminateFrame((ITransferableContext) context);
    }
    
    // copies every PropertyBean into a new instance
    private Map<String, PropertyBean> deepCopy(Map<String, PropertyBean> source) {
        // Builds a new HashMap with the same keys. Each new bean takes its name, value, type and
        // depth from the source bean, and an empty source yields an empty map.
        Map<String, PropertyBean> des = new HashMap<String, PropertyBean>();
        Set<Map.Entry<String, PropertyBean>> entrySet = source.entrySet();
        for (Map.Entry<String, PropertyBean> entry : entrySet) {
            String key = entry.getKey();
            PropertyBean bean = entry.getValue();
            PropertyBean newBean = new PropertyBean(bean.getName(), bean.getValue(), bean.getType(), bean.getDepth());
            des.put(key, newBean);
        }
        return des;
    }
}
