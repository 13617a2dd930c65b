/*
 * Consumes InnerMessages from one in-memory queue and hands each to a MemoryRouterIServiceHandler.
 * start launches a dedicated thread that runs MessageHandlerTask over the agent's
 * HalfConcurrentQueue. That task calls back normalProcess for each message, or abnormalProcess on
 * failure. When a ReqQueueTimeOutScanner is attached, messages it judges timed out go to the
 * scanner instead of the dispatcher.
 */
package com.dc.esb.container.router.noroutermode;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.renribex.impls.esb.client.HalfConcurrentQueue;
import com.renribex.impls.esb.client.MessageHandlerTask;
import com.renribex.interfaces.esb.client.MemoryRouterIServiceHandler;
import com.renribex.interfaces.esb.client.MessageProcessor;

import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

public class NoRouterConsumerListener implements MessageProcessor {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			NoRouterConsumerListener.class);
	private MemoryRouterIServiceHandler dispatcher = null;
	private ExecutorService executor = null;
	private BlockingQueueAgent<InnerMessage> queue = null;
	private LinkedList<LinkedBlockingQueue<InnerMessage>> queuePool = null;
	private boolean started = false;
	private ReqQueueTimeOutScanner scanner = null;

    // 是否使用自旋(在该队列无消息时,线程是自旋还是让出CPU,true:使用自旋方式，线程不会释放CPU，并一直检查该队列false:使用wait-notify方式让出CPU)
    private boolean useSP = true;

    public void setTimeOutController(ReqQueueTimeOutScanner scanner) {
		this.scanner = scanner;
	}

        public NoRouterConsumerListener(
                        BlockingQueueAgent<InnerMessage> queue,
                        ExecutorService executor,
                        MemoryRouterIServiceHandler dispatcher) {
                // Defaults to spinning on an empty queue.
                this(queue, executor, dispatcher, true);

        }

        public NoRouterConsumerListener(
                BlockingQueueAgent<InnerMessage> queue,
                ExecutorService executor,
                MemoryRouterIServiceHandler dispatcher,
                boolean useSP) {
            this.executor = executor;
            this.queue = queue;
            this.dispatcher = dispatcher;
            this.useSP = useSP;
        }

        /**
         * msg[0] is the InnerMessage and msg[1] the Throwable; the message is logged and dropped,
         * not retried.
         */
        public void abnormalProcess(Object... msg) {
                InnerMessage imsg = (InnerMessage) msg[0];
                Throwable e = (Throwable) msg[1];
                log.error("because of " + e + ",Drop messge " + imsg);
        }

        public void normalProcess(Object... msg) {
                InnerMessage imsg = (InnerMessage) msg[0];
                // run is called directly, so dispatch happens on the thread that invoked
                // normalProcess rather than being submitted to the executor here.
                new InnerMessageDispatcherRunnable(
                                imsg.getServiceName(),
                                imsg,
                                imsg.getAppHeaders()).run();
        }

        public class InnerMessageDispatcherRunnable implements Runnable {
                private Properties appHeaders = null;
                private Object msg = null;
                private String serviceName = null;

                public InnerMessageDispatcherRunnable(String serviceName, Object msg, Properties appHeaders) {
                        this.serviceName = serviceName;
                        this.msg = msg;
                        this.appHeaders = appHeaders;
                }

		@Override
		public void run() {
			// scanner is read at dispatch time, so a scanner set through setTimeOutController
			// after start still applies to later messages.
			if (scanner != null && scanner.isTimeOut((InnerMessage) msg)) {
				scanner.processTimeOutMsg((InnerMessage) msg);
				return;
			}
			dispatcher.dispatch(serviceName, msg, appHeaders);
		}
	}

	public void start() {
		started = true;
		Runnable target = null;
		HalfConcurrentQueue queue2 = queue.getQueue();
		target = new MessageHandlerTask(queue2, this, executor, useSP);
		// Each call to start launches another receive thread over the same queue.
		new Thread(target, " Receive thread of MemoryQueue with id["
				+ queue2 + "]").start();
	}

	public void stop() {
		started = false;
		if (executor != null) {
			// shutdownNow stops the executor for everyone using it; MiddleOperationClient hands
			// one executor to every listener it starts.
			executor.shutdownNow();
		}
	}
}
