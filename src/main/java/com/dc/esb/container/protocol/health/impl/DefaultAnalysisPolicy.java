/*
 * Decides from a map of per-composite availability flags whether the service as a whole has
 * failed. It reports failed only when the map is non-empty and every flag is false.
 */
package com.dc.esb.container.protocol.health.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.interfaces.IAnalysisPolicy;
import com.renribex.consumer.detection.IComposite;

import java.util.HashMap;
import java.util.Iterator;

public class DefaultAnalysisPolicy implements IAnalysisPolicy<HashMap<IComposite, Boolean>> {
    private final static MyLog log = MyLogHelper.getFactory().getLog(DefaultAnalysisPolicy.class);
    
    /**
     * 启发式分析算法：
     *   只要当前MAP中有一个服务结构的可用性为true，就认为没有故障
     */
    @Override
    public boolean isFailed(HashMap<IComposite, Boolean> allStatus) {
        Iterator<Boolean> values = allStatus.values().iterator();
        
        if(log.isDebugEnabled()) {
            log.debug("返回的服务状态为: " + allStatus);
        }
        // An empty map counts as healthy, not failed.
        if(allStatus.size() == 0) {
            return false;
        }
        while(values.hasNext()) {
            // The first true flag ends the scan. E.g. {a=false, b=true} gives false, and {a=false}
            // falls through to true.
            if(values.next()) {
                return false;
            }
        }
        return true;
    }

}
