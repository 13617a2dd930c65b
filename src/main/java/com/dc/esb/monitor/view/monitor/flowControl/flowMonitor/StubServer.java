/*
 * Polls flow-control usage in the background and keeps the latest 20 samples. startMonitor refills
 * the queue with 20 zero samples, stores the request map and starts a thread that runs the query
 * chain every INTERVAL ms. Each successful poll drops the oldest sample and appends the newest, so
 * the queue stays at 20 entries. stopMonitor clears the run flag and waits up to 30 seconds for
 * the thread. A failed query stores the error text on the manage bean and ends the loop.
 */
package com.dc.esb.monitor.view.monitor.flowControl.flowMonitor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class StubServer {

    public StubServer(FlowMonitorManageBean flowMonitor) {
        this.flowMonitor = flowMonitor;
        init();
    }
    
    /**
     * Window size; with a poll every 6000 ms, a full window of 20 covers about 120 seconds.
     */
    private static final int QUEUESIZE = 20;
    private static final int INTERVAL  = 6000;
    private FlowMonitorManageBean flowMonitor;
    /**
     * Run flag checked by the thread at the top of each loop; clearing it lets the current
     * iteration, including its sleep, finish first.
     */
    private AtomicBoolean isMonitorProcessing = new AtomicBoolean(false);
    Thread thread = null;
    private static MyLog log = MyLogHelper.getFactory().getLog(StubServer.class);

    private ConcurrentLinkedQueue<FlowMonitorDataBean> queue;
    private Map data;
    
    /**
     * Replaces the queue with a new one holding QUEUESIZE zero samples, so a new session's chart
     * starts from 20 zero points.
     */
    private void init() {
        queue = new ConcurrentLinkedQueue<FlowMonitorDataBean>();
        for (int i = 0; i < QUEUESIZE; i++) {
            FlowMonitorDataBean dataBean = new FlowMonitorDataBean();
            dataBean.setTokenTotalQuantity("0");
            dataBean.setTokenUsedQuantity("0");
            queue.add(dataBean);
        }
        isMonitorProcessing.set(false);
    }

    
    /**
     * Returns a snapshot array in queue order, oldest first, taken under the same lock the thread
     * holds while rotating.
     */
    public Object[] getDataBeans(){
        synchronized (queue) {
            if (queue != null) {
                return queue.toArray();
            }
        }
        return null;
    }
    
    /**
     * Any running thread is stopped first. The window is then refilled and the map stored under
     * the queue lock, and the flag is set before the new thread starts so its first loop check
     * passes.
     */
    public void startMonitor(Map value){
          if(thread != null){
                this.stopMonitor();
          }
          synchronized (queue) {
                init();
                data = value;
          }
          isMonitorProcessing.set(true);
          thread = new Thread(new MonitorProcess());
          thread.start();          
    }
    
    /**
     * The join waits at most 30000 ms, and the thread reference is cleared whether or not the
     * thread finished in that time.
     */
    public void stopMonitor(){
          if(thread != null){
                isMonitorProcessing.set(false);
                try {
                    thread.join(30000);
                } catch (InterruptedException e) {                    
                    log.equals(e);
                }
                
                if(!thread.isInterrupted()){
                }
          }
          thread = null;
    }
    
    
    @Override
    protected void finalize(){
        this.stopMonitor();
    }
    
    
    private class MonitorProcess implements Runnable{
        /**
         * Each iteration sends the request map through the chain while holding the map's lock. On
         * "success" it clears the error, builds a sample from TOTAL and USEDSIZE, rotates the
         * queue and sleeps; otherwise it stores "errormessage" and stops.
         */
        public void run(){
            
            InvocationChain chain = FlowControlChainProvider.createFlowControlQueryChain();
            while(isMonitorProcessing.get()){
                Map resultData;
                synchronized (data) {
                      resultData = (Map)chain.getHeadInvoker().invoke(data);
                }           
                if(resultData.get("executestate").equals("success")){
                    flowMonitor.SetErrorMsg("");
                      Properties prop = (Properties)resultData.get("flowqueryresult");
                      FlowMonitorDataBean dataBean = new FlowMonitorDataBean();
                      dataBean.setTokenTotalQuantity(prop.getProperty("TOTAL"));
                      dataBean.setTokenUsedQuantity(prop.getProperty("USEDSIZE"));
                      // The poll and the add happen under one lock, so getDataBeans never sees 19
                      // or 21 entries.
                      synchronized (queue) {
                            queue.poll();
                            queue.add(dataBean);
                        }
                    try {
                        Thread.sleep(INTERVAL);
                    } catch (InterruptedException e) {                        
                        log.equals(e);
                        e.printStackTrace();
                    }
                }else{
                    flowMonitor.SetErrorMsg(resultData.get("errormessage").toString());
                    isMonitorProcessing.set(false);
                    break;
                }
            }
        }
    }
}
