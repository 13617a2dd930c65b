/*
 * Factory that chooses the adaptor frame by node type and creates flow, raft, attribute and
 * intercept-result objects. The node type is read once from ESBConfig when the class loads. The
 * dual consumer and dual provider types share one DualAdaptorFrame, the in and out types each get
 * their own lazily created AdaptorFrame, and any other type gets null. The new* methods return a
 * new instance on every call.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.frame.IAdaptorFlowAttr;
import com.dc.esb.container.core.frame.IAdaptorFlowRaft;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.dualasyn.impls.DualAdaptorFrame;
import com.renribex.impls.esb.ESBConfig;

/**
 * 生成框架中使用机制的工厂类.
 */
public class AdaptorFactory {
    /**
     * Read once at class initialisation, so later configuration changes do not affect which frame
     * is chosen.
     */
    private static int node = ESBConfig.getConfig().getNodeType();
    private static IAdaptorFrame inframe = null;
    private static IAdaptorFrame outframe = null;
    private static IAdaptorFrame dualFrame = null;

    public static IAdaptorFrame getAdaptorFrame() {
        switch (node) {
            case ContainerConstants.ESB_DUAL_CONSUMER_NODE:
                return getAdaptorDualFrame();
            case ContainerConstants.ESB_IN_NODE:
                return getAdaptorInFrame();
            case ContainerConstants.ESB_OUT_NODE:
                return getAdaptorOutFrame();
            case ContainerConstants.ESB_DUAL_PROVIDER_NODE:
                return getAdaptorDualFrame();
        }
        // An unrecognised node type yields null, which AdaptorAttrConfig stores as its frame.
        return null;
    }

    private static IAdaptorFrame getAdaptorDualFrame() {
        // The null check is repeated inside the class lock, so concurrent first callers create
        // only one dual frame.
        if (dualFrame == null) {
            synchronized (AdaptorFactory.class) {
                if (dualFrame == null) {
                    dualFrame = new DualAdaptorFrame();
                }
            }
        }
        return dualFrame;
    }

    /**
     * 获得一个框架实例.
     * @return
     *      一个框架实例
     */
    public static IAdaptorFrame getAdaptorInFrame() {
        // Unlike the dual frame, the in and out frames are created without taking a lock.
        if (inframe == null)
            inframe = new AdaptorFrame();
        return inframe;
    }

    /**
     * 获得一个框架实例.
     * @return
     *      一个框架实例
     */
    public static IAdaptorFrame getAdaptorOutFrame() {
        if (outframe == null)
            outframe = new AdaptorFrame();
        return outframe;
    }

    /**
     * 构造一个IAdaptorFlow实例对象
     * @return
     */
    public static IAdaptorFlow newAdaptorFlow() {
        return new AdaptorFlow();
    }

    /**
     * 构造一个IAdaptorFlowRaft实例
     * @return
     */
    public static IAdaptorFlowRaft newRaft() {
        return new AdaptorFlowRaft();
    }

    /**
     * 构造一个IAdaptorFlowAttr实例
     * @return
     */
    public static IAdaptorFlowAttr newAttr() {
        return new AdaptorFlowAttr();
    }
    public static InterceptResult newInterceptResult() {
        return new InterceptResult();
    }
}
