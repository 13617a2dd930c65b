/*
 * Decides from the loop's DI, MI and RI whether to isolate, recover or do nothing, on a background
 * thread that repeats every calculator period. The chosen processor runs on that same thread, so
 * the next decision waits until isolation or recovery finishes.
 */
package com.renribex.impls.esb.admin.cluster.detector;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.clusterMng.ClusterStatusEnum;
import com.renribex.impls.esb.admin.cluster.LoopControlPolicy;
import com.renribex.impls.esb.admin.cluster.LoopStatus;
import com.renribex.impls.esb.admin.cluster.interfaces.IEventProcessor;

/**
 * 1.静态分析RI,DI,MI状态，决策引擎发生的动作
 */
public class LoopStatusCalculator {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			LoopStatusCalculator.class);
	private volatile boolean started = false;
	private LoopStatus loopStatus;
	private String loop;// loop id
	private LoopControlPolicy policy;

	public LoopStatusCalculator(String loop, LoopStatus loopStatus,
			LoopControlPolicy policy) {
		this.loop = loop;
		this.loopStatus = loopStatus;
		this.policy = policy;
	};

	public void start() {
		if (!started) {
			started = true;
			// Polling thread; it runs until close() clears started.
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (started) {
						// 计算状态进行处理
						Status result = calculateStatus(loopStatus);
						IEventProcessor processor = null;
						switch (result) {
						case isolation:
							processor = new AutoIsolateProcessor(loopStatus);
							loopStatus
									.updateCurrentStatus(ClusterStatusEnum.ISOLATING);
							log.debug("准备隔离 ：" + loop);
							break;
						case recovery:
							processor = new AutoRecoveryProcessor(loopStatus);
							loopStatus
									.updateCurrentStatus(ClusterStatusEnum.RECOVERING);
							log.debug("准备恢复 ：" + loop);
							break;
						case doNothing:
						default:
							break;
						}
						if (processor != null) {
							processor.process();
						}
						try {
							Thread.sleep(policy.getCalculatorPeriod());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
		started = true;

	};

	/**
	 * Isolation needs MI 0 and RI 0 plus DI 1 or a timeout. Recovery needs DI 0, MI 0, RI 1 and a
	 * DI count of at least the recovery retry limit. For example, with a limit of 3, DI 0, count
	 * 3, MI 0 and RI 1 give recovery, while the same values with RI 0 give doNothing.
	 */
	private Status calculateStatus(LoopStatus status) {
		if ((timeOut(status) || status.getDI() == 1) && status.getMI() == 0
				&& status.getRI() == 0) {
			return Status.isolation;
		} else if (status.getDICount() >= policy.getRecoveryRetryTimes()
				&& status.getDI() == 0 && status.getMI() == 0
				&& status.getRI() == 1) {
			return Status.recovery;
		} else
			return Status.doNothing;
	}

	/**
	 * DI -1 is what the detector stores when no 4-byte reply came back; it counts as a timeout
	 * once the DI count reaches the isolate retry limit.
	 */
	protected boolean timeOut(LoopStatus status) {
		if (status.getDICount() >= policy.getIsolateRetryTimes()
				&& status.getDI() == -1)
			return true;
		return false;
	};

	public void close() {
		started = false;
	};
}
