/*
 * Sends a store-and-forward message to SystemAdminService on one loop of type "7", picking loops
 * in turn across calls. A static counter shared by all instances keeps the position. Returns the
 * reply, or ICompInvoker.FAILED after logging if sending throws.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

/**
 * 描述:存储转发，轮流选取一个loop发送消息到SystemAdminService
 **/
public class StoreForwardInvoker  implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(StoreForwardInvoker.class);
    /**
     * Round-robin position shared by every instance; wrapped back to 0 in getLoopID when it
     * reaches the loop count.
     */
    private static int count = 0;
    //1000 * 20
    private long TIME = 20000;

    @Override
    public byte[] invoke(byte[] body, java.util.Properties headers)  throws AdminServiceException {
        List<LoopModel> listSFLoop = null ;
        GlobalNodeSvc nodesvc = new GlobalNodeSvc();
        ConsumerClient client = ConsumerClient.getInstance();
        long time = ESBConfig.getConfig().getSleepTime();
        
        // 获取类型为7的loop
        listSFLoop = nodesvc.getLoops("7");
        String loopID = getLoopID(listSFLoop);
        // A non-zero config value replaces TIME and stays on this instance; with zero the last
        // value, 20000 at first, is kept.
        if (0 != time) { TIME = time; }
        try {
            return client.send(loopID,"SystemAdminService",body, TIME, headers);
        } catch (Exception e) {
        	e.printStackTrace();
            log.error("StoreForwardInvoker commiunicate error",e);
        }

        return ICompInvoker.FAILED;
    }
    
    /**
     * Picks the loop at count, then advances count. With three loops, calls get indexes 0, 1, 2;
     * on the fourth, count 3 is at least 3, so it resets and index 0 is chosen again. An empty
     * list returns null, but count still increases.
     */
    private String getLoopID(List<LoopModel> listSFLoop){
        String loopid = null;
        LoopModel[] arrayLM = null;
    	if(listSFLoop.size()>0) {
        	arrayLM = listSFLoop.toArray(new LoopModel[0]);
            if(count>=arrayLM.length) {
            	count = 0;
            }
            loopid = arrayLM[count].getLoopId();
    	}
    	count++;
    	return loopid;
    }
}
