/*
 * Answers health-check probes that arrive on a protocol connector. dectect asks the configured
 * filter whether the input is a probe. If so, it works out health, picks the success or failure
 * signal, and writes it back through the protocol's sender. Health counts as failed when the
 * RIStatus switch is off. Otherwise it comes from getF5Status, which checks the F5 monitor and,
 * when ESBStateAwared is set, runs the analysis policy over all service states.
 */
package com.dc.esb.container.protocol.health.impl;

import com.dc.esb.container.core.protocol.ProtocolType;
import com.dc.esb.container.invoker.RIStatus;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.impl.f5.F5Monitor;
import com.dc.esb.container.protocol.health.interfaces.IAnalysisPolicy;
import com.dc.esb.container.protocol.health.interfaces.io.IMsgFilter;
import com.dc.esb.container.protocol.health.interfaces.io.IMsgSender;
import com.dc.esb.container.protocol.tcp.server.BufferedSocket;
import com.dc.esb.dualasyn.impls.momclient.HealthDetectImpl;
import com.renribex.impls.esb.ESBConfig;

import java.util.HashMap;

public class PHealthDetector {
    private static final MyLog log = MyLogHelper.getFactory().getLog(PHealthDetector.class);
    
    /**
     * 如果成功分析出是探测信号，则将探测结果返回给发送方。
     * 
     * @param inSource IO输入源。可以是一个输入流或者是一个URL对象
     * @param outSource IO输出源，可以是一个输出流或者一个BufferedSocket对象（TCP使用）
     * @param ptype 对应的协议类型
     * @return true表示根据已配置的过滤算法，当前IO内容是探测信号，false表示不是探测信号
     */
    public static boolean dectect(Object inSource, Object outSource, ProtocolType ptype) {
        // Starts as healthy; only a probe can change it.
        boolean failed = false;
        PHealthDetConfig config = PHealthDetConfig.getConfig();
        String retSignal = null;
        
        // With detection closed, every input is treated as a normal message and false is returned.
        if(config.isOpen()) {
            IMsgFilter filter = config.getFilter(ptype);
            if(filter == null) {
                log.error("找不到 " + ptype + " 所对应的探测信息过滤器");
                // A missing filter is logged, and the input is passed on as not a probe.
                return false;
            }
            if(filter.isDection(inSource)) { // 如果过滤成功，说明接收到的是监控的探测信号，必须执行监控，
                                             // 然后根据监控结果给出回应。
                if (RIStatus.getInstance().isON()) {
                    failed = getF5Status(inSource, config);
                } else {
                    failed = true;
                }
                // 如果运行到下面的代码，则说明无论探测结果如何，都需要回应信号。
                // 拿到返回的信号
                try {
                    // 拿到返回的信号名称
                    if(!failed) { 
                        // Success signal when not failed, failure signal otherwise, both taken
                        // from the loaded config.
                        retSignal = config.getReturnedSignal().getSuccessfulSignal();
                    } else {
                        retSignal = config.getReturnedSignal().getFailureSignal();
                    }
                    
                    // 通过协议对应的返回信号发送器来发送探测结果
                    IMsgSender sender = config.getSender(ptype);
                    // A missing sender goes to the catch below, like any send error.
                    if(sender == null) {
                        throw new Exception("找不到Sender发送回应信号");
                    }
                    sender.send(retSignal, outSource);
                    if(log.isDebugEnabled()) {
                        log.debug("发送回应信号完毕: " + retSignal);
                    }
                    // True means the input was a probe and the reply was written.
                    return true;   // 只要能够执行到这一步就肯定是接收到了探测信号
                } catch(Exception e) {
                    e.printStackTrace();
                    return true;    // 这里仍然还是返回true， 因为这时的异常是本地服务器资源异常，并不能说明可用性差
                }
            }
        }
        return false; // 既没有成功发送回应信号，也没有接收到探测请求信号
    }

    //探测后台服务状态
    private static boolean getF5Status(Object inSource, PHealthDetConfig config) {
        // Returns true for failed in three cases: F5 is stopped, any exception occurs, or the
        // policy judges the states failed. It returns false when F5 is running and either state
        // awareness is off or the policy finds a live service.
        boolean failed;
        try {
            if (F5Monitor.getInstance().isF5Running()) {
                if (log.isDebugEnabled()) {
                    log.debug("F5 status is RUNNING.");
                }

                // 如果运行到下面的代码，则说明已经接收到了监控信号，必须执行监控，
                // 然后根据监控结果给出回应。
                if(config.isESBStateAwared()) {
                    if(inSource instanceof BufferedSocket) {
                    
                    }
                    // 拿到所有状态信息
                    HashMap status = null;
                    // Node type 0 reads states from the dual-async MOM client detector; any other
                    // node type reads them from the consumer detector.
                    if (ESBConfig.getConfig().getNodeType() == 0) {
                        status = HealthDetectImpl.getInstance().getAllStatus();
                    } else {
                        status = com.renribex.consumer.detection.HealthDetectImpl.getInstance().getAllStatus();
                    }
                    // 拿到健康度算法
                    IAnalysisPolicy policy = config.getAnalysisPolicy();
                    // A missing policy is turned into failed by the catch below.
                    if(policy == null) {
                        throw new Exception("找不到健康度分析策略");
                    }
                    // 分析结果
                    if(!policy.isFailed(status)) {
                        failed = false;
                    } else {
                        failed = true;
                    }
                } else {    // 这种情况下，只要能够执行到这一步就一定是探测到应用可用了。
                    failed = false;
                }

            } else {
                if (log.isDebugEnabled()) {
                    log.debug("F5 status is STOPPED.");
                }
                // A stopped F5 means the probe is answered as failed.
                failed = true;
            }
        } catch(Exception e) {
            log.error("探测健康度失败", e);
            // Any error while checking, including a missing policy, is reported as failed instead
            // of being passed up.
            failed = true;
        }
        return failed;
    }
}
