/*
 * Runs a background thread that brings failed connection pools of ClientSendExecutor back into
 * service. It takes pools from the shared badPoolArray, reconnects each connection in a pool, and
 * on full success puts the pool back into the shared poolArray; otherwise the pool returns to
 * badPoolArray for a later try. start must be called before stop, which ends the thread and then
 * clears badPoolArray.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.executor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ibmq.connector.IbmQInfo;
import com.ibm.mq.MQException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MQConnnectorRecover {

    private static final MyLog log = MyLogHelper.getFactory().getLog(MQConnnectorRecover.class);

    private ConcurrentLinkedQueue<BlockingQueue<IbmQInfo>> poolArray = null;

    private BlockingQueue<BlockingQueue<IbmQInfo>> badPoolArray;

    public MQConnnectorRecover(ConcurrentLinkedQueue<BlockingQueue<IbmQInfo>> poolArray, BlockingQueue<BlockingQueue<IbmQInfo>> badPoolArray){
        this.poolArray = poolArray;
        this.badPoolArray = badPoolArray;
    }

    class RecoverTask implements Runnable {
        private boolean started = true;

        private boolean finished = false;

        @Override
        public void run() {


            while (started) {
                BlockingQueue<IbmQInfo> pool = null;
                try {
                    // take blocks until a pool arrives; stopThread offers an empty pool so this
                    // wakes and the loop can end.
                    pool = badPoolArray.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                IbmQInfo sender = null;
                boolean reconnectSuccess = true;
                int poolSize = pool.size();
                // An empty pool, such as the one from stopThread, is skipped without the pause.
                if (poolSize == 0) {
                    continue;
                }
                // Only the size read before the loop is cycled, so each connection is polled and
                // offered back once; the first failed connect ends the loop, and the finally block
                // still returns that connection.
                for (int i = 0; i < poolSize; i++) {
                    try {
                        sender = pool.poll();
                        try {
                            sender.connect();
                        } catch (MQException e) {
                            log.warn("恢复连接[" + sender + "]失败！", e);
                            reconnectSuccess = false;
                            break;
                        }
                    } finally {
                        pool.offer(sender);
                    }
                }
                if (reconnectSuccess) {
                    log.debug("恢复连接[" + sender + "]成功，添加到可用列表中！");
                    // The recovered pool is added at the tail, then the others are rotated past it
                    // so it ends at the head: with [A, B] and recovered C the queue goes [A, B,
                    // C], [B, C, A], [C, A, B].
                    poolArray.offer(pool);
                    int size = poolArray.size();
                    for(int i = 0; i < size - 1; i++) {
                        BlockingQueue<IbmQInfo> temp = poolArray.poll();
                        poolArray.offer(temp);
                    }
                } else {
                    badPoolArray.offer(pool);
                }

                // Ten seconds pass after each pool, whether it was recovered or not.
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            synchronized (this) {
                finished = true;
                notify();
            }
        }

        public void stopThread() {
            started = false;
            badPoolArray.offer(new LinkedBlockingQueue<IbmQInfo>());
            synchronized (this) {
                try {
                    while (!finished) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private RecoverTask recover;

    public void start() {
        new Thread(recover = new RecoverTask()).start();
    }

    public void stop() {
        recover.stopThread();
        badPoolArray.clear();
    }

}
