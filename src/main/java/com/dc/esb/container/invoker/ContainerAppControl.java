/*
 * Isolates or recovers an ESB container node by toggling the shared RIStatus flag. Only an inbound
 * node changes the flag, and any other node type does nothing. Failures are wrapped in
 * LoopAppControlException for the caller.
 */
package com.dc.esb.container.invoker;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

public class ContainerAppControl implements LoopAppControl{
    private static MyLog logger = MyLogHelper.getFactory().getLog(ContainerAppControl.class);
    /**
     * Turns RI off on an inbound node. recovery turns it back on through the same switch, so the
     * two calls undo each other.
     */
    public void isolate() throws LoopAppControlException {
        int nodeType = ESBConfig.getConfig().getNodeType();
        try {
            switch (nodeType) {
                case ContainerConstants.ESB_IN_NODE:
                    RIStatus.getInstance().turnOff();
                    if (logger.isInfoEnabled()) {
                        logger.info("Set Container RI to off  finish!");
                    }
                    break;
                case ContainerConstants.ESB_OUT_NODE:
                    break;
            }
        } catch (Exception e) {
            throw new LoopAppControlException(e);
        }
    }

    public void recovery() throws LoopAppControlException {
        int nodeType = ESBConfig.getConfig().getNodeType();
        try {
            switch (nodeType) {
                case ContainerConstants.ESB_IN_NODE:
                    RIStatus.getInstance().turnOn();
                    if (logger.isInfoEnabled()) {
                        logger.info("Set Container RI to ON  finish!");
                    }
                    break;
                case ContainerConstants.ESB_OUT_NODE:
                    break;
            }
        } catch (Exception e) {
            throw new LoopAppControlException(e);
        }
    }
}
