/*
 * Sends a message from the container through a ConsumerClient and, in synchronous mode, waits for
 * the matching response. invoke fills in a missing fromid and picks the payload. For pass-through
 * that is the serialized original object; otherwise it is the SDO saved to bytes, or nothing in
 * integrated mode. It then sets reply markers and client properties and dispatches through
 * AdaptorHelper.sendByDeployMode. A synchronous call registers a SynObject in the shared
 * SynObjectHolder map under the context's "uuid" and waits on it. It then removes the entry and
 * merges the response's data, original data and embedded context back. Send failures, timeouts and
 * conversion failures are recorded on the context and the data is returned. Only an unsupported
 * mode throws.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.ProtocolMode;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.router.noroutermode.ConsumerClientFactory;
import com.dc.esb.container.sclite.trans.ContextMerger;
import com.dc.esb.container.service.utils.SynObject;
import com.dc.esb.container.service.utils.SynObjectHolder;
import com.dc.esb.container.service.utils.TimeoutSpecifier;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.container.util.common.TimeUtil;
import com.renribex.impls.esb.client.ConsumerClient;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ConsumerClientService implements IBaseService {
    private static final MyLog log = MyLogHelper.getFactory().getLog(ConsumerClientService.class);
    /**
     * Starts as true, so the service works even if start is never called; invoke does not consult
     * it.
     */
    private boolean isstarted = true;
    /**
     * Read once when the class loads. Only the exact string "true" enables integrated mode (see
     * the check below).
     */
    private static String  isintegrated = System.getProperty("com.dc.inout.integrated");
    
    
    @Override
    public boolean isStarted() {
        return isstarted;
    }
    @Override
    public void start() throws ServiceMaintainException {
        isstarted = true;
    }
    @Override
    public void stop() throws ServiceMaintainException {
        isstarted = false;
    }
    
    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
        ITransferableContext transContext = (ITransferableContext) context;
        // The timer is created only when info logging is on, and it is read at the end under the
        // same check.
        TimeUtil tu = null;
        if (log.isInfoEnabled()) {
            tu = new TimeUtil();
            tu.startRec();
        }
        /* 同步/异步处理mode */
        int mode = (Integer) transContext.getLocalizedValue("mode");
        
        /* 组织相应的内容 */
        
        // 第一个基本服务周期开始如果没有net的fromid则将其但身份标识也就是用户系统号设置为源ID
        String fromid = transContext.getDelocalizedValue("fromid");
        // On the first hop there may be no fromid. LogicChannel is then used and stored as a
        // PARAMVAR, so later steps in the flow see the same source.
        if (fromid == null) {
            fromid = context.getDelocalizedValue("LogicChannel");
            transContext.setDelocalizedValue("fromid", fromid, PropertyType.PARAMVAR);
        }
        String flowName = transContext.getDelocalizedValue("flowname");
        
        String toid = transContext.getDelocalizedValue("immuneServiceid");
        if (log.isDebugEnabled()) {
            log.debug("ConsumerClientService start to send data:\n" + LogHelper.logData(data, context));
        }
        boolean isThrough = false;
        String through = context.getDelocalizedValue("isThrough");
        // An explicit "isThrough" in the context takes priority over the flow setting. Any value
        // other than "true" (any case) turns pass-through off.
        if (through != null) {
            isThrough = "true".equalsIgnoreCase(through);
        } else {
            isThrough = AdaptorHelper.checkThrough(flowName);
        }
        boolean integrated = isintegrated==null ? false : "true".equals(isintegrated);
        // Stays null in integrated mode without pass-through, so the send condition below must
        // allow for a null payload.
        byte[] bytes = null;
        //发送到网络之前先把SDO的用户头进行赋值
        AdaptorHelper.checkHeaderBeforeRouter(transContext, data);
        // An absent original object becomes an empty array rather than null, so pass-through
        // always reaches the send branch.
        if (isThrough) { // 透明转发,则取原始数据
            Object originalData = ContextDataHelper.drawOriginalObject(transContext);
            bytes = originalData == null ? new byte[0] : ObjectHelper.objectToByteArray(originalData);
        } else if (!integrated){ // 否则取SDO处理
            try {
                // A null data object, or an IOException (printed here), leaves bytes null and
                // leads to the error branch at the end.
                bytes = data == null ? null : DataFactory.getSDOHelper().save(data, AdaptorHelper.makeSDOConvertHeader(context));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Worked cases: integrated false, pass-through false, save succeeds, so it sends.
        // Integrated true, pass-through false, bytes null, so it still sends. Integrated false,
        // pass-through false, save fails, so it reports the error.
        if((integrated && !isThrough) || bytes!=null){ // 如果存在待发送的数据
            //设置固定变量
            context.setLocalizedValue("isReply", true);
            // Both isReply and isFromRouter are set to true locally before any send attempt,
            // including the asynchronous ones.
            context.setLocalizedValue("isFromRouter", true);
            
            //记载发送给路由器空间的时间点
            ((ITransferableContext)context).setDelocalizedValue("CCS_SendTime", System.currentTimeMillis()+"", PropertyType.PARAMVAR);
 
            
            // Client properties always carry MXSD_isReply "false"; MXSD_OUT_FLOWNAME is copied
            // only when the context has one.
            Properties props = new Properties();
            props.setProperty("MXSD_isReply", "false");
            String outflowname = transContext.getDelocalizedValue("MXSD_OUT_FLOWNAME");
            if(outflowname!=null){
                props.setProperty("MXSD_OUT_FLOWNAME", outflowname);
            }
            
            //设置超时时间
            Object localizedValue = transContext.getLocalizedValue("timeout");
            // The local "timeout" must be a Long and is multiplied by 1000 before it is passed on;
            // for example, 30 becomes "30000".
            if(localizedValue!=null){
                long timeOutInQueue = (Long)localizedValue;
                props.setProperty("timeout", String.valueOf(timeOutInQueue * 1000));
            }
            
            // noReturn "true" forces the one-way path whatever mode the context asked for.
            boolean oneway = "true".equals(context.getDelocalizedValue("noReturn"));
            mode = oneway ? ProtocolMode.ONEWAY : mode;
            
            switch (mode) {
                case ProtocolMode.SYNCHRONOUS: { // 同步
                	// The uuid is the correlation key linking this request to its entry in the
                	// shared request map.
                	String uuid = transContext.getDelocalizedValue("uuid");
                	SynObject lock = new SynObject();
                	ConcurrentHashMap<String,SynObject> requests = SynObjectHolder.getRequests();
                	ConsumerClient client = ConsumerClientFactory.getConsumerClient();
                	try {
                		// The timeout is looked up per real channel and service. A negative
                		// result, such as -1, falls back to the container-wide timeout, and the
                		// result is used as milliseconds in the wait below.
                		int timeout = TimeoutSpecifier.getInstance().getTimeout(context.getDelocalizedValue("realChannel"), context.getDelocalizedValue("immuneServiceid"));
                		timeout = timeout < 0 ? ContainerConfig.getInstance().getTimeout() : timeout;
                		if (log.isDebugEnabled()) { log.debug("Waiting for " + timeout + " ms..."); }
                		// The lock is registered before the send so the entry already exists once
                		// the send completes. On a send failure it is removed again and an error
                		// is recorded instead of throwing.
                		requests.put(uuid, lock);
                		try {
                		    AdaptorHelper.sendByDeployMode(data, transContext, fromid, toid, isThrough, integrated, 
                                    bytes, props, client, false);
                		}catch (Exception e1) {
                			String message = "ESBClient sending data failed, caused by: \n\t" + ExceptionHelper.fullPrintException(e1);
                			log.error(message);
                			requests.remove(uuid);
                			AdaptorHelper.setError(transContext, "ESB-E-000001", message);
                			return data;
                		}
                		// isAllSet is checked while holding the lock, so a response already
                		// completed before this point skips the wait. The wait can also end at the
                		// timeout with nothing set.
                		synchronized (lock) {
                			try {
                				if (!lock.isAllSet()) {
                					lock.wait(timeout);
                				}
                			} catch (InterruptedException e) {
                				// An interrupt removes the pending entry and records an error; the
                				// original data object is returned.
                				requests.remove(uuid);
                				String message = "Synchronous wait is interrupted, caused by: " + e.getMessage();
                				AdaptorHelper.setError(transContext, "ESB-E-000001", message);
                				return data;
                			}
                		}
                		// The entry is removed on every path after the wait, so the shared map
                		// does not keep finished requests. The removed object's state then decides
                		// between success and timeout.
                		SynObject response = requests.remove(uuid);
                		// On success, a non-null original object and a non-null data object from
                		// the response replace the current ones. The embedded context is merged
                		// back using this context's merge rules.
                		if (response.isAllSet()) {
                			Object originalData = response.getOriginalData();
                			if (originalData != null) {
                				transContext.setLocalizedValue("originalData", originalData);
                			}
                			IServiceDataObject rData = response.getData();
                			if (rData != null) {
                				data = rData;
                			}
                			IEmbeddedContext embedded = response.getEmbeddedContext();
                			ContextMerger.mergeBackward(transContext, embedded, transContext.getMergeRules());
                			//处理返回消息的SDO头
                			try {
                                // A header failure records ESB-E-000049 but still returns the
                                // response data.
                                AdaptorHelper.checkHeaderAfterRouter(transContext, data);
                            } catch (Exception e) {
                                e.printStackTrace();
                                String string = "Process SDO Header from router failed!";
                                log.error(string);
                          AdaptorHelper.setError(transContext, "ESB-E-000049", string);
                            }
                			break;
                		} else {
                		    // Reaching here means the wait ended without the response being fully
                		    // set; it is treated as a timeout error, not an exception.
                		    String message = "ConsumerClientService time out !";
                            log.error(message);
                        AdaptorHelper.setError(transContext, "ESB-E-000001", message);
                		}
                	} finally {
                		// Runs on every synchronous path, including the early returns after send
                		// failures or interrupts.
                		AdaptorHelper.checkPushedStack(transContext);
                	}
                    break;
                }
                // The asynchronous, pseudo-asynchronous and one-way modes share a fire-and-forget
                // send. There is no wait, and a failure is only recorded on the context.
                case ProtocolMode.ASYNCHRONOUS: // 异步
                case ProtocolMode.PSEUDO_ASYNCHRONOUS:
                case ProtocolMode.ONEWAY: {

                    try {
                        ConsumerClient asynClient = ConsumerClientFactory
                                .getConsumerClient();
                        AdaptorHelper.sendByDeployMode(data, transContext, fromid, toid, isThrough, integrated, 
                                bytes, props, asynClient, false);
                    } catch (Exception e) {
                        String message = "ESBClient send data error, caused by: \n"
                                + ExceptionHelper.fullPrintException(e);
                      AdaptorHelper.setError(transContext,
                                "ESB-E-000001", message);
                    }
                    break;
                }
                // An unknown mode is the one case where invoke throws instead of recording an
                // error.
                default:
                    throw new InvokeException("Unsupported protocol mode: " + mode);
            }
            if (log.isInfoEnabled()) {
                tu.endRec();
                log.info(tu.output("ConsumerClientService "));
            }
        }else{//发送数据不存在
            // The message names the source that could not be converted: the SDO normally, or the
            // original object in pass-through.
            String message = "Can not convert " + (!isThrough ? "IServiceDataObject" : "OriginalDataObject") + 
                " to bytes. ESBClient sending data failed";
            log.error(message);
            AdaptorHelper.setError(context, "ESB-E-000001", message);
            return data;
        }

     
        // The returned object is the response data after a successful synchronous call, and
        // otherwise the input data.
        return data;
    }
}
